/*
 * Shows a one-time welcome overlay, gated by the "welcomed" preference. It builds a dimmed scrim
 * holding a card, adds it on top of the activity's content view, and plays an entrance animation
 * with confetti and a pop sound unless reduced motion is on. The static `active` hook lets
 * `dismiss()` from elsewhere take the same path as tapping Continue. That path records the
 * preference, fades the overlay out and removes it, then starts the tour.
 */
package studio.dordevan.boloflow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.xml.KonfettiView;

import studio.dordevan.boloflow.Ui.Btn;

import static studio.dordevan.boloflow.Ui.dp;
import static studio.dordevan.boloflow.Ui.lp;
import static studio.dordevan.boloflow.Ui.rect;
import static studio.dordevan.boloflow.Ui.text;

/** First-launch welcome: a card with logo, an animated entrance and a burst of confetti.
 *  Continuing hands off to the tour. */
public class Welcome {

    /** Dismisses the welcome card while it is showing; null otherwise. */
    static Runnable active;

    /** Shared easing curve for the entrance and exit. */
    static final PathInterpolator EASE = new PathInterpolator(0.2f, 0f, 0f, 1f);

    /**
     * The default of false means a fresh install shows the welcome.
     */
    public static boolean shouldShow(SharedPreferences p) { return !p.getBoolean("welcomed", false); }

    /** Confetti bursts with squares, circles and thin rectangles. */
    public static List<Party> parties() {
        List<Integer> colors = Arrays.asList(0xFF2B2A6B, 0xFFF2A33A, 0xFFFAF8F4, 0xFFFFFFFF,
                0xFF1E7A4F, 0xFFE6684F, 0xFF4D86D9, 0xFFF6D365);
        List<Shape> shapes = Arrays.asList(Shape.Square.INSTANCE,
                Shape.Circle.INSTANCE, new Shape.Rectangle(0.25f));
        // Each party using this config emits at most 90 particles over 120 ms, so the three
        // springs together produce up to 270.
        EmitterConfig burst = new Emitter(120, TimeUnit.MILLISECONDS).max(90);
        List<Party> out = new ArrayList<>();
        // three springs shooting up from the bottom corners and the middle
        out.add(new PartyFactory(burst).angle(315).spread(55).setSpeedBetween(18f, 48f)
                .colors(colors).shapes(shapes).timeToLive(3200).position(new Position.Relative(0.0, 1.0)).build());
        // The right-corner spring aims at 225 degrees to mirror the left spring at 315. Here 270
        // points straight up.
        out.add(new PartyFactory(burst).angle(225).spread(55).setSpeedBetween(18f, 48f)
                .colors(colors).shapes(shapes).timeToLive(3200).position(new Position.Relative(1.0, 1.0)).build());
        // The middle spring has a wider spread, a higher speed and a longer lifetime than the
        // corner springs.
        out.add(new PartyFactory(burst).angle(270).spread(70).setSpeedBetween(22f, 55f)
                .colors(colors).shapes(shapes).timeToLive(3400).position(new Position.Relative(0.5, 1.0)).build());
        return out;
    }

    /** Dismiss the welcome as "Continue" would, if it is still on screen. */
    public static boolean dismiss() {
        // Returning false tells the caller that no welcome was on screen.
        if (active == null) return false;
        active.run();
        return true;
    }

