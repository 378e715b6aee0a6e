package studio.dordevan.boloflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import java.time.Duration;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 14 and 15: the floating bubble and the text-insert service. */
@RunWith(RobolectricTestRunner.class)
public class BubbleTest extends AppTest {

    @Test public void bubbleOpensThePanelAndHidesForAScreenshot() {
        setUp();
        OverlayService s = openPanel();
        assertTrue(OverlayService.running);
        assertEquals(View.VISIBLE, s.panel.getVisibility());
        assertTrue(Views.shows(s.panel, "Tap to stop"));
        hear("नमस्ते");
        try { waitFor(() -> s.result.getText().toString().equals("namaste")); } catch (InterruptedException e) { throw new AssertionError(e); }
        assertEquals("namaste", History.load(prefs()).get(0)[1]);
        OverlayService.hideForShot(2500); Views.idle();
        assertEquals(View.GONE, s.bubble.getVisibility());
    }

    @Test public void bubbleDragsAndThePanelOffersQuickTargetsInsertCopyAndListen() throws Exception {
        setUp();
        OverlayService s = Robolectric.buildService(OverlayService.class).create().get();
        Views.idle();
        int x = s.bp.x, y = s.bp.y;
        touch(s.bubble, MotionEvent.ACTION_DOWN, 100, 100);
        touch(s.bubble, MotionEvent.ACTION_MOVE, 160, 180);
        touch(s.bubble, MotionEvent.ACTION_UP, 160, 180);
        assertEquals(x + 60, prefs().getInt("bx", -1));
        assertEquals(y + 80, prefs().getInt("by", -1));
        assertEquals(View.GONE, s.panel.getVisibility());
        s.bubble.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        int english = s.tgt.getSelectedItemPosition();
        hear("नमस्ते");
        waitFor(() -> s.result.getText().toString().equals("namaste"));
        s.tgt.setSelection(Langs.indexOf("ta", 0));
        Views.click(s.panel, "Translate to " + Langs.ALL[english][1]);
        assertEquals(english, s.tgt.getSelectedItemPosition());
        s.result.setText(""); Views.click(s.panel, "Reuse: namaste");
        assertEquals("namaste", s.result.getText().toString());
        EditText box = new EditText(app);
        frontApp(box);
        s.ins.performClick(); Views.idle();
        assertEquals("namaste", box.getText().toString());
        assertTrue(Views.shows(s.panel, "Inserted"));
        s.cp.performClick();
        assertEquals("namaste", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        s.lis.performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); Views.idle();
        assertEquals("namaste", shadowOf(tts).getLastSpokenText());
    }

    @Test public void stoppingTheBubbleMidRecordingLetsGoOfTheMic() {
        setUp();
        Secure.put(app.getSharedPreferences("bf_keys", Context.MODE_PRIVATE), "groq", KEY);
        OverlayService s = openPanel();
        MediaRecorder rec = s.rec;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(rec).getState());
        s.onDestroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(rec).getState());
    }

    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test public void insertServicePutsTextAtTheCursorOfTheFocusedField() throws Exception {
        assertTrue(InsertService.insert("x").startsWith("Accessibility"));
        frontApp(new Button(app));
        assertTrue(InsertService.insert("dost").startsWith("No text box is selected"));
        EditText box = new EditText(app);
        box.setText("Hi  there");
        frontApp(box);
        box.setSelection(3);
        assertNull(InsertService.insert("dost"));
        assertEquals("Hi dost there", box.getText().toString());
        InsertService.active.onUnbind(null);
        assertNull(InsertService.active);
    }
}
