/*
 * Shows a one-time, five-step onboarding overlay on top of an Activity's content view. show()
 * builds a scrim holding a card with an icon, heading, body, step pills and Skip/Next buttons, all
 * driven by one step index into the parallel ICON, HEAD and BODY arrays. Both buttons and the
 * static dismiss() share one close action, stored in active, which sets the "toured" preference
 * before removing the overlay, so a later show() returns at once. Reduced motion replaces every
 * animation with an immediate change.
 */
package studio.dordevan.boloflow;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** First-run tour: 5 steps, shown once (prefs "toured"). Scrim + centred
 *  card; steps crossfade + slide 24dp; pager dots animate their width.
 *  Dismissal writes the flag FIRST, then fades out. */
public class Tour {
    /**
     * ICON, HEAD and BODY must keep the same length, because ICON.length sets the step count, the
     * pill count and the last-step test.
     */
    static final int[] ICON = {Ui.Ic.MIC, Ui.Ic.WAVE, Ui.Ic.INSERT, Ui.Ic.COPY, Ui.Ic.CHECK};
    static final String[] HEAD = {"Tap the bubble", "Speak any language",
            "It lands in the box", "Listen or share", "One quick setup"};
    static final String[] BODY = {
            "BoloFlow floats over every app. Tap the bubble and start talking, no need to open anything.",
            "Hindi, Hinglish, Tamil, Bengali or a mix. Stop talking and it turns into English by itself.",
            "The English text is pasted into the box you were typing in. You press Send yourself.",
            "On the home screen, speak and tap Listen to hear the translation, or Share to send it to any app.",
            "Allow microphone, display over apps and Accessibility once. After that it just works."};
    static final PathInterpolator EASE = new PathInterpolator(0.2f, 0f, 0f, 1f);

    // close action of the open tour, null when none is showing; dismiss() runs it
    static Runnable active;

    /**
     * Returns whether a tour was open and has now been closed.
     */
    public static boolean dismiss() {
        Runnable close = active;
        if (close == null) return false;
        close.run();
        return true;
    }

    /** True until the tour has been dismissed once. */
    public static boolean shouldShow(SharedPreferences prefs) {
        return !prefs.getBoolean("toured", false);
    }

    public static void show(Activity a, SharedPreferences prefs) {
        if (!shouldShow(prefs)) return;
        boolean reduce = Ui.reducedMotion(a);
        // Because it is added to the activity's content frame, the scrim sits above every existing
        // view of that screen.
        FrameLayout root = a.getWindow().getDecorView().findViewById(android.R.id.content);

        FrameLayout scrim = new FrameLayout(a);
        scrim.setBackgroundColor(0x9914121F);   // dark scrim over the real screen
        scrim.setClickable(true);               // swallow taps to the app below

        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Ui.dp(a, 32);
        card.setPadding(pad, Ui.dp(a, 32), pad, pad);
        card.setBackground(Ui.rect(a, Ui.PAPER, 24, 0));
        card.setElevation(Ui.dp(a, 12));

        Ui.Btn skip = new Ui.Btn(a, "Skip", -1, false);
        skip.setContentDescription("Skip the tour");
        LinearLayout top = new LinearLayout(a); top.setGravity(Gravity.END);
        top.addView(skip);
        card.addView(top, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout iconWrap = new FrameLayout(a);
        iconWrap.setBackground(Ui.rect(a, Ui.PRIMARY, 24, 0));
        Ui.Ic ic = new Ui.Ic(a, ICON[0], Ui.ON_PRIMARY, 40);
        iconWrap.addView(ic, new FrameLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 40), Gravity.CENTER));
        card.addView(iconWrap, Ui.lp(Ui.dp(a, 88), Ui.dp(a, 88), 0, 8, 0, 0, a));

        TextView head = Ui.text(a, HEAD[0], 24, true, Ui.PRIMARY);
        head.setTypeface(Typeface.create("serif", Typeface.BOLD));
        head.setGravity(Gravity.CENTER);
        card.addView(head, Ui.lp(-1, -2, 0, 24, 0, 0, a));

        TextView body = Ui.text(a, BODY[0], 16, false, Ui.MUTED);
        body.setGravity(Gravity.CENTER);
        body.setLineSpacing(0, 1.2f);
        body.setMinLines(4);    // fixed height so steps don't jump
        card.addView(body, Ui.lp(-1, -2, 0, 12, 0, 0, a));

        Pills pills = new Pills(a, ICON.length);
        pills.setContentDescription("Step 1 of " + ICON.length);
        card.addView(pills, Ui.lp(-2, -2, 0, 24, 0, 0, a));

        Ui.Btn next = new Ui.Btn(a, "Next", -1, true);
        next.setContentDescription("Next");
        card.addView(next, Ui.lp(-1, Ui.dp(a, 52), 0, 24, 0, 0, a));

        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        clp.setMargins(Ui.dp(a, 24), 0, Ui.dp(a, 24), 0);
        scrim.addView(card, clp);
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        Fx.install(scrim);

