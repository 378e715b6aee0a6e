/*
 * Defines the app's shared visual vocabulary: opaque ARGB colours, dp spacing steps, small
 * factories for text views, margins and rounded or pressable backgrounds, and three views drawn
 * directly on a Canvas. Bubble is a state machine whose setState starts either an endless phase
 * loop or a one-shot pop animator, while setLevel feeds mic amplitude and can flip listening and
 * speaking. onDraw only reads state, phase, pop and level. Btn stacks an optional icon and a label
 * over a pressable background and restyles both when enablement changes. Every animation path
 * checks reducedMotion first, so a system animator scale of 0 gives static frames.
 */
package studio.dordevan.boloflow;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Design language for BoloFlow: palette, spacing, type, motion and the
 * widgets drawn with platform primitives.
 */
public class Ui {
  // — palette —
  public static final int INK = 0xFF14121F;
  public static final int PAPER = 0xFFFAF8F4;
  public static final int ON_PRIMARY = 0xFFFAF8F4;
  public static final int SURFACE = 0xFFFFFFFF;
  public static final int PRIMARY = 0xFF2B2A6B;
  public static final int ACCENT = 0xFFF2A33A;
  public static final int LINE = 0xFFE3DED3;
  public static final int MUTED = 0xFF5B5870;
  public static final int OK = 0xFF1E7A4F;
  public static final int OK_BG = 0xFFE4F3EB;
  public static final int WARN_BG = 0xFFFFF1DC;
  public static final int ERR = 0xFFB3261E;
  public static final int ERR_BG = 0xFFFCE8E6;
  /**
   * Btn.style uses this fill and ink pair in place of its normal colours whenever the button is
   * disabled.
   */
  public static final int DISABLED = 0xFFD9D5CB;
  public static final int ON_DISABLED = 0xFF6F6B7D;

  // spacing steps in dp: 8 / 12 / 16 / 24 / 32 / 48
  public static final int S8 = 8, S12 = 12, S16 = 16, S24 = 24, S32 = 32, S48 = 48;

  /**
   * Rounds to the nearest pixel, so at density 2.75 a 12dp value becomes round(33.0) = 33 px and
   * 1dp becomes 3 px.
   */
  public static int dp(Context c, int v) {
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  /**
   * A global animator duration scale of exactly 0 means system animations are turned off; a
   * missing setting reads as 1 and counts as normal motion, and any exception is treated the same
   * way.
   */
  public static boolean reducedMotion(Context c) {
    try {
      float scale = Settings.Global.getFloat(c.getContentResolver(),
          Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
      return scale == 0f;
    } catch (Throwable t) {
      return false;
    }
  }

  /** True when a network is connected; also true if the check itself fails. */
  public static boolean online(Context c) {
    try {
      ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A null active network means nothing is connected and yields false; the info object is
      // fetched twice, once for the null test and once for isConnected.
      return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    } catch (Throwable t) {
      return true;
    }
  }

  // — shapes —

  /** Rounded-rect fill (radius in dp). */
  public static GradientDrawable rect(Context c, int fill, int radiusDp, int stroke) {
    // A stroke colour of 0 means no outline; any other colour gets a fixed 1dp outline, whatever
    // the radius.
    GradientDrawable g = new GradientDrawable();
    g.setColor(fill);
    g.setCornerRadius(dp(c, radiusDp));
    if (stroke != 0) g.setStroke(dp(c, 1), stroke);
    return g;
  }

  /** Button drawable: rounded fill, accent keyboard-focus ring, ripple. */
  public static Drawable pressable(Context c, int fill, int radiusDp, int stroke) {
    // rect already applies a 1dp ACCENT outline; the next line replaces it with the thicker ring,
    // so the focused state differs from the base only by that ring.
    GradientDrawable focus = rect(c, fill, radiusDp, ACCENT);
    focus.setStroke(dp(c, 3), ACCENT); // 3dp accent ring on keyboard focus
    GradientDrawable base = rect(c, fill, radiusDp, stroke);
    StateListDrawable sl = new StateListDrawable();
    // StateListDrawable picks the first matching entry, and the empty state set matches
    // everything, so the focused entry must be added first.
    sl.addState(new int[]{android.R.attr.state_focused}, focus);
    sl.addState(new int[]{}, base);
    // The ripple is translucent black layered over the state list, so press feedback shows in both
    // focused and unfocused states.
    return new RippleDrawable(ColorStateList.valueOf(0x33000000), sl, null);
  }

  public static TextView text(Context c, String s, int sp, boolean bold, int color) {
    TextView tv = new TextView(c);
    tv.setText(s);
    // setTextSize with a bare float interprets the value in sp, so text follows the user's font
    // scale.
    tv.setTextSize(sp);
    tv.setTextColor(color);
    tv.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    tv.setIncludeFontPadding(false);
    // Adds no extra spacing, only a 1.15 multiplier, so a 16sp label gets lines about 18.4sp
    // apart.
    tv.setLineSpacing(0, 1.15f);
    return tv;
  }

  /** LinearLayout params with margins given in dp. */
  public static LinearLayout.LayoutParams lp(int w, int h, int left, int top, int right, int bottom, Context c) {
    // w and h pass through unchanged as pixels or LayoutParams constants such as MATCH_PARENT;
    // only the four margins are converted from dp.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
    lp.setMargins(dp(c, left), dp(c, top), dp(c, right), dp(c, bottom));
    return lp;
  }

  /** Short press feedback: shrink slightly and spring back, unless motion is reduced. */
  public static void press(View v) {
    // The motion setting is read on every press, so a change in system settings takes effect
    // without restarting.
    if (reducedMotion(v.getContext())) return;
    // Shrinks to 97% over 90ms, then the end action starts a second 90ms animation back to full
    // size, 180ms in all.
    v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90)
        .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(90).start()).start();
  }

