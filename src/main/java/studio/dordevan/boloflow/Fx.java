/*
 * The app's small sounds and its shared easing curve. Volume is a percentage kept in the "bf"
 * preferences under "fx_vol" (5 by default, 0 is silent); the phone's silent mode also mutes them. install gives every clickable view in a
 * tree a tap sound by wrapping its accessibility delegate, which View.performClick always reaches;
 * watch does the same for views that are added to the tree later.
 */
package studio.dordevan.boloflow;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import java.util.HashMap;

public class Fx {
    public static final Interpolator EASE = new PathInterpolator(0.2f, 0f, 0f, 1f);
    static final int[] RAW = {R.raw.fx_tap, R.raw.fx_toggle, R.raw.fx_done, R.raw.fx_error, R.raw.fx_welcome};

    static SoundPool pool;
    static final HashMap<Integer, Integer> loaded = new HashMap<>();   // raw id -> sound id
    static final HashMap<Integer, Float> pending = new HashMap<>();    // sound id -> volume to play once loaded

    public static int volume(Context c) {
        return c.getSharedPreferences("bf", Context.MODE_PRIVATE).getInt("fx_vol", 5);
    }

    public static void setVolume(Context c, int pct) {
        c.getSharedPreferences("bf", Context.MODE_PRIVATE).edit().putInt("fx_vol", Math.max(0, Math.min(100, pct))).apply();
    }

    /** The toggle sound, or the plain tap. */
    public static void play(Context c, boolean toggle) { sound(c, toggle ? 1 : 0); }

    /** 0 tap, 1 toggle, 2 done, 3 error, 4 welcome. */
    public static void sound(Context c, int which) {
        int vol = volume(c);
        if (vol <= 0 || which < 0 || which >= RAW.length) return;
        // Silent and vibrate modes keep the sounds off, as the Sounds section promises.
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        float v = vol / 100f;
        try {
            synchronized (loaded) {
                if (pool == null) {
                    pool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
                    pool.setOnLoadCompleteListener((p, id, status) -> {
                        Float pv;
                        synchronized (loaded) { pv = pending.remove(id); }
                        if (pv != null && status == 0) p.play(id, pv, pv, 1, 0, 1f);
                    });
                }
                Integer id = loaded.get(RAW[which]);
                if (id == null) {
                    id = pool.load(c.getApplicationContext(), RAW[which], 1);
                    loaded.put(RAW[which], id);
                    pending.put(id, v);
                } else if (!pending.containsKey(id)) {
                    pool.play(id, v, v, 1, 0, 1f);
                }
            }
        } catch (Throwable t) { Log.e("fx", "sound " + which, t); }
    }

    public static void playPop(Activity a) { sound(a, 4); }

    /** Gives each clickable view under root a tap sound, once. */
    public static void install(View root) {
        if (root == null || Build.VERSION.SDK_INT < 29) return;
        View.AccessibilityDelegate old = root.getAccessibilityDelegate();
        if (root.isClickable() && !(old instanceof Tick)) root.setAccessibilityDelegate(new Tick(old));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) install(g.getChildAt(i));
        }
    }

    /** install now, and again whenever the tree is laid out, so later views get the sound too. */
    public static void watch(final View root) {
        install(root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> install(root));
    }

    /** Plays the tap on a click and hands everything else to the delegate that was there before. */
    static final class Tick extends View.AccessibilityDelegate {
        final View.AccessibilityDelegate old;
        Tick(View.AccessibilityDelegate old) { this.old = old; }

        @Override public void sendAccessibilityEvent(View host, int type) {
            if (type == AccessibilityEvent.TYPE_VIEW_CLICKED) sound(host.getContext(), 0);
            if (old != null) old.sendAccessibilityEvent(host, type); else super.sendAccessibilityEvent(host, type);
        }

        @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            if (old != null) old.onInitializeAccessibilityNodeInfo(host, info); else super.onInitializeAccessibilityNodeInfo(host, info);
        }

        @Override public boolean performAccessibilityAction(View host, int action, Bundle args) {
            return old != null ? old.performAccessibilityAction(host, action, args) : super.performAccessibilityAction(host, action, args);
        }

        @Override public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            if (old != null) old.onInitializeAccessibilityEvent(host, event); else super.onInitializeAccessibilityEvent(host, event);
        }

        @Override public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            if (old != null) old.onPopulateAccessibilityEvent(host, event); else super.onPopulateAccessibilityEvent(host, event);
        }
    }
}
