/*
 * The accessibility service behind Insert and the Screenshot button. While the user has it turned
 * on, active holds the running instance. insert puts text into the focused editable field of the
 * app in front, at the cursor; screenshot asks the system for a normal screenshot. Both return
 * null on success or the message that the caller shows.
 */
package studio.dordevan.boloflow;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public class InsertService extends AccessibilityService {
    public static volatile InsertService active;
    static final String OFF = "Accessibility access for BoloFlow is off. Turn it on in Settings > Accessibility.";

    @Override protected void onServiceConnected() { super.onServiceConnected(); active = this; }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}

    @Override public boolean onUnbind(Intent intent) { active = null; return super.onUnbind(intent); }

    @Override public void onDestroy() { if (active == this) active = null; super.onDestroy(); }

    public static String insert(String text) {
        InsertService s = active;
        if (s == null) return OFF;
        try {
            AccessibilityNodeInfo root = s.getRootInActiveWindow();
            AccessibilityNodeInfo f = root == null ? null : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
            if (f == null) f = s.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
            if (f == null || !f.isEditable()) return "No text box is selected. Tap a text field first, then Insert.";
            // The text goes in at the cursor, replacing any selection; with no cursor it is added at the end.
            CharSequence cur = f.getText();
            String old = cur == null || f.isShowingHintText() ? "" : cur.toString();
            int a = f.getTextSelectionStart(), b = f.getTextSelectionEnd();
            if (a < 0 || b < 0 || a > old.length() || b > old.length()) { a = old.length(); b = a; }
            String merged = old.substring(0, Math.min(a, b)) + text + old.substring(Math.max(a, b));
            Bundle args = new Bundle();
            args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, merged);
            if (!f.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) return "That text box did not accept the text.";
            int end = Math.min(a, b) + text.length();
            Bundle sel = new Bundle();
            sel.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, end);
            sel.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, end);
            f.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, sel);
            return null;
        } catch (Throwable t) {
            Log.e("insert", "insert failed", t);
            return "Insert failed: " + t.getMessage();
        }
    }

    public static String screenshot() {
        InsertService s = active;
        if (s == null) return OFF;
        return s.performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT) ? null : "The screenshot did not work on this phone.";
    }
}