  // — BoloFlow bubble: PRIMARY circle with four state bars —

  public static class Bubble extends View {
    /**
     * State codes used by setState, setLevel, describe and both draw paths; any other value draws
     * like IDLE.
     */
    public static final int IDLE = 0, LISTENING = 1, PROCESSING = 2, DONE = 3, ERROR = 4, SPEAKING = 5;

    int state = IDLE;
    /**
     * Written only by the loop animator, or by frame; loop states multiply it by their own rates,
     * such as twice per loop for the listening wave.
     */
    float phase = 0f;      // 0..1 loop phase
    float pop = 1f;        // grow-in / error-pop scalar
    float level = 0f;      // mic amplitude 0..1
    boolean still;         // reduced motion: static frame
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    ValueAnimator loop, once;

    public Bubble(Context c) {
      super(c);
      setContentDescription("BoloFlow. Tap to open translator");
    }

    public void setLevel(float l) {
      // Clamps into 0..1, so 1.4 becomes 1 and -0.2 becomes 0 before any threshold test.
      level = Math.max(0, Math.min(1, l));
      // Energy above a speaking threshold promotes listening to speaking;
      // a run of quiet ticks drops back to listening.
      if (state == LISTENING && level > 0.18f) setState(SPEAKING);
      else if (state == SPEAKING && level < 0.06f) quietTicks++;
      else quietTicks = 0;
      // The counter rises only on consecutive speaking calls below 0.06; any other call resets it,
      // so 13 quiet calls in a row are needed, and one loud call in between starts the count
      // again.
      if (state == SPEAKING && quietTicks > 12) { quietTicks = 0; setState(LISTENING); }
      // In a still frame no animator redraws the view, so a new level must invalidate here to move
      // the speaking bars.
      if (still) invalidate();
    }

    int quietTicks;

    public void setState(int s) {
      // Repeating the current state while an animator runs, or while frozen, is ignored so the
      // loop phase does not restart; a fresh view with no animator still goes through the full
      // setup.
      if (s == state && (loop != null || once != null || still)) return;
      state = s;
      setContentDescription(describe(s));
      if (loop != null) { loop.cancel(); loop = null; }
      if (once != null) { once.cancel(); once = null; }
      // The motion setting is re-read on every state change; when it is off, the view draws one
      // frame with pop at 1 and phase left where it was.
      still = reducedMotion(getContext());
      pop = 1f;
      if (still) { invalidate(); return; }
      // DONE and ERROR are one-shot: pop climbs from 0 to 1 once and the final frame stays; every
      // other state loops phase forever.
      if (s == DONE || s == ERROR) {
        pop = 0f;
        once = ValueAnimator.ofFloat(0f, 1f);
        once.setDuration(s == DONE ? 520 : 480); // grow-in springs open; error pops
        once.addUpdateListener(a -> { pop = (float) a.getAnimatedValue(); invalidate(); });
        once.start();
      } else {
        // Loop length per state: IDLE 2600ms, LISTENING 1600ms, PROCESSING 1100ms, and SPEAKING,
        // the remaining case, 600ms.
        long d = s == IDLE ? 2600 : s == LISTENING ? 1600 : s == PROCESSING ? 1100 : 600;
        loop = ValueAnimator.ofFloat(0f, 1f);
        loop.setDuration(d);
        loop.setRepeatCount(ValueAnimator.INFINITE);
        loop.setInterpolator(new LinearInterpolator());
        loop.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
        loop.start();
      }
      invalidate();
    }

