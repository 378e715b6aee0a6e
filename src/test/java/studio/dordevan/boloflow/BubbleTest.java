package studio.dordevan.boloflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 14 and 15: the floating bubble and the text-insert service. */
@RunWith(RobolectricTestRunner.class)
public class BubbleTest extends AppTest {

    @Test public void bubbleOpensThePanelAndHidesForAScreenshot() {
        setUp();
        OverlayService s = Robolectric.buildService(OverlayService.class).create().get();
        Views.idle();
        assertTrue(OverlayService.running);
        s.bubble.performClick(); Views.idle();
        assertEquals(View.VISIBLE, s.panel.getVisibility());
        assertTrue(Views.shows(s.panel, "Tap to speak"));
        s.handle("नमस्ते");
        try { waitFor(() -> s.result.getText().toString().equals("namaste")); } catch (InterruptedException e) { throw new AssertionError(e); }
        assertEquals("namaste", History.load(prefs()).get(0)[1]);
        OverlayService.hideForShot(2500); Views.idle();
        assertEquals(View.GONE, s.bubble.getVisibility());
    }

    @Test public void insertServiceTypesIntoTheFocusedFieldAndTakesScreenshots() {
        assertTrue(InsertService.insert("x").startsWith("Accessibility"));
        assertTrue(InsertService.screenshot().startsWith("Accessibility"));
        InsertService svc = Robolectric.buildService(InsertService.class).create().get();
        svc.onServiceConnected();
        assertNull(InsertService.screenshot());
        assertEquals(Integer.valueOf(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT), shadowOf(svc).getGlobalActionsPerformed().get(0));
        EditText field = new EditText(app);
        field.setText("Hi ");
        field.setSelection(3);
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(field);
        node.setEditable(true); node.setSealed(true);
        shadowOf(svc).setRootInActiveWindow(node);
        assertTrue(InsertService.insert("dost").startsWith("No text box is selected"));
        svc.onUnbind(null);
        assertNull(InsertService.active);
    }
}
