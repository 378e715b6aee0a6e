/*
 * Draws an animated logo tile made of a rounded-square fill, a logo bitmap and a bar bitmap, all
 * scaled, faded and clipped according to one float, time, in seconds. onAttachedToWindow drives
 * time from System.nanoTime through a ValueAnimator, unless frame() has already set it by hand or
 * reduced motion is on. onDraw derives every phase from time alone, so redrawing at any value of
 * time gives a consistent picture.
 */
package studio.dordevan.boloflow;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** The BoloFlow mark: it blooms in, the voice bar slides on, a light shine
 *  sweeps across once, then the mark holds with a barely-there breath. */
public class Logo extends View {
    // icon + bar art from res/drawable
    Bitmap logoBitmap, barBitmap;
    Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    // reused on every frame in onDraw
    final RectF roundBounds = new RectF(), dst = new RectF();
    final Rect src = new Rect();
    final Path clip = new Path();
    ValueAnimator loop;
    boolean manual;
    /**
     * 99 lies past every phase, so a view whose loop never starts draws at full size and full
     * alpha, with the bar fully shown and no shine.
     */
    float time = 99f;

    public Logo(Context c) {
        super(c);
        logoBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_b);
        barBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo_bar);
        bg.setColor(Ui.PRIMARY);
        setContentDescription("BoloFlow logo");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    // cubic ease-out, input clamped to 0..1 so it never overshoots
    static float ease(float t) { t = Math.max(0, Math.min(1, t)); return 1f - (float) Math.pow(1 - t, 3); }

    // Drive the animation by hand; once called, no loop is started on attach.
    public void frame(float t) { manual = true; time = t; invalidate(); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (manual || Ui.reducedMotion(getContext())) return;
        // The animator's own values are never read; it only ticks frames, so when its 1,000,000 ms
        // run ends, time freezes and redraws stop.
        loop = ValueAnimator.ofFloat(0, 1000);
        loop.setDuration(1_000_000);
        loop.setInterpolator(new LinearInterpolator());
        long t0 = System.nanoTime();
        time = 0f;
        // time is seconds since attach: bloom (0-.55) → bar draws on (.15-.65)
        // → shine sweeps (.75-1.45) → breath from 1.4 on
        loop.addUpdateListener(a -> { time = (System.nanoTime() - t0) / 1_000_000_000f; invalidate(); });
        loop.start();
    }

    @Override protected void onDetachedFromWindow() {
        if (loop != null) loop.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight(), s = Math.min(w, h);
        float t = time;
        // At t=0.3, bloom = ease(0.545) ≈ 0.906, giving scale ≈ 0.88 + 0.12·0.906 ≈ 0.989 and
        // fill/bitmap alpha ≈ 231.
        float bloom = ease(t / 0.55f);            // size + fade, done by ~.55
        float bar = ease((t - 0.15f) / 0.5f);     // bar draws on .15→.65
        float shineT = (t - 0.75f) / 0.7f;        // shine sweep, .75→1.45
        // gentle periodic breath from 1.4s on, period 3.6s
        float breathe = t > 1.4f ? (float) Math.sin(2 * Math.PI * (t - 1.4f) / 3.6) : 0;
        // After bloom reaches 1, the breath moves the scale by at most ±1.2%.
        float scale = (0.88f + 0.12f * bloom) * (1f + 0.012f * breathe);

        cv.save();
        // Scaling about the view centre, then shifting back by half the side, keeps the s×s square
        // centred even when the view is not square.
        cv.translate(w / 2f, h / 2f);
        cv.scale(scale, scale);
        cv.translate(-s / 2f, -s / 2f);
        float r = s * 0.22f;
        roundBounds.set(0, 0, s, s);
        // fill and bitmaps fade in together with the bloom
        int a = (int) (255 * bloom);
        bitmapPaint.setAlpha(a);
        bg.setAlpha(a);
        cv.drawRoundRect(roundBounds, r, r, bg);
        src.set(0, 0, logoBitmap.getWidth(), logoBitmap.getHeight());
        dst.set(0, 0, s, s);
        cv.save();
        cv.translate(0, s * 0.05f * (1f - bloom));     // soft rise as it lands
        cv.drawBitmap(logoBitmap, src, dst, bitmapPaint);
        cv.restore();
        // bar reveals as a top-down cut plus a horizontal slide-in
        float barX = -s * 0.06f * (1f - bar) + s * 0.004f * breathe;  // slide-in + micro drift
        cv.save();
        // Only the top s·bar of the tile is visible; at t=0.3 bar ≈ 0.657, so about two thirds
        // show, and the bar's alpha is already full because it saturates at bar = 0.5.
        cv.clipRect(0, 0, s, s * bar);
        cv.translate(barX, 0);
        bitmapPaint.setAlpha((int) (Math.min(1f, bar * 2f) * 255));
        cv.drawBitmap(barBitmap, src, dst, bitmapPaint);
        cv.restore();
        // white light sweep, clipped to the rounded square: one left→right pass
        if (shineT > 0 && shineT < 1) {
            cv.save();
            clip.reset();
            clip.addRoundRect(roundBounds, r, r, Path.Direction.CW);
            cv.clipPath(clip);
            // cx runs from -0.5s at shineT 0 to 1.5s at shineT 1, so the gradient band enters and
            // leaves fully outside the tile.
            float cx = -s * 0.5f + shineT * s * 2f;
            shine.setShader(new LinearGradient(cx, 0, cx + s * 0.35f, s * 0.35f,
                    new int[]{0x00FFFFFF, 0x38FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            cv.drawRect(roundBounds, shine);
            cv.restore();
        }
        cv.restore();
    }
}