    /** Stops all animation and freezes on a supplied frame. */
    public void frame(int s, float ph, float pp, float lv) {
      // Animators are cancelled and dropped before the fields are set, so no pending update can
      // overwrite the supplied frame.
      if (loop != null) loop.cancel();
      if (once != null) once.cancel();
      loop = null; once = null;
      // Marking the view still makes later setState calls with the same state return early,
      // keeping the supplied frame.
      still = true;
      state = s;
      phase = ph;
      pop = pp;
      level = lv;
      invalidate();
    }

    @Override protected void onDetachedFromWindow() {
      if (loop != null) loop.cancel();
      if (once != null) once.cancel();
      loop = null; once = null;
      super.onDetachedFromWindow();
    }

    /**
     * The same text is set as the content description on every state change, so screen readers
     * announce each transition.
     */
    static String describe(int s) {
      switch (s) {
        case LISTENING: return "BoloFlow is listening";
        case SPEAKING: return "BoloFlow hears you speaking";
        case PROCESSING: return "BoloFlow is translating";
        case DONE: return "BoloFlow finished";
        case ERROR: return "BoloFlow had a problem";
        default: return "BoloFlow. Tap to open translator";
      }
    }

    /**
     * Miniature variant drawn on a 28-unit frame with the same state bars,
     * scaled down. The bubble itself sits out of the accessibility tree.
     */
    boolean mini, dark;

    /**
     * Same state machine as the full bubble; only the draw path and the bar colour change, with
     * PAPER bars on dark and INK bars otherwise.
     */
    public static Bubble mini(Context c, boolean dark) {
      Bubble b = new Bubble(c);
      b.mini = true;
      b.dark = dark;
      b.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      return b;
    }

