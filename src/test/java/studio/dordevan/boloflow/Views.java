/*
 * Finds views by what they show and runs the main looper for the app tests. all walks the view
 * tree, find and shows filter that walk by text, hint or description, and click and texts build on
 * find and all. Each helper reads the tree as it is, so callers idle first when posted work might
 * still change it.
 */
package studio.dordevan.boloflow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Test helper: finds views by what they show, and runs the main looper. */
final class Views {
    private Views() {}

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Walks depth-first with each parent ahead of its children, so find returns the first match in
     * that order.
     */
    static <T extends View> List<T> all(View root, Class<T> type, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root) && p.test(type.cast(root))) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type, p));
        return out;
    }

    /** The first view whose text, hint or description starts with the given words. */
    static View find(View root, String words) {
        // A null hint becomes the text null through String.valueOf, so it never throws but matches
        // only words that start that way.
        List<View> v = all(root, View.class, x -> (x instanceof TextView && (((TextView) x).getText().toString().startsWith(words)
                || String.valueOf(((TextView) x).getHint()).startsWith(words)))
                || (x.getContentDescription() != null && x.getContentDescription().toString().startsWith(words)));
        if (v.isEmpty()) throw new AssertionError("nothing shows \"" + words + "\"");
        return v.get(0);
    }

    /**
     * Unlike find, this looks only at TextViews that are shown, and the words may appear anywhere
     * in the text.
     */
    static boolean shows(View root, String words) {
        return !all(root, TextView.class, t -> t.isShown() && t.getText().toString().contains(words)).isEmpty();
    }

    /** Clicks the view that shows the words, then lets the main looper run. */
    static void click(View root, String words) {
        // find may return a label inside a clickable container; the loop walks up to the first
        // clickable ancestor and stops at the top of the tree.
        View v = find(root, words);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static String texts(View root) {
        StringBuilder s = new StringBuilder();
        // Takes only shown TextViews with non-empty text, one per line in tree order.
        for (TextView t : all(root, TextView.class, t -> t.isShown() && t.getText().length() > 0))
            s.append(t.getText()).append('\n');
        return s.toString();
    }
}