    public static void show(Activity act, SharedPreferences p) {
        if (!shouldShow(p)) return;
        // The overlay attaches to the activity's content frame, so it covers the existing layout
        // without changing it.
        FrameLayout root = act.getWindow().getDecorView().findViewById(android.R.id.content);

        // Dim scrim + centered card
        FrameLayout scrim = new FrameLayout(act);
        scrim.setBackgroundColor(0x9914121F);
        // A clickable scrim consumes taps, which keeps the screen underneath unusable while the
        // card is up.
        scrim.setClickable(true);

        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(act, 32); card.setPadding(pad, dp(act, 40), pad, pad);
        card.setBackground(rect(act, Ui.PAPER, 24, 0));
        card.setElevation(dp(act, 12));

        Logo logo = new Logo(act);
        card.addView(logo, new LinearLayout.LayoutParams(dp(act, 72), dp(act, 72)));

        TextView h1 = text(act, "Welcome to BoloFlow", 30, true, Ui.PRIMARY);
        h1.setTypeface(Typeface.create("serif", Typeface.BOLD));
        h1.setGravity(Gravity.CENTER);
        // In these layout params, -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        card.addView(h1, lp(-1, -2, 0, 24, 0, 0, act));

        TextView tagline = text(act, "Say it in your language. Send it in theirs. " +
                "Set up takes about a minute.", 16, false, Ui.MUTED);
        tagline.setGravity(Gravity.CENTER); tagline.setLineSpacing(0, 1.2f);
        card.addView(tagline, lp(-1, -2, 0, 12, 0, 0, act));

        Btn go = new Btn(act, "Continue", -1, true);
        go.setContentDescription("Continue");
        card.addView(go, lp(-1, dp(act, 52), 0, 32, 0, 0, act));

        // The card fills the width minus 24 dp on each side and is centred vertically in the
        // scrim.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        flp.setMargins(dp(act, 24), 0, dp(act, 24), 0);
        scrim.addView(card, flp);

        boolean reduce = Ui.reducedMotion(act);
        float d = act.getResources().getDisplayMetrics().density;
        KonfettiView konfetti = new KonfettiView(act);
        // The confetti view is not clickable, so taps pass through it to the card even though it
        // sits on top.
        konfetti.setClickable(false);
        scrim.addView(konfetti, new FrameLayout.LayoutParams(-1, -1));
        // The confetti view was added after the card, so it draws above it.
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        Fx.install(scrim);

        // Entrance: the scrim fades in, the card scales up with overshoot,
        // and its children rise in with a quick stagger.
        View[] kids = { logo, h1, tagline, go };
        // With reduced motion, every view is placed straight into its final state and the
        // animations below are skipped.
        if (reduce) {
            scrim.setAlpha(1f); card.setScaleX(1f); card.setScaleY(1f); card.setTranslationY(0f);
        } else {
            scrim.setAlpha(0f);
            card.setScaleX(0.86f); card.setScaleY(0.86f); card.setTranslationY(dp(act, 40));
            // Each child starts invisible and 14 dp low, and the staggered animation below brings
            // it into place.
            for (View v : kids) { v.setAlpha(0f); v.setTranslationY(dp(act, 14)); }
        }

        if (!reduce) {
            scrim.animate().alpha(1f).setDuration(300).setInterpolator(EASE).start();
            card.animate().scaleX(1f).scaleY(1f).translationY(0f).setDuration(620)
                    .setInterpolator(new OvershootInterpolator(0.9f)).start();
            for (int i = 0; i < kids.length; i++) {
                // The start delays are 220 ms for the logo, 310 ms for the heading, 400 ms for the
                // text and 490 ms for the button.
                kids[i].animate().alpha(1f).translationY(0f).setStartDelay(220 + i * 90L)
                        .setDuration(420).setInterpolator(EASE).start();
            }
            // Confetti and a pop as the card lands.
            scrim.postDelayed(() -> konfetti.start(parties()), 420);
            // This uses the same 420 ms delay as the confetti, so the sound and the burst start
            // together.
            scrim.postDelayed(() -> Fx.playPop(act), 420);
        } else {
            // Even with no delay, the pop is posted rather than called directly, so it runs on a
            // later pass of the message loop.
            scrim.postDelayed(() -> Fx.playPop(act), 0);
        }

        // The hook performs a real click, so `dismiss()` also saves the preference and starts the
        // tour.
        active = () -> go.performClick();
        go.setOnClickListener(v -> {
            // The hook is cleared first, so a repeated `dismiss()` returns false instead of
            // clicking again.
            active = null;
            // After this write, `shouldShow` returns false on later launches.
            p.edit().putBoolean("welcomed", true).apply();
            Runnable after = () -> root.removeView(scrim);
            if (reduce) after.run();
            else {
                // The scrim is removed only when the fade ends. `Tour.show` below does not wait
                // for the fade.
                scrim.animate().alpha(0f).setDuration(260).withEndAction(after).start();
            }
            // hand off to the tour
            Tour.show(act, p);
        });
    }
}