    void drawMini(Canvas canvas) {
      float cx = getWidth() / 2f, cy = getHeight() / 2f;
      float side = Math.min(getWidth(), getHeight());
      // Geometry is authored on a 28-unit square, so a 56px view gives s = 2 and every unit below
      // becomes 2px.
      float s = side / 28f; // the 28-unit frame scaled
      int bar = dark ? PAPER : INK;
      p.setStyle(Paint.Style.FILL);
      // Error pop: a horizontal wobble that decays as pop reaches 1.
      float wob = 0f;
      // sin(pop·6π) swings three full times while the amplitude (1 − pop)·2 units shrinks to 0, so
      // the mark settles centred when pop reaches 1.
      if (state == ERROR && pop < 1f) wob = (float) (Math.sin(pop * Math.PI * 6) * (1 - pop) * 2 * s);
      canvas.save();
      canvas.translate(wob, 0);
      if (state == DONE) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(3f * s);
        p.setColor(dark ? 0xFF9BE3BC : OK);
        // Check stroke is drawn progressively by pop value.
        float ln = Math.min(1f, pop * 1.6f);
        float ax = cx - 8 * s, ay = cy + 0.5f * s, bx = cx - 2.5f * s, by = cy + 6 * s, cxp = cx + 8.5f * s, cyp = cy - 6 * s;
        // ln reaches 1 at pop 0.625; the first 40% of ln draws the short stroke and the rest the
        // long stroke, so at pop 0.5, ln 0.8 shows the short stroke whole and two thirds of the
        // long one.
        if (ln < 0.4f) { float t = ln / 0.4f; canvas.drawLine(ax, ay, ax + (bx - ax) * t, ay + (by - ay) * t, p); }
        else { canvas.drawLine(ax, ay, bx, by, p); float t = (ln - 0.4f) / 0.6f; canvas.drawLine(bx, by, bx + (cxp - bx) * t, by + (cyp - by) * t, p); }
        // Each early return must restore the save made before the wobble translate, or the canvas
        // stack is left unbalanced.
        canvas.restore();
        return;
      }
      if (state == ERROR) {
        p.setColor(dark ? 0xFFFFB4AB : ERR);
        canvas.drawRoundRect(cx - 1.6f * s, cy - 9 * s, cx + 1.6f * s, cy + 2 * s, 1.6f * s, 1.6f * s, p);
        canvas.drawCircle(cx, cy + 7 * s, 2.1f * s, p);
        canvas.restore();
        return;
      }
      // Idle 4-bar frame scaled down: listening pulses, processing runs the
      // scanner, speaking follows the mic amplitude.
      float[] heights = {0.34f, 0.62f, 0.48f, 0.26f};
      // Four bars with three gaps are centred on cx: at s = 2 the row is 33.6 + 19.2 = 52.8px
      // wide.
      float barW = 4.2f * s, gap = 3.2f * s, total = barW * 4 + gap * 3, x0 = cx - total / 2f;
      for (int i = 0; i < 4; i++) {
        float h = heights[i];
        boolean scanHot = false;
        if (state == LISTENING) h = 0.2f + (float) Math.sin((phase * 2 + i * 0.25f) * Math.PI * 2) * 0.07f;
        else if (state == PROCESSING) {
          // The scan centre runs from -0.5 to 4.5 over a loop, so it enters left of bar 0 and
          // leaves right of bar 3 before wrapping.
          float center = phase * 5 - 0.5f;
          float dist = Math.abs(i - center);
          h = 0.24f + Math.max(0f, 1f - dist / 1.4f) * 0.34f;
          scanHot = dist < 0.6f;
        } else if (state == SPEAKING) {
          float speak = 0.55f + 0.45f * (float) Math.abs(Math.sin((phase * 2 + i * 0.31f) * Math.PI * 2));
          h = (0.2f + level * 0.5f) * speak + 0.22f;
        } else h *= 0.92f + 0.08f * (float) Math.sin((phase + i * 0.2f) * Math.PI * 2);
        // Heights are fractions of the side, floored at the bar width so a bar never shrinks below
        // a round dot.
        h = Math.max(h * side, barW);
        // The outer bars are always ACCENT; inner bars turn ACCENT only while within 0.6 of the
        // scan centre.
        p.setColor(scanHot || i == 0 || i == 3 ? ACCENT : bar);
        float x = x0 + i * (barW + gap);
        canvas.drawRoundRect(x, cy - h / 2f, x + barW, cy + h / 2f, barW / 2f, barW / 2f, p);
      }
      canvas.restore();
    }