        // Single-element arrays let the listeners below share a changeable step index and reach a
        // close action assigned after they capture it.
        final int[] step = {0};
        final Runnable[] close = new Runnable[1];
        close[0] = () -> {
            // Clearing active first makes a second dismiss() return false, and the preference is
            // written before any fade, so leaving during the fade still counts as toured.
            active = null;
            prefs.edit().putBoolean("toured", true).apply();   // FIRST
            if (reduce) root.removeView(scrim);
            else scrim.animate().alpha(0f).setDuration(240)
                    .withEndAction(() -> root.removeView(scrim)).start();
        };
        skip.setOnClickListener(v -> close[0].run());
        active = close[0];

        next.setOnClickListener(v -> {
            // On the last step, Next acts as close; otherwise the index advances, and the pills,
            // label and descriptions follow it.
            if (step[0] >= ICON.length - 1) { close[0].run(); return; }
            final int to = step[0] + 1; step[0] = to;
            pills.moveTo(to, !reduce);
            pills.setContentDescription("Step " + (step[0] + 1) + " of " + ICON.length);
            // The label becomes Get started on index 4, the final step, so the next press closes
            // the tour.
            next.label.setText(to == ICON.length - 1 ? "Get started" : "Next");
            next.setContentDescription(to == ICON.length - 1 ? "Get started" : "Next");
            // crossfade + slide the content trio together
            Runnable swap = () -> {
                ic.set(ICON[to], Ui.ON_PRIMARY);
                head.setText(HEAD[to]);
                body.setText(BODY[to]);
            };
            View[] trio = {iconWrap, head, body};
            if (reduce) { swap.run(); return; }
            // Each view fades out and slides 24dp left over 160ms, staggered 40ms apart, then
            // jumps to 24dp right and slides back in over 260ms.
            for (int i = 0; i < trio.length; i++) {
                View part = trio[i]; final int idx = i;
                part.animate().alpha(0f).translationX(-Ui.dp(a, 24))
                        .setStartDelay(i * 40).setDuration(160).setInterpolator(EASE)
                        .withEndAction(() -> {
                            // Only index 0 runs the swap, so the content changes once, when the
                            // icon finishes fading out, while head and body are still fading.
                            if (idx == 0) swap.run();
                            part.setTranslationX(Ui.dp(a, 24));
                            part.animate().alpha(1f).translationX(0f)
                                    .setStartDelay(0).setDuration(260)
                                    .setInterpolator(EASE).start();
                        }).start();
            }
        });

        if (reduce) { scrim.setAlpha(1f); }
        else {
            scrim.setAlpha(0f);
            card.setTranslationY(Ui.dp(a, 32));
            scrim.animate().alpha(1f).setDuration(260).setInterpolator(EASE).start();
            card.animate().translationY(0f).setDuration(420).setInterpolator(EASE).start();
        }
    }

    // one rounded pill per step; the active one grows 8dp -> 28dp (interpolated).
    static class Pills extends View {
        /**
         * cur is the active step, from is the step before it, and prog is the 0..1 progress of the
         * width moving from one to the other.
         */
        int count, cur, from; Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float prog = 1f;
        Pills(Context c, int n) { super(c); count = n; }
        void moveTo(int to, boolean anim) {
            from = cur; cur = to;
            // Without animation, prog jumps to 1, so the next draw shows the old pill back at 8dp
            // and the new one at 28dp.
            if (!anim) { prog = 1f; invalidate(); return; }
            prog = 0f;
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(320); va.setInterpolator(EASE);
            va.addUpdateListener(a -> { prog = (float) a.getAnimatedValue(); invalidate(); });
            va.start();
        }
        @Override protected void onMeasure(int wS, int hS) {
            float d = getResources().getDisplayMetrics().density;
            // The width matches the settled drawing: count pills of 8dp, 20dp extra for the active
            // one, and 8dp gaps; for 5 steps that is 40 + 20 + 32 = 92dp.
            int w = (int) ((count * 8 + 20 + (count - 1) * 8) * d);
            setMeasuredDimension(w, (int) (8 * d));
        }
        @Override protected void onDraw(Canvas cv) {
            float d = getResources().getDisplayMetrics().density;
            float x = 0;
            for (int i = 0; i < count; i++) {
                // At prog 0.5 the new and old pills are each 18dp, so the extra width stays 20dp
                // in total and the row keeps its measured width.
                float w = 8 * d + (i == cur ? (20 * d * prog)
                        : i == from && from != cur ? (20 * d * (1f - prog)) : 0);
                p.setColor(i == cur ? Ui.ACCENT : Ui.LINE);
                cv.drawRoundRect(x, 0, x + w, 8 * d, 4 * d, 4 * d, p);
                x += w + 8 * d;
            }
        }
    }
}
