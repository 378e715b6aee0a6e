/*
 * Runs a foreground service that keeps a draggable floating button and a translator panel on top
 * of other apps. Window positions, language picks, style, the emoji toggle, recent targets and the
 * first-use flag persist in the "bf" SharedPreferences. A mic tap either records a clip for
 * Cloud.transcribe or starts the platform SpeechRecognizer, and recognized text from either path
 * reaches handle, which settles the source language and calls run to translate. A successful
 * translation sets lastResult, which enables Insert, Copy, Listen and Share and is saved to
 * history. Status changes go through setState, which posts to the main-thread handler, so
 * recognizer callbacks and the transcription worker thread can report progress. onCreate must
 * build the bubble and panel first, because most methods use the views and layout params created
 * there.
 */
package studio.dordevan.boloflow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Foreground service drawing a draggable bubble + panel over any app.
 * Flow: tap mic -> listen -> translate -> show -> Insert (into focused field) or Copy.
 * The user always sends the text themselves.
 */
public class OverlayService extends Service {
    /**
     * Static so hideForShot can reach the live instance; onCreate sets both and onDestroy clears
     * them.
     */
    static boolean running; static OverlayService inst;
    WindowManager wm; Ui.Bubble bubble; LinearLayout panel;
    WindowManager.LayoutParams bp, pp; SharedPreferences sp;
    SpeechRecognizer sr;
    /**
     * mode is the index of the selected style in Translator.MODES and is persisted under "mode".
     */
    Spinner src, tgt; TextView[] chips; int mode;
    TextView heard, result, hint; Ui.Btn mic, ins, lis, shr, cp, clr;
    /**
     * retryTranslate is true only between a translation failure and the next non-error setState,
     * so Try again re-translates lastHeard instead of recording again.
     */
    TextView statusT; Ui.Btn retry; boolean retryTranslate;
    Ui.Ic statusI; LinearLayout resultCard, statusRow, quick, histBox;
    /**
     * ttsSpeaking drives the Listen/Stop label; stopTts and the utterance callbacks reset it.
     */
    TextView emojiChip; boolean emoji, ttsSpeaking;
    TextToSpeech tts; boolean ttsReady;
    Ui.Bubble micWave, statusWave;
    String srcCode;
    Handler h = new Handler(Looper.getMainLooper());
    String lastResult = "";
    /**
     * rec is non-null only while a cloud recording is live; quiet counts consecutive quiet 250 ms
     * polls, and recStart is the time recording began.
     */
    MediaRecorder rec; File recFile; long recStart; int quiet;
    Runnable silenceCheck; boolean heardSpeech;
    /**
     * Most recent recognized text, kept so a failed translation can be retried without speaking
     * again.
     */
    String lastHeard = "";
    boolean listening;
    /**
     * Scheduled 2500 ms after a done or error state to return the bubble to IDLE, unless a new
     * listen has started meanwhile.
     */
    final Runnable toIdle = () -> { if (!listening) bubble.setState(Ui.Bubble.IDLE); };
    /**
     * Starts at -1 so the first done or error state counts as a change and plays its sound.
     */
    int lastState = -1;

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Startup order matters: the foreground notification comes first, then the overlay permission
     * check, then the views, and the service stops itself if either of the last two fails.
     */
    @Override public void onCreate() {
        super.onCreate(); running = true; inst = this;
        Cloud.ctx = getApplicationContext();
        Cloud.purgeRetired();
        sp = getSharedPreferences("bf", MODE_PRIVATE);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26+ a notification must name an existing channel, so channel "bf" is created
        // before the builder that uses it.
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel("bf", "BoloFlow", NotificationManager.IMPORTANCE_LOW));
        Notification n = (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "bf") : new Notification.Builder(this))
            .setContentTitle("BoloFlow is on")
            .setContentText("Tap the floating button to speak and translate")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)).build();
        // If the microphone foreground type is refused, fall back to a plain foreground service.
        try {
            // From API 30 the microphone foreground type is passed so recording can continue while
            // the service runs in the background.
            if (Build.VERSION.SDK_INT >= 30)
                startForeground(1, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(1, n);
        } catch (Throwable e) { Log.e("service", "foreground", e);
            // If the plain call also throws, only the log records it and startup continues without
            // foreground status.
            try { startForeground(1, n); } catch (Throwable e2) { Log.e("service","foreground2",e2); } }
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Without overlay permission, wm.addView would fail, so the service stops before building
        // any window.
        if (!Settings.canDrawOverlays(this)) {
            Log.e("overlay","no overlay permission",null);
            stopSelf(); return;
        }
        // setState posts its work, so it runs after both build calls have created statusI,
        // statusWave, mic and retry; any exception while building stops the service.
        try { buildBubble(); buildPanel(); setState(Ui.Bubble.IDLE, null, readyHint()); }
        catch (Throwable e) { Log.e("overlay", "build", e); stopSelf(); }
    }

    int dp(int v) { return Ui.dp(this, v); }
    /**
     * TYPE_APPLICATION_OVERLAY is the required overlay type from API 26; older releases use
     * TYPE_PHONE.
     */
    int type() { return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE; }

    /**
     * "used" is written true by run after the first successful translation, so the onboarding hint
     * appears only until then.
     */
    String readyHint() { return sp.getBoolean("used", false) ? "Ready" : "First time: tap the mic, speak, then tap Insert."; }

    void buildBubble() {
        bubble = new Ui.Bubble(this);
        // The bubble window is a square 72 dp on each side.
        int s = dp(72);
        // FLAG_NOT_FOCUSABLE keeps key focus with the app underneath, so its text field stays
        // focused for Insert; FLAG_LAYOUT_NO_LIMITS lets the bubble be dragged partly off screen.
        bp = new WindowManager.LayoutParams(s, s, type(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        // Restores the saved bubble position, defaulting to the left edge 240 dp from the top.
        bp.gravity = Gravity.TOP | Gravity.START; bp.x = sp.getInt("bx", 0); bp.y = sp.getInt("by", dp(240));
        bubble.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: the window origin and raw touch point captured at ACTION_DOWN,
            // plus whether the gesture has become a drag.
            int ox, oy; float tx, ty; boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    // Returning true on ACTION_DOWN is what makes the later MOVE and UP events
                    // arrive here.
                    case MotionEvent.ACTION_DOWN: ox = bp.x; oy = bp.y; tx = e.getRawX(); ty = e.getRawY(); moved=false; return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - tx, dy = e.getRawY() - ty;
                        // The threshold is the sum of both offsets, so a move of 5 dp across and 4
                        // dp down gives 9 dp, exceeds 8 dp and becomes a drag; once set, moved
                        // stays true for the rest of the gesture.
                        if (Math.abs(dx)+Math.abs(dy) > dp(8)) moved = true;
                        // Offsets are measured from the down point, not from the last event, so
                        // the bubble tracks the finger without drift.
                        if (moved) { bp.x = ox + (int)dx; bp.y = oy + (int)dy;
                            // updateViewLayout throws if the view is no longer attached, and that
                            // case is ignored here.
                            try { wm.updateViewLayout(bubble, bp); } catch (Throwable ignore) {} }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The position is saved only after a drag; a gesture that never passed the
                        // threshold is treated as a tap.
                        if (moved) sp.edit().putInt("bx", bp.x).putInt("by", bp.y).apply();
                        else { v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); Ui.press(v); togglePanel(); }
                        return true;
                }
                return false;
            }
        });
        // The touch listener consumes every event, so finger taps never reach this listener; it
        // runs only when something calls performClick, for example an accessibility action.
        bubble.setOnClickListener(v -> togglePanel());
        wm.addView(bubble, bp);
    }

    /**
     * Builds a styled spinner over items and selects position def, with cd as its spoken
     * description.
     */
    Spinner spin(String[] items, int def, String cd) {
        Spinner s = new Spinner(this); s.setContentDescription(cd);
        ArrayAdapter<String> a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items) {
            // Closed-state text is bold 14 sp with left padding to fit the 48 dp rounded box set
            // below.
            @Override public View getView(int p, View c, ViewGroup g) {
                TextView t = (TextView) super.getView(p, c, g);
                t.setTextColor(Ui.INK); t.setTextSize(14); t.setTypeface(Typeface.DEFAULT_BOLD);
                t.setPadding(dp(12), 0, 0, 0); return t; }
            // Each dropdown row gets a minimum height of 48 dp, with text centered vertically.
            @Override public View getDropDownView(int p, View c, ViewGroup g) {
                TextView t = (TextView) super.getDropDownView(p, c, g);
                t.setTextColor(Ui.INK); t.setTextSize(16); t.setMinHeight(dp(48)); t.setGravity(Gravity.CENTER_VERTICAL); return t; }
        };
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(a); s.setSelection(def); s.setBackground(Ui.rect(this, Ui.PAPER, 12, Ui.LINE));
        s.setMinimumHeight(dp(48)); return s;
    }

    /**
     * Builds the whole panel once and adds it to the window hidden; the fields assigned here are
     * used by setState, the listen paths and the action buttons.
     */
    void buildPanel() {
        panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        panel.setBackground(Ui.rect(this, Color.WHITE, 24, Ui.LINE));
        panel.setElevation(dp(8));

        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        // The title takes weight 1, so it fills the leftover width and the 48 dp close target
        // stays at the right edge.
        head.addView(Ui.text(this, "BoloFlow", 20, true, Ui.INK), new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout close = new FrameLayout(this);
        close.setContentDescription("Close translator");
        close.setClickable(true); close.setFocusable(true);
        close.setBackground(Ui.pressable(this, Color.WHITE, 12, Color.TRANSPARENT));
        close.addView(new Ui.Ic(this, Ui.Ic.CLOSE, Ui.INK, 24), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        // Closing goes through hidePanel, which also stops any listen in progress.
        close.setOnClickListener(v -> hidePanel());
        head.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        panel.addView(head);
        head.setContentDescription("BoloFlow panel. Drag to move.");
        // The header drags the panel; unlike the bubble there is no tap threshold, and the
        // position is saved on every ACTION_UP.
        head.setOnTouchListener(new View.OnTouchListener() {
            int ox, oy; float tx, ty;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN: ox = pp.x; oy = pp.y; tx = e.getRawX(); ty = e.getRawY(); return true;
                    case MotionEvent.ACTION_MOVE:
                        // y is clamped at 0 so the header cannot be dragged above the top of the
                        // screen; x is not clamped.
                        pp.x = ox + (int)(e.getRawX() - tx); pp.y = Math.max(0, oy + (int)(e.getRawY() - ty));
                        try { wm.updateViewLayout(panel, pp); } catch (Throwable ignore) {} return true;
                    case MotionEvent.ACTION_UP: sp.edit().putInt("px", pp.x).putInt("py", pp.y).apply(); return true;
                }
                return false;
            }
        });

        // language row
        String[] names = new String[Langs.SOURCE_COUNT + 1]; names[0] = "Auto-detect";
        // The source list is shifted by one for the Auto-detect entry, so spinner position 3 means
        // Langs.ALL[2]; only the first SOURCE_COUNT languages can be spoken.
        for (int i = 0; i < Langs.SOURCE_COUNT; i++) names[i + 1] = Langs.ALL[i][1];
        src = spin(names, sp.getInt("src", 0), "Language you speak");
        // The target list uses Langs indices directly, with no offset, which is why swapped and
        // renderQuick convert between the two lists.
        tgt = spin(Langs.names(), sp.getInt("tgt", Langs.indexOf("en", 1)), "Translate into");
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView a = Ui.text(this, "You speak", 12, false, Ui.MUTED);
        TextView b = Ui.text(this, "Translate to", 12, false, Ui.MUTED);
        LinearLayout speakColumn = new LinearLayout(this); speakColumn.setOrientation(LinearLayout.VERTICAL);
        speakColumn.addView(a); speakColumn.addView(src, Ui.lp(-1, dp(48), 0,4,0,0,this));
        LinearLayout targetColumn = new LinearLayout(this); targetColumn.setOrientation(LinearLayout.VERTICAL);
        targetColumn.addView(b); targetColumn.addView(tgt, Ui.lp(-1, dp(48), 0,4,0,0,this));
        row.addView(speakColumn, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
        row.addView(targetColumn, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(row, Ui.lp(-1, -2, 0,12,0,0,this));

        // The quick row must exist before renderQuick fills it; handle re-renders it after each
        // new target is pushed.
        quick = new LinearLayout(this);
        panel.addView(quick, Ui.lp(-1, -2, 0,8,0,0,this));
        renderQuick();
        Ui.Btn swap = new Ui.Btn(this, "Swap languages", -1, false);
        swap.setOnClickListener(v -> swapLangs());
        panel.addView(swap, Ui.lp(-1, dp(48),0,8,0,0,this));

        // One listener serves both spinners and writes both positions each time, so a quick-chip
        // tap or a swap is persisted as well.
        AdapterView.OnItemSelectedListener save = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                sp.edit().putInt("src", src.getSelectedItemPosition()).putInt("tgt", tgt.getSelectedItemPosition()).apply(); }
            @Override public void onNothingSelected(AdapterView<?> p) {} };
        src.setOnItemSelectedListener(save); tgt.setOnItemSelectedListener(save);

        // style chips
        HorizontalScrollView sv = new HorizontalScrollView(this); sv.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = new LinearLayout(this);
        sv.addView(chipRow);
        // chips[i] is paired with Translator.MODES[i], and paintChips relies on that pairing.
        mode = sp.getInt("mode", 0); chips = new TextView[Translator.MODES.length];
        for (int i = 0; i < chips.length; i++) {
            TextView t = Ui.text(this, Translator.MODES[i], 14, true, Ui.INK);
            t.setGravity(Gravity.CENTER); t.setMinHeight(dp(48));
            t.setPadding(dp(16), 0, dp(16), 0);
            t.setClickable(true); t.setFocusable(true);
            // idx copies the loop variable so each lambda captures its own chip index.
            int idx = i; t.setOnClickListener(vv -> { mode = idx; sp.edit().putInt("mode", idx).apply(); paintChips(); });
            chips[i] = t; chipRow.addView(t, Ui.lp(-2, dp(48), 0,0,8,0,this));
        }
        emoji = sp.getBoolean("emoji", false);
        emojiChip = Ui.text(this, "Emojis", 14, true, Ui.INK);
        emojiChip.setGravity(Gravity.CENTER); emojiChip.setMinHeight(dp(48));
        emojiChip.setPadding(dp(16), 0, dp(16), 0);
        emojiChip.setClickable(true); emojiChip.setFocusable(true);
        // The toggle is saved even when Cloud.enabled() is false; the message only warns that
        // emojis need a key.
        emojiChip.setOnClickListener(v -> { emoji = !emoji;
            sp.edit().putBoolean("emoji", emoji).apply(); paintChips();
            if (emoji && !Cloud.enabled())
                setState(Ui.Bubble.IDLE, null, "Emojis need a Groq key. Add one on the home screen."); });
        // Inserted at index 0, so the emoji chip comes first, ahead of the style chips.
        chipRow.addView(emojiChip, 0, Ui.lp(-2, dp(48), 0,0,8,0,this));
        paintChips();
        panel.addView(sv, Ui.lp(-1, -2,0,12,0,0,this));

        // mic
        micWave = Ui.Bubble.mini(this, true);
        // One button both starts and stops, depending on the listening flag.
        mic = new Ui.Btn(this, "Tap to speak", micWave, true);
        mic.setOnClickListener(v -> { v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); Ui.press(v); if (listening) stopListen(); else startListen(); });
        panel.addView(mic, Ui.lp(-1, dp(56), 0,16,0,0,this));

        // status: wave or icon plus text on a tinted card
        statusRow = new LinearLayout(this); statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.setPadding(dp(12), dp(8), dp(12), dp(8));
        statusRow.setMinimumHeight(dp(48));
        // The status row holds a wave and an icon; setState shows exactly one of them.
        statusWave = Ui.Bubble.mini(this, false);
        statusRow.addView(statusWave, new LinearLayout.LayoutParams(dp(28), dp(28)));
        // Hidden until setState is called with icon WIFI_OFF.
        statusI = new Ui.Ic(this, Ui.Ic.WIFI_OFF, Ui.MUTED, 24);
        statusRow.addView(statusI, new LinearLayout.LayoutParams(dp(24), dp(24)));
        statusI.setVisibility(View.GONE);
        statusT = Ui.text(this, "", 14, false, Ui.INK);
        // A polite live region lets screen readers announce each status message without
        // interrupting.
        statusT.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusRow.addView(statusT, Ui.lp(0,-2, 12,0,0,0,this));
        ((LinearLayout.LayoutParams)statusT.getLayoutParams()).weight = 1;
        panel.addView(statusRow, Ui.lp(-1,-2, 0,12,0,0,this));
        retry = new Ui.Btn(this, "Try again", Ui.Ic.MIC, false); retry.setVisibility(View.GONE);
        // Hides itself before retrying; a failed translation with text on hand re-runs handle, and
        // anything else records again.
        retry.setOnClickListener(v -> { retry.setVisibility(View.GONE);
            if (retryTranslate && !lastHeard.isEmpty()) handle(lastHeard); else startListen(); });
        panel.addView(retry, Ui.lp(-1, dp(48), 0,8,0,0,this));

        // result card
        resultCard = new LinearLayout(this); resultCard.setOrientation(LinearLayout.VERTICAL);
        resultCard.setPadding(dp(16), dp(12), dp(16), dp(12));
        resultCard.setBackground(Ui.rect(this, Ui.PAPER, 12, Ui.LINE));
        // heard shows the recognized source text, capped at 3 lines, and result shows the
        // translation, capped at 6.
        heard = Ui.text(this, "", 14, false, Ui.MUTED); heard.setMaxLines(3);
        result = Ui.text(this, "", 20, true, Ui.INK); result.setMaxLines(6);
        resultCard.addView(heard);
        resultCard.addView(result, Ui.lp(-1,-2, 0,8,0,0,this));
        resultCard.setVisibility(View.GONE);
        panel.addView(resultCard, Ui.lp(-1,-2, 0,12,0,0,this));

        // action row
        LinearLayout acts = new LinearLayout(this);
        // Insert, Copy, Listen and Share stay disabled until lastResult is set by run or by a
        // history tap, and every new recording disables them again.
        ins = new Ui.Btn(this, "Insert", Ui.Ic.INSERT, true);
        ins.setOnClickListener(v -> doInsert());
        cp = new Ui.Btn(this, "Copy", Ui.Ic.COPY, false);
        cp.setOnClickListener(v -> {
            // With nothing translated yet, Copy does nothing.
            if (lastResult.isEmpty()) return;
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("BoloFlow", lastResult));
            setState(Ui.Bubble.DONE, Ui.Ic.CHECK, "Copied to clipboard");
        });
        acts.addView(ins, new LinearLayout.LayoutParams(0, dp(48), 1));
        acts.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
        acts.addView(cp, new LinearLayout.LayoutParams(0, dp(48), 1));
        clr = new Ui.Btn(this, "Clear", -1, false);
        clr.setContentDescription("Clear text");
        // Clear empties lastResult, which also makes Insert, Copy, Listen and Share return early
        // if they are triggered later.
        clr.setOnClickListener(v -> { lastResult=""; heard.setText(""); result.setText("");
            resultCard.setVisibility(View.GONE); ins.setEnabled(false); cp.setEnabled(false);
            lis.setEnabled(false); shr.setEnabled(false); stopTts(); retry.setVisibility(View.GONE);
            setState(Ui.Bubble.IDLE, null, "Cleared. Tap to speak."); });
        acts.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
        acts.addView(clr, new LinearLayout.LayoutParams(0, dp(48), 0.8f));
        lis = new Ui.Btn(this, "Listen", -1, false);
        lis.setContentDescription("Listen to the translation");
        lis.setOnClickListener(v -> listen());
        shr = new Ui.Btn(this, "Share", -1, false);
        shr.setContentDescription("Share the translation");
        shr.setOnClickListener(v -> share());
        panel.addView(acts, Ui.lp(-1,-2, 0,12,0,0,this));
        // lis has been assigned by now, so stopTts can also reset its label.
        ins.setEnabled(false); cp.setEnabled(false); lis.setEnabled(false); shr.setEnabled(false); stopTts();
        LinearLayout more = new LinearLayout(this);
        more.addView(lis, new LinearLayout.LayoutParams(0, dp(48), 1));
        more.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
        more.addView(shr, new LinearLayout.LayoutParams(0, dp(48), 1));
        panel.addView(more, Ui.lp(-1,-2, 0,8,0,0,this));

        // Filled by renderHistory here and again after each successful translation.
        histBox = new LinearLayout(this); histBox.setOrientation(LinearLayout.VERTICAL);
        panel.addView(histBox, Ui.lp(-1,-2, 0,12,0,0,this));
        renderHistory();

        // The width is the smaller of the screen minus 24 dp and 360 dp; on a 1080 px screen at
        // density 3, that is min(1080 − 72, 1080) = 1008 px.
        pp = new WindowManager.LayoutParams(
            Math.min(getResources().getDisplayMetrics().widthPixels - dp(24), dp(360)),
            WindowManager.LayoutParams.WRAP_CONTENT, type(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
        // With CENTER_HORIZONTAL gravity, pp.x is an offset from the screen center, so the default
        // of 0 centers the panel.
        pp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; pp.x = sp.getInt("px", 0); pp.y = sp.getInt("py", dp(72));
        // The panel is added hidden; togglePanel shows it.
        panel.setVisibility(View.GONE); Fx.watch(panel); wm.addView(panel, pp);
    }

    // swap the translate pair. If target is Hinglish (output-only), swapLangs leaves it and says so
    static int[] swapped(int src, int tgt) { return new int[] { tgt + 1, src != 0 ? src - 1 : tgt }; }

    /**
     * Swaps the spoken and target languages while translating between the two spinners' index
     * schemes.
     */
    void swapLangs() {
        int s = src.getSelectedItemPosition(), t = tgt.getSelectedItemPosition();
        // Target positions at or beyond SOURCE_COUNT have no matching source entry, so the swap is
        // refused.
        if (t >= Langs.SOURCE_COUNT) {
            setState(Ui.Bubble.IDLE, null, "Hinglish is output only, so it can't be swapped");
            return;
        }
        // Example: source position 3 (Langs index 2) with target 0 gives source 1 and target 2;
        // with Auto-detect (0) selected, the target keeps its old index.
        int[] r = swapped(s, t);
        src.setSelection(r[0]); tgt.setSelection(r[1]);
        setState(Ui.Bubble.IDLE, null, "Languages swapped");
    }

    /**
     * Hands lastResult to any app that accepts plain text, through a chooser.
     */
    void share() {
        if (lastResult.isEmpty()) return;
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, lastResult);
            Intent cho = Intent.createChooser(i, "Share translation");
            // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
            cho.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(cho);
        } catch (Throwable e) { setState(Ui.Bubble.ERROR, Ui.Ic.WARN, "Could not open the share sheet"); }
    }

    /**
     * Safe to call before the engine or the Listen button exists, since both are null-checked.
     */
    void stopTts() {
        try { if (tts != null) tts.stop(); } catch (Throwable ignored) {}
        ttsSpeaking = false;
        if (lis != null) lis.setLabel("Listen");
    }

    /**
     * Reads lastResult aloud in the target language, creating the speech engine on first use; it
     * does nothing while recording or when there is no text.
     */
    void listen() {
        if (lastResult.isEmpty() || listening) return;
        // already speaking: stop instead of starting over
        if (ttsSpeaking && tts != null) { stopTts(); return; }
        String text = lastResult;
        // Math.max guards against a spinner position of -1 when nothing is selected.
        String tag = Langs.code(Math.max(0, tgt.getSelectedItemPosition()));
        // Hinglish has no locale of its own, so English (India) is used to voice it.
        Locale loc = tag.equals("hinglish") ? new Locale("en", "IN") : new Locale(tag);
        UtteranceProgressListener done = new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            // Utterance callbacks arrive off the main thread, so the label reset is posted to the
            // handler.
            @Override public void onDone(String id) { h.post(() -> { ttsSpeaking = false; lis.setLabel("Listen"); }); }
            @Override public void onError(String id) { h.post(() -> { ttsSpeaking = false; lis.setLabel("Listen"); }); }
        };
        // go always runs on the main thread; the rate comes from the "tts_pct" setting, defaulting
        // to 50, and speech stops early when no voice is installed for loc.
        Runnable go = () -> {
            tts.setSpeechRate(HomeSpeak.speedRate(sp.getInt("tts_pct", 50)));
            int ok = tts.setLanguage(loc);
            if (ok == TextToSpeech.LANG_MISSING_DATA || ok == TextToSpeech.LANG_NOT_SUPPORTED) {
                setState(Ui.Bubble.ERROR, Ui.Ic.WARN, "No voice for this language installed"); return; }
            tts.setOnUtteranceProgressListener(done);
            ttsSpeaking = true; lis.setLabel("Stop");
            // When speak reports failure no callback will follow, so the Stop label is undone at
            // once.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "bf") != TextToSpeech.SUCCESS) {
                ttsSpeaking = false; lis.setLabel("Listen"); }
        };
        // A ready engine is reused; otherwise a new one is created, and go runs once its init
        // callback reports success.
        if (tts != null && ttsReady) { go.run(); return; }
        try {
            if (tts != null) tts.shutdown();
            tts = new TextToSpeech(getApplicationContext(), st -> h.post(() -> {
                if (st == TextToSpeech.SUCCESS) { ttsReady = true; go.run(); }
                else setState(Ui.Bubble.ERROR, Ui.Ic.WARN, "Text to speech is not available"); }));
        } catch (Throwable e) { setState(Ui.Bubble.ERROR, Ui.Ic.WARN, "Text to speech is not available"); }
    }

    // most-recent target first, capped at 3, deduped
    static String pushRecent(String stored, String code) {
        // Example: stored "fr,en,de" with code "en" gives "en,fr,de"; an empty stored string
        // splits to one empty part, which is skipped, giving just "en".
        ArrayList<String> out = new ArrayList<>();
        out.add(code);
        for (String p : stored.split(",")) {
            if (!p.isEmpty() && !p.equals(code) && out.size() < 3) out.add(p); }
        return String.join(",", out);
    }

    /**
     * Rebuilds one chip for each recently used target language from the "recent_tgt" list.
     */
    void renderQuick() {
        quick.removeAllViews();
        String stored = sp.getString("recent_tgt", "");
        boolean any = false;
        for (String code : stored.split(",")) {
            if (code.isEmpty()) continue;
            // Codes that Langs.indexOf cannot resolve come back negative and are skipped, so stale
            // entries produce no chip.
            int i = Langs.indexOf(code, -1);
            if (i < 0) continue;
            any = true;
            TextView c = Ui.text(this, Langs.ALL[i][1], 14, true, Ui.PRIMARY);
            c.setGravity(Gravity.CENTER); c.setMinHeight(dp(48));
            c.setPadding(dp(16), 0, dp(16), 0);
            c.setBackground(Ui.pressable(this, Color.WHITE, 12, Ui.PRIMARY));
            c.setClickable(true); c.setFocusable(true);
            c.setContentDescription("Translate to " + Langs.ALL[i][1]);
            int idx = i;
            // A chip only moves the target spinner; the spinner listener persists the choice.
            c.setOnClickListener(v -> tgt.setSelection(idx));
            quick.addView(c, Ui.lp(-2, dp(48), 0,0,8,0,this));
        }
        // The row takes no space when no stored code resolves.
        quick.setVisibility(any ? View.VISIBLE : View.GONE);
    }

    /**
     * Lists up to three entries from History; each entry holds the heard text at index 0 and the
     * translation at index 1.
     */
    void renderHistory() {
        histBox.removeAllViews();
        List<String[]> items = History.load(sp);
        if (items.isEmpty()) return;
        histBox.addView(Ui.text(this, "Recent", 12, false, Ui.MUTED));
        for (int i = 0; i < Math.min(3, items.size()); i++) {
            final String[] h = items.get(i);
            TextView t = Ui.text(this, h[1], 14, false, Ui.INK);
            t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
            t.setGravity(Gravity.CENTER_VERTICAL); t.setMinHeight(dp(48));
            t.setPadding(dp(12), 0, dp(12), 0);
            t.setBackground(Ui.pressable(this, Ui.PAPER, 12, Ui.LINE));
            t.setClickable(true); t.setFocusable(true);
            t.setContentDescription("Reuse: " + h[1]);
            // Reusing an entry restores the card and enables the actions, but leaves lastHeard
            // unchanged, so a later retry still uses the last spoken text.
            t.setOnClickListener(v -> {
                lastResult = h[1]; heard.setText(h[0]); result.setText(h[1]);
                resultCard.setVisibility(View.VISIBLE);
                ins.setEnabled(true); cp.setEnabled(true); lis.setEnabled(true); shr.setEnabled(true);
                setState(Ui.Bubble.DONE, null, "Ready. Tap Insert to put it in your text field."); });
            histBox.addView(t, Ui.lp(-1, -2, 0,4,0,0,this));
        }
    }

    // repaint chip backgrounds and labels for the current selection
    void paintChips() {
        // The selected state is shown both by background and text color and in the content
        // description, so screen readers report it too.
        if (emojiChip != null) {
            emojiChip.setBackground(Ui.pressable(this, emoji ? Ui.ACCENT : Color.WHITE, 12,
                emoji ? Color.TRANSPARENT : Ui.LINE));
            emojiChip.setTextColor(Ui.INK);
            emojiChip.setContentDescription("Add emojis " + (emoji ? "on" : "off"));
        }
        for (int i = 0; i < chips.length; i++) {
            boolean on = i == mode;
            chips[i].setBackground(Ui.pressable(this, on ? Ui.PRIMARY : Color.WHITE, 12,
                on ? Color.TRANSPARENT : Ui.LINE));
            chips[i].setTextColor(on ? Ui.ON_PRIMARY : Ui.INK);
            chips[i].setContentDescription("Style " + Translator.MODES[i] + (on ? ", selected" : ""));
        }
    }

    // hide the overlay so a screenshot shows only the app, then bring the bubble back
    static void hideForShot(final long restoreMs) {
        // Safe to call from any thread, since the view changes are posted; it returns quietly when
        // no service instance exists.
        final OverlayService s = inst; if (s == null) return;
        s.h.post(() -> {
            s.bubble.setVisibility(View.GONE);
            s.panel.setVisibility(View.GONE);
            // Only the bubble comes back after restoreMs; the panel stays hidden until togglePanel
            // shows it.
            s.h.postDelayed(() -> s.bubble.setVisibility(View.VISIBLE), restoreMs);
        });
    }

    /**
     * Shows or hides the panel, fading it in unless reduced motion is on, and can start listening
     * automatically.
     */
    void togglePanel() {
        Fx.play(this, true);
        if (panel.getVisibility() == View.VISIBLE) { hidePanel(); return; }
        panel.setVisibility(View.VISIBLE);
        if (!Ui.reducedMotion(this)) {
            panel.setAlpha(0f); panel.animate().alpha(1f).setDuration(150).start();
        } else panel.setAlpha(1f);
        // Auto-listen defaults to on and runs only with mic permission; the 350 ms delay re-checks
        // that the panel is still open and that no listen has started meanwhile.
        if (sp.getBoolean("autolisten", true) && !listening && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)==android.content.pm.PackageManager.PERMISSION_GRANTED)
            h.postDelayed(() -> { if (panel.getVisibility() == View.VISIBLE && !listening) startListen(); }, 350);
    }
    /**
     * Stops listening before hiding, so no recording continues behind a closed panel.
     */
    void hidePanel() { stopListen(); panel.setVisibility(View.GONE); }

    /**
     * st is a Ui.Bubble state: IDLE, LISTENING, PROCESSING, DONE or ERROR; ic is compared only
     * with Ui.Ic.WIFI_OFF.
     */
    void setState(int st, Integer ic, String msg) {
        // posted to the main thread so callers on any thread can use it
        h.post(() -> {
            // The sound plays only when entering DONE or ERROR from a different state, so repeated
            // errors do not replay it.
            if (st != lastState && (st == Ui.Bubble.DONE || st == Ui.Bubble.ERROR)) Fx.sound(this, st == Ui.Bubble.DONE ? 2 : 3);
            lastState = st;
            // Cancels any pending idle reset, so an old timer cannot clear a newer state.
            h.removeCallbacks(toIdle);
            if (st == Ui.Bubble.DONE || st == Ui.Bubble.ERROR) h.postDelayed(toIdle, 2500);
            bubble.setState(st);
            boolean isErr = st == Ui.Bubble.ERROR;
            int tone = isErr ? Ui.ERR : st == Ui.Bubble.DONE ? Ui.OK : st == Ui.Bubble.LISTENING ? Ui.PRIMARY : Ui.MUTED;
            // Only WIFI_OFF swaps the wave for the static icon; other icons such as MIC, CHECK, WARN
            // or WAVE all leave the wave showing.
            boolean showIcon = ic != null && ic == Ui.Ic.WIFI_OFF;
            statusI.setVisibility(showIcon ? View.VISIBLE : View.GONE);
            statusWave.setVisibility(showIcon ? View.GONE : View.VISIBLE);
            statusI.set(Ui.Ic.WIFI_OFF, tone);
            statusWave.setState(st);
            micWave.setState(st);
            retry.setVisibility(isErr ? View.VISIBLE : View.GONE);
            if (isErr) retry.setLabel(retryTranslate && !lastHeard.isEmpty()
                ? "Try translating again" : "Try again");
            // run's fail sets retryTranslate before calling setState(ERROR), so the retry label
            // above can see it; any other state clears it.
            if (!isErr) retryTranslate = false;
            // shake the mic once on error, unless reduced motion
            if (isErr && !Ui.reducedMotion(this)) {
                mic.animate().cancel(); mic.setTranslationX(0);
                mic.animate().translationX(dp(6)).setDuration(60).withEndAction(() ->
                    mic.animate().translationX(-dp(6)).setDuration(90).withEndAction(() ->
                        mic.animate().translationX(0).setDuration(60).start()).start()).start();
            }
            // card tint: red for errors, green for done, white otherwise
            statusRow.setBackground(Ui.rect(this, isErr ? Ui.ERR_BG : st == Ui.Bubble.DONE ? Ui.OK_BG : Color.WHITE, 12, 0));
            statusT.setText(msg);
            statusT.setTextColor(isErr ? Ui.ERR : Ui.INK);
        });
    }
    /**
     * The label depends on lastResult, so it reads "Speak again" only after a translation has been
     * kept.
     */
    void micIdle() { h.post(() -> mic.setLabel(lastResult.isEmpty() ? "Tap to speak" : "Speak again")); }

    // Record with the mic, use mic amplitude as the level, stop by tapping the
    // mic again or after ~1.5s of silence, then STT that one clip.
    void startCloudListen() {
        // Records a clip for cloud transcription, driving the level meter and the auto-stop from
        // the mic amplitude.
        try {
            // The same cache file is reused for every clip, so each recording overwrites the last.
            recFile = new File(getCacheDir(), "speech.m4a");
            rec = new MediaRecorder();
            // MediaRecorder requires this order: source, output format, encoder, settings, output
            // file, then prepare and start.
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setAudioSamplingRate(16000);
            rec.setAudioEncodingBitRate(48000);
            rec.setOutputFile(recFile.getAbsolutePath());
            rec.prepare(); rec.start();
            // listening becomes true only after start succeeds, so a failed start leaves the mic
            // button in its start role.
            listening = true; recStart = System.currentTimeMillis(); quiet = 0;
            mic.setLabel("Tap to stop");
            lastResult = ""; ins.setEnabled(false); cp.setEnabled(false); lis.setEnabled(false); shr.setEnabled(false); stopTts();
            heard.setText(""); result.setText(""); resultCard.setVisibility(View.GONE);
            setState(Ui.Bubble.LISTENING, Ui.Ic.MIC, "Listening. Speak now. Tap Stop when done.");
            // silenceCheck reposts itself every 250 ms on the main handler and stops once
            // listening is false or rec is null.
            silenceCheck = new Runnable() { public void run() {
                if (!listening || rec == null) return;
                try {
                    int amp = rec.getMaxAmplitude();          // 0..32767
                    // Example: amplitude 6000 gives level 0.5, and anything at or above 12000 is
                    // shown as full.
                    float lv = Math.min(1f, amp / 12000f);    // scale amplitude to 0..1
                    bubble.setLevel(lv); micWave.setLevel(lv); statusWave.setLevel(lv);
                    long elapsed = System.currentTimeMillis() - recStart;
                    // Quiet polls are counted even before speech starts, but the silence stop
                    // below also requires heardSpeech.
                    if (amp < 1800) quiet++; else quiet = 0;
                    // 30s hard cap, or ~1.5s of silence after they have spoken
                    if (elapsed > 30000 || (elapsed > 1200 && quiet >= 6 && heardSpeech)) { finishCloud(); return; }
                    // heardSpeech is updated after the stop check, so a loud poll takes effect
                    // from the next poll on.
                    if (amp > 3000) heardSpeech = true;
                } catch (Throwable ignore) {}
                h.postDelayed(this, 250);
            } };
            // Reset before the first poll, so speech from an earlier clip does not count.
            heardSpeech = false;
            h.postDelayed(silenceCheck, 250);
        } catch (Throwable e) {
            Log.e("cloudstt", "start", e);
            try { if (rec != null) rec.release(); } catch (Throwable ig) {}
            // On failure the half-built recorder is released and cleared so stopListen will not
            // try to finish it.
            rec = null; setState(Ui.Bubble.ERROR, null, "Could not start the microphone. " + e.getMessage());
        }
    }

    /**
     * Stops the recording and transcribes it on a worker thread, falling back to the phone
     * recognizer on any exception.
     */
    void finishCloud() {
        listening = false; micIdle();
        try { rec.stop(); } catch (Throwable e) { Log.e("cloudstt", "stop", e); }
        try { rec.release(); } catch (Throwable ignored) {}
        rec = null;
        setState(Ui.Bubble.PROCESSING, Ui.Ic.WAVE, "Working on it");
        final File f = recFile;
        // Auto-detect gives a null code so transcription detects the language; otherwise the
        // source position is shifted down by one for Langs.
        final String code = src.getSelectedItemPosition() == 0 ? null : Langs.code(src.getSelectedItemPosition() - 1);
        new Thread(() -> {
            try {
                String text = Cloud.transcribe(f, code);
                // An empty transcript is reported as a miss, with no fallback.
                if (text.isEmpty()) { setState(Ui.Bubble.ERROR, null, "Didn't catch that. Tap and try again."); return; }
                // srcCode is set only on success, so handle can skip language detection for an
                // explicitly chosen source.
                srcCode = code;
                handle(text);
            } catch (Throwable e) {
                // cloud transcription failed: fall back to on-device speech recognition
                Log.e("cloudstt", "failed, trying phone speech", e);
                // startPhoneListen touches views, so it is posted back to the main thread.
                h.post(() -> startPhoneListen());
            }
        }).start();
    }

    /**
     * The cloud path needs mic permission, Cloud.sttEnabled() and Ui.online all true; otherwise
     * the phone recognizer is used, and it reports the missing permission itself.
     */
    void startListen() {
        boolean hasMic = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (hasMic && Cloud.sttEnabled() && Ui.online(this)) { startCloudListen(); return; }
        startPhoneListen();
    }

    /**
     * Listens with the platform SpeechRecognizer, showing partial text while the user speaks.
     */
    void startPhoneListen() {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            setState(Ui.Bubble.ERROR, null, "Microphone is off. Open BoloFlow and allow it.");
            // Opens the app so the user can grant the permission there.
            Log.e("speech", "no RECORD_AUDIO", null); openApp(); return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            setState(Ui.Bubble.ERROR, null, "No speech service found. Install or enable the Google app.");
            Log.e("speech", "recognition unavailable", null); return;
        }
        int s = src.getSelectedItemPosition();
        srcCode = s == 0 ? null : Langs.code(s - 1);
        // Any earlier recognizer is destroyed first, so only one stays bound to the speech
        // service.
        if (sr != null) sr.destroy();
        sr = SpeechRecognizer.createSpeechRecognizer(this);
        sr.setRecognitionListener(new RecognitionListener() {
            public void onReadyForSpeech(Bundle p) { setState(Ui.Bubble.LISTENING, Ui.Ic.MIC, "Listening. Speak now."); }
            public void onBeginningOfSpeech() { setState(Ui.Bubble.LISTENING, Ui.Ic.MIC, "Hearing you"); }
            public void onRmsChanged(float rmsdB) {
                // Maps the RMS value onto 0..1: -2 dB or lower gives 0, 4 dB gives 0.5, and 10 dB
                // or higher gives 1.
                float lv = Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f));
                h.post(() -> { bubble.setLevel(lv); micWave.setLevel(lv); statusWave.setLevel(lv); });
            }
            public void onBufferReceived(byte[] b) {}
            public void onEndOfSpeech() { setState(Ui.Bubble.PROCESSING, Ui.Ic.WAVE, "Working on it"); }
            public void onEvent(int eventType, Bundle params) {}
            public void onError(int err) {
                listening = false; micIdle();
                String reason = errName(err);
                Log.e("speech", "error "+err+" "+reason, null);
                // ERROR_NETWORK and ERROR_NETWORK_TIMEOUT get icon WIFI_OFF instead of the wave.
                setState(Ui.Bubble.ERROR, err == SpeechRecognizer.ERROR_NETWORK || err == SpeechRecognizer.ERROR_NETWORK_TIMEOUT ? Ui.Ic.WIFI_OFF : null, reason);
            }
            public void onResults(Bundle b) {
                listening = false; micIdle();
                // Only the top hypothesis is translated.
                ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (m == null || m.isEmpty()) { setState(Ui.Bubble.ERROR, null, "Didn't catch that. Tap and try again."); return; }
                handle(m.get(0));
            }
            public void onPartialResults(Bundle b) {
                ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Partial text fills the heard line while recording; handle overwrites it with the
                // final text.
                if (m != null && !m.isEmpty()) h.post(() -> { resultCard.setVisibility(View.VISIBLE); heard.setText(m.get(0)); });
            }
        });
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // With Auto-detect no language extra is sent, so the recognizer uses its default language.
        if (srcCode != null) i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Langs.speechTag(srcCode));
        try {
            // listening is set only after startListening returns without throwing; the later
            // onReadyForSpeech call moves the status from PROCESSING to LISTENING.
            sr.startListening(i); listening = true; mic.setLabel("Tap to stop");
            lastResult = ""; ins.setEnabled(false); cp.setEnabled(false); lis.setEnabled(false); shr.setEnabled(false); stopTts(); heard.setText(""); result.setText(""); resultCard.setVisibility(View.GONE);
            setState(Ui.Bubble.PROCESSING, Ui.Ic.WAVE, "Starting microphone");
        } catch (Throwable e) { Log.e("speech","start",e); setState(Ui.Bubble.ERROR, null,"Could not start the microphone. "+e.getMessage()); }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service.
     */
    void openApp() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { startActivity(i); } catch (Throwable ig) {}
    }

    /**
     * A live cloud recording is finished and transcribed, not discarded; the phone recognizer is
     * asked to stop, which still lets it deliver results.
     */
    void stopListen() {
        if (rec != null && listening) { finishCloud(); return; }
        if (sr != null) try { sr.stopListening(); } catch (Throwable ignored) {}
        listening = false; if (mic != null) micIdle();
    }

    /**
     * Maps recognizer error codes to user messages; unknown codes keep their number in the text.
     */
    String errName(int err) {
        switch (err) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: case SpeechRecognizer.ERROR_NETWORK: return "No internet. This language needs it for speech.";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "Your phone's speech service doesn't support this language.";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "No speech heard. Tap and try again.";
            case SpeechRecognizer.ERROR_NO_MATCH: return "Didn't catch that. Tap and try again.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "Microphone is busy. Wait a second and retry.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Microphone is off. Open BoloFlow and allow it.";
            default: return "Speech error "+err+". Copy diagnostics in the app if it repeats.";
        }
    }

    /**
     * May run on the transcription worker thread or on the main thread, so view updates are posted
     * or routed through setState.
     */
    void handle(String text) {
        lastHeard = text; retryTranslate = false;
        h.post(() -> { resultCard.setVisibility(View.VISIBLE); heard.setText(text); });
        int t = tgt.getSelectedItemPosition(); String to = Langs.code(t);
        // remember the last 3 distinct target languages (most recent first)
        String prev = sp.getString("recent_tgt", "");
        // Records the target before translating, so it shows as a quick chip even if translation
        // fails.
        sp.edit().putString("recent_tgt", pushRecent(prev, to)).apply();
        h.post(this::renderQuick);
        // Example: style "Casual" with emojis on gives "Casual+Emoji".
        String md = Translator.MODES[mode] + (emoji ? "+Emoji" : "");
        // The offline message applies only when Ui.online is false and Cloud.enabled() is true.
        setState(Ui.Bubble.PROCESSING, Ui.Ic.WAVE, !Ui.online(this) && Cloud.enabled()
            ? "Offline. Translating on this phone." : "Translating");
        // A known source language skips detection; a detection result of "und" (undetermined) or a
        // detection failure falls back to "hi".
        if (srcCode != null) run(text, srcCode, to, md);
        else Translator.detect(text, new Translator.CB() {
            public void ok(String s) { run(text, "und".equals(s) ? "hi" : s, to, md); }
            public void fail(String e) { run(text, "hi", to, md); }
        });
    }

    /**
     * Translates and, on success, publishes the result, stores history and enables the actions; on
     * failure it arms the translate-only retry.
     */
    void run(String text, String from, String to, String md) {
        Translator.translate(text, from, to, md, new Translator.CB() {
            public void ok(String s) {
                lastResult = s; sp.edit().putBoolean("used", true).apply();
                // History stores the heard text as shown in the card, set earlier by handle's
                // posted update.
                History.add(sp, heard.getText().toString(), s);
                h.post(() -> { result.setText(s); ins.setEnabled(true); cp.setEnabled(true); lis.setEnabled(true); shr.setEnabled(true); renderHistory(); });
                setState(Ui.Bubble.DONE, null, "Ready. Tap Insert to put it in your text field.");
            }
            public void fail(String e) {
                Log.e("translate", e, null);
                retryTranslate = true;
                // A failure message containing "download" gets the one-time download hint and icon
                // 8; any other message is shown after "Translation failed."
                boolean download = e != null && e.contains("download");
                setState(Ui.Bubble.ERROR, download ? Ui.Ic.WIFI_OFF : null,
                    download ? "First use of this language pair needs internet (about 30 MB, one time)."
                             : "Translation failed. " + e);
            }
        });
    }

    /**
     * confirmLong is armed by the first Insert tap on long text and cleared after 6 s or by the
     * next Insert.
     */
    boolean confirmLong;
    void doInsert() {
        if (lastResult.isEmpty()) return;
        // long text needs a second tap within 6s before it is inserted
        if (lastResult.length() > 400 && !confirmLong) {
            confirmLong = true;
            setState(Ui.Bubble.DONE, null, "Long text (" + lastResult.length() + " characters). Tap Insert again to confirm.");
            h.postDelayed(() -> confirmLong = false, 6000);
            return;
        }
        confirmLong = false;
        // InsertService.insert returns null on success and an error message otherwise.
        String err = InsertService.insert(lastResult);
        // The panel hides 900 ms after a successful insert, leaving time for the status to be
        // seen.
        if (err == null) { setState(Ui.Bubble.DONE, null, "Inserted. You send it."); h.postDelayed(this::hidePanel, 900); }
        else { Log.e("insert", err, null);
            // Errors starting with "Accessibility" get a hint pointing to the app and to Copy;
            // other errors are shown as returned.
            setState(Ui.Bubble.ERROR, null, err.startsWith("Accessibility") ? "Text insert is off. Open BoloFlow and turn it on, or tap Copy." : err); }
    }

    /**
     * Pending handler work is removed first, then the speech engine is shut down, a running
     * recording is released, the static handle is cleared and the recognizer and both windows are
     * released.
     */
    @Override public void onDestroy() {
        // drop queued handlers so no callback fires into a dead window
        h.removeCallbacksAndMessages(null);
        try { if (tts != null) tts.shutdown(); } catch (Throwable ignore) {}
        try { if (rec != null) { rec.release(); rec = null; } } catch (Throwable ignore) {}
        running = false; inst = null;
        try { if (sr != null) sr.destroy(); if (bubble != null) wm.removeView(bubble);
              if (panel != null) wm.removeView(panel); } catch (Throwable ignore) {}
        super.onDestroy();
    }
}