    @Override protected void onDraw(Canvas canvas) {
      if (mini) { drawMini(canvas); return; }
      float w = getWidth(), h = getHeight();
      float cx = w / 2f, cy = h / 2f;
      // In a 72px view d = 56 and s = 1, leaving 8px on each side for the listening and speaking
      // rings.
      float d = Math.min(w, h) * 56f / 72f; // bubble is 56 units within a 72-unit frame
      float s = d / 56f; // geometry is authored on a 56-unit frame
      // Shrinking the radius by one unit keeps the 2-unit outline inside the bubble's diameter.
      float r = d / 2f - s;

      p.setStyle(Paint.Style.FILL);

      // Error pop: a horizontal wobble that decays as pop reaches 1.
      float wob = 0f;
      // Same decaying three-swing wobble as the mini variant, with twice the amplitude: up to 4
      // units.
      if (state == ERROR && pop < 1f) wob = (float) (Math.sin(pop * Math.PI * 6) * (1 - pop) * 4 * s);
      canvas.save();
      canvas.translate(wob, 0);
      // Idle breath: scale 1 ↔ 1.03 over the idle loop.
      float breath = (state == IDLE) ? (1f + 0.03f * (float) Math.sin(phase * 2 * Math.PI)) : 1f;
      // Scaling about the centre makes the whole body and the bars breathe together; every other
      // state uses a scale of 1.
      canvas.scale(breath, breath, cx, cy);

      // Listening: two expanding accent rings that fade out.
      if (state == LISTENING) {
        for (int i = 0; i < 2; i++) {
          // The rings are half a loop apart: at phase 0.2, ring 0 has t 0.2, alpha 120 and radius
          // r + 1.6 units, and ring 1 has t 0.7, alpha 45 and radius r + 5.6 units.
          float t = (phase + i * 0.5f) % 1f;
          p.setStyle(Paint.Style.STROKE);
          p.setStrokeWidth(2f * s);
          int a = (int) ((1f - t) * 150);
          // Keeps ACCENT's RGB and swaps in the computed alpha, so each ring fades as it grows.
          p.setColor((a << 24) | (ACCENT & 0x00FFFFFF));
          canvas.drawCircle(cx, cy, r + t * 8f * s, p);
        }
        p.setStyle(Paint.Style.FILL);
      }

      // Speaking: ring grows with mic amplitude.
      if (state == SPEAKING) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f * s);
        p.setColor(ACCENT);
        // Radius grows from r + 2 units when silent to r + 7 units at full level.
        canvas.drawCircle(cx, cy, r + (2f + 5f * level) * s, p);
        p.setStyle(Paint.Style.FILL);
      }

      // Body: PRIMARY circle with a PAPER outline.
      p.setColor(PRIMARY);
      canvas.drawCircle(cx, cy, r, p);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(2f * s);
      p.setColor(PAPER);
      // The outline is drawn over the fill at the same radius, so half its width lies inside the
      // body.
      canvas.drawCircle(cx, cy, r, p);
      p.setStyle(Paint.Style.FILL);

      // Four rounded bars.
      float[] heights = {0.30f, 0.55f, 0.42f, 0.22f};
      float barW = 4f * s, gap = 3.5f * s, total = barW * 4 + gap * 3, x0 = cx - total / 2f;
      for (int i = 0; i < 4; i++) {
        float frac = heights[i];
        float hot = 0f;
        if (state == PROCESSING) {
          // Scanner pulse crosses left to right.
          float center = phase * 5f - 0.5f;
          // At phase 0.3 the centre is 1: bar 1 has dist 0, hot 1 and frac 0.5, while bar 0 has
          // dist 1, hot 0 and frac about 0.286.
          float dist = Math.abs(i - center);
          hot = Math.max(0f, 1f - dist / 1f);
          frac = 0.2f + Math.max(0f, 1f - dist / 1.4f) * 0.3f;
        } else if (state == DONE) {
          frac = heights[i] * (0.6f + 0.4f * pop); // bars grow back with pop
        } else if (state == SPEAKING) {
          // Bars follow live mic amplitude instead of the listening wave.
          float speak = 0.55f + 0.45f * (float) Math.abs(Math.sin((phase * 2 + i * 0.31f) * Math.PI * 2));
          frac = (0.2f + level * 0.42f) * speak + 0.18f;
        } else if (state == ERROR) {
          frac = 0.14f;
        } else if (state == LISTENING) {
          frac = 0.16f + (float) Math.sin((phase * 2 + i * 0.25f) * Math.PI * 2) * 0.05f;
        } else {
          float breathe = 0.9f + 0.1f * (float) Math.sin((phase + i * 0.2f) * 2 * Math.PI);
          frac = heights[i] * breathe;
        }
        float bh = frac * d;
        // && binds before ||, so the outer bars are ACCENT in every state and inner bars only when
        // the scanner is hot.
        p.setColor(state == PROCESSING && hot > 0.5f || i == 0 || i == 3 ? ACCENT : PAPER);
        // ERROR overrides every bar colour with translucent PAPER, including the ACCENT outer
        // bars.
        if (state == ERROR) p.setColor(0xCCFAF8F4);
        float x = x0 + i * (barW + gap);
        canvas.drawRoundRect(x, cy - bh / 2f, x + barW, cy + bh / 2f, barW / 2f, barW / 2f, p);
      }
      // Restoring here drops the wobble and breath transforms, so the badge below is drawn at a
      // fixed position.
      canvas.restore();

      // DONE / ERROR: top-right badge with a check or an exclamation mark.
      if (state == DONE || state == ERROR) {
        // Badge scale: DONE overshoots to 1.25 then settles to 1; ERROR grows to 1.
        float k;
        // DONE overshoots: pop 0.3 gives k 0.625, pop 0.6 peaks at 1.25, and pop 1 settles at 1.
        // ERROR reaches full size at pop 0.5 and holds.
        if (state == DONE) k = pop < 0.6f ? pop / 0.6f * 1.25f : 1.25f - (pop - 0.6f) / 0.4f * 0.25f;
        else k = Math.min(1f, pop * 2);
        // The badge sits 0.72·r right of and above the centre, on the diagonal just inside the
        // body's edge.
        float m = 0.72f * r;
        float bx = cx + m, by = cy - m, br = 8f * s * k;
        p.setStyle(Paint.Style.FILL);
        p.setColor(state == DONE ? OK : ERR);
        canvas.drawCircle(bx, by, br, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.6f * s);
        p.setColor(PAPER);
        canvas.drawCircle(bx, by, br, p);
        p.setStrokeWidth(1.8f * s);
        p.setStrokeCap(Paint.Cap.ROUND);
        if (state == DONE) {
          canvas.drawLine(bx - 3.2f * s * k, by + 0.2f * s * k, bx - 1.0f * s * k, by + 2.4f * s * k, p);
          canvas.drawLine(bx - 1.0f * s * k, by + 2.4f * s * k, bx + 3.4f * s * k, by - 2.6f * s * k, p);
        } else {
          canvas.drawLine(bx, by - 3.6f * s * k, bx, by + 0.6f * s * k, p);
          canvas.drawPoint(bx, by + 3.2f * s * k, p);
        }
      }
    }
  }

  // — Button —

  /** Primary or secondary button with an optional icon. */
  public static class Btn extends LinearLayout {
    TextView label;
    Ic icon;
    String desc;
    boolean primary;

    public Btn(Context c, String d, View iconView, boolean primary) {
      // Delegates with icon kind -1 so no built-in Ic is made; the supplied view is placed
      // instead.
      this(c, d, -1, primary);
      if (iconView != null) {
        // Index 0 puts the custom icon before the label, at a fixed 32dp square with an 8dp right
        // margin.
        addView(iconView, 0, new LayoutParams(dp(c, 32), dp(c, 32)));
        LayoutParams lp = (LayoutParams) iconView.getLayoutParams();
        lp.rightMargin = dp(c, S8);
      }
    }

    public Btn(Context c, String d, int iconKind, boolean primary) {
      super(c);
      this.primary = primary;
      setOrientation(HORIZONTAL);
      setGravity(Gravity.CENTER);
      // A 48dp minimum height keeps the touch target at least that tall, even when the label is
      // short.
      setMinimumHeight(dp(c, 48));
      setPadding(dp(c, S12), dp(c, S8), dp(c, S12), dp(c, S8));
      setClickable(true);
      setFocusable(true);
      if (iconKind >= 0) {
        icon = new Ic(c, iconKind, primary ? PAPER : PRIMARY, 24);
        addView(icon, new LayoutParams(dp(c, 24), dp(c, 24)));
        LayoutParams lp = (LayoutParams) icon.getLayoutParams();
        lp.rightMargin = dp(c, S8);
      }
      label = text(c, d, 16, true, primary ? PAPER : PRIMARY);
      label.setSingleLine(true);
      // With single-line mode and no ellipsis, a long label is never shortened with an ellipsis.
      label.setEllipsize(null); // grow, never ellipsize
      addView(label);
      desc = d;
      setContentDescription(d);
      style();
    }

    void style() {
      Context c = getContext();
      boolean en = isEnabled();
      // Disabled overrides both variants; enabled primary buttons fill with PRIMARY and secondary
      // buttons with SURFACE.
      int fill = !en ? DISABLED : (primary ? PRIMARY : SURFACE);
      int ink = !en ? ON_DISABLED : (primary ? PAPER : PRIMARY);
      // Only enabled secondary buttons get a PRIMARY outline; a stroke of 0 leaves primary and
      // disabled buttons without one.
      setBackground(pressable(c, fill, 12, primary || !en ? 0 : PRIMARY));
      label.setTextColor(ink);
      if (icon != null) icon.set(icon.kind, ink);
    }

    public void setLabel(String s) {
      label.setText(s);
      setContentDescription(s);
    }

    @Override public void setEnabled(boolean en) {
      super.setEnabled(en);
      // Restyling after the super call means isEnabled inside style already reports the new value.
      style();
    }
  }

  // — Icon: a single View drawing one of the fixed marks —

  public static class Ic extends View {
    public static final int MIC = 0, CLOSE = 1, CHECK = 2, COPY = 3, INSERT = 4, WARN = 5, WAVE = 6, STOP = 7, WIFI_OFF = 8;

    /**
     * kind chooses the mark in onDraw; unknown values fall to the waveform case.
     */
    int kind, color;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Ic(Context c, int kind, int color, int sizeDp) {
      super(c);
      this.kind = kind;
      this.color = color;
      setMinimumWidth(dp(c, sizeDp));
      setMinimumHeight(dp(c, sizeDp));
      // Icons stay out of the accessibility tree; Btn carries the spoken description instead.
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void set(int kind, int color) {
      this.kind = kind;
      this.color = color;
      invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
      // Measure specs are ignored: the view always asks for its minimum size, at least 1px, and
      // draws in whatever square it is given.
      setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), 1), Math.max(getSuggestedMinimumHeight(), 1));
    }

    @Override protected void onDraw(Canvas c) {
      float side = Math.min(getWidth(), getHeight());
      float s = side / 24f; // icons authored on a 24-unit frame
      // Centres the square drawing area in a non-square view, so a 30×24 view draws in a 24px
      // square shifted 3px right.
      float ox = (getWidth() - side) / 2f, oy = (getHeight() - side) / 2f;
      c.save();
      c.translate(ox, oy);
      // Paint style is reset at the top of every draw, because the STOP and WAVE cases switch it
      // to FILL.
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStrokeJoin(Paint.Join.ROUND);
      p.setColor(color);
      // The 2-unit stroke never drops below 2px, so at 12px, where s is 0.5, lines stay 2px wide.
      p.setStrokeWidth(Math.max(2f * s, 2f));
      switch (kind) {
        case MIC:
          c.drawRoundRect(9 * s, 3 * s, 15 * s, 14 * s, 3 * s, 3 * s, p);
          c.drawArc(5 * s, 8 * s, 19 * s, 18 * s, 0, 180, false, p);
          c.drawLine(12 * s, 18 * s, 12 * s, 21 * s, p);
          break;
        case CLOSE:
          c.drawLine(6 * s, 6 * s, 18 * s, 18 * s, p);
          c.drawLine(18 * s, 6 * s, 6 * s, 18 * s, p);
          break;
        case CHECK:
          c.drawLine(5 * s, 13 * s, 10 * s, 18 * s, p);
          c.drawLine(10 * s, 18 * s, 19 * s, 7 * s, p);
          break;
        case COPY:
          c.drawRoundRect(8 * s, 8 * s, 19 * s, 20 * s, 2 * s, 2 * s, p);
          c.drawLine(5 * s, 15 * s, 5 * s, 5 * s, p);
          c.drawLine(5 * s, 5 * s, 14 * s, 5 * s, p);
          break;
        case INSERT:
          c.drawLine(4 * s, 12 * s, 17 * s, 12 * s, p);
          c.drawLine(12 * s, 7 * s, 17 * s, 12 * s, p);
          c.drawLine(12 * s, 17 * s, 17 * s, 12 * s, p);
          c.drawLine(20 * s, 5 * s, 20 * s, 19 * s, p);
          break;
        case WARN:
          c.drawLine(12 * s, 4 * s, 21 * s, 20 * s, p);
          c.drawLine(21 * s, 20 * s, 3 * s, 20 * s, p);
          c.drawLine(3 * s, 20 * s, 12 * s, 4 * s, p);
          c.drawLine(12 * s, 10 * s, 12 * s, 14 * s, p);
          c.drawPoint(12 * s, 17 * s, p);
          break;
        case STOP:
          // filled rounded square
          p.setStyle(Paint.Style.FILL);
          c.drawRoundRect(6 * s, 6 * s, 18 * s, 18 * s, 2 * s, 2 * s, p);
          break;
        case WIFI_OFF:
          // Wi-Fi arcs with a diagonal slash
          c.drawArc(4 * s, 8 * s, 20 * s, 24 * s, 215, 110, false, p);
          c.drawArc(8 * s, 12 * s, 16 * s, 20 * s, 215, 110, false, p);
          c.drawLine(4 * s, 4 * s, 20 * s, 20 * s, p);
          break;
        case WAVE:
        default:
          // four filled waveform bars; also drawn for unknown kinds
          p.setStyle(Paint.Style.FILL);
          // Bar heights rise and fall around the 12.5-unit midline, matching the Bubble's four-bar
          // motif.
          c.drawRoundRect(4 * s, 10 * s, 7 * s, 15 * s, 1 * s, 1 * s, p);
          c.drawRoundRect(9 * s, 5 * s, 12 * s, 20 * s, 1 * s, 1 * s, p);
          c.drawRoundRect(14 * s, 8 * s, 17 * s, 17 * s, 1 * s, 1 * s, p);
          c.drawRoundRect(19 * s, 11 * s, 22 * s, 14 * s, 1 * s, 1 * s, p);
          break;
      }
      c.restore();
    }
  }
}
