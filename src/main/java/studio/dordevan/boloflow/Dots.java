/*
 * The typing indicator in Ask Bolo: three dots that rise and fade in turn while Bolo is thinking.
 * With reduced motion the dots stand still.
 */
package studio.dordevan.boloflow;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class Dots extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final ValueAnimator anim = ValueAnimator.ofFloat(0f, 3f);
    float phase;

    public Dots(Context c) {
        super(c);
        paint.setColor(-10066330);
        anim.setDuration(1200);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
    }

    @Override protected void onMeasure(int w, int h) {
        setMeasuredDimension(Ui.dp(getContext(), 36), Ui.dp(getContext(), 16));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!Ui.reducedMotion(getContext())) anim.start();
    }

    @Override protected void onDetachedFromWindow() {
        anim.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas c) {
        float r = getHeight() / 5f, step = getWidth() / 3f;
        for (int i = 0; i < 3; i++) {
            float d = Math.abs(phase - i - 0.5f);
            float lift = anim.isRunning() ? Math.max(0f, 1f - d) : 0f;   // 0..1, highest for the current dot
            paint.setAlpha((int) (110 + 145 * lift));
            c.drawCircle(step * i + step / 2, getHeight() / 2f + r - lift * 2 * r, r, paint);
        }
    }
}
