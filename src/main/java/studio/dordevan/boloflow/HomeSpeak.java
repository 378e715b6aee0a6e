/*
 * Builds a card that captures speech, translates the recognized text and offers Copy, Insert,
 * Listen and Share actions on the result. start picks a path. When Cloud.sttEnabled() holds and
 * the device is online, startCloud records to a cache file and stop sends it to Cloud.transcribe
 * on a worker thread. Otherwise startPhone uses the platform SpeechRecognizer and its callbacks.
 * Both paths end in handle, then run, then reveal. The `listening` flag gates swap, clear, load
 * and listen while capture is active. The result and the heard text live in `last` and `lastHeard`
 * and are mirrored to SharedPreferences, so the constructor can restore them. The host calls
 * cancel to abort capture and release to tear everything down.
 */
package studio.dordevan.boloflow;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

// Speaks into the phone and drops the translation where the user can copy or insert it.
public class HomeSpeak {
    /**
     * Request code that start passes when it asks for RECORD_AUDIO.
     */
    public static final int REQ_MIC = 71;
    final Activity activity;
    final SharedPreferences preferences;
    final LinearLayout card;
    final Spinner srcSpinner;
    final Spinner tgtSpinner;
    final Ui.Btn clearBtn;
    final Ui.Btn micBtn;
    final TextView status;
    final Ui.Btn retryBtn;
    /**
     * Becomes true only when a translation fails; handle and clear reset it. While it is true and
     * lastHeard is non-empty, the retry button re-translates instead of recording again.
     */
    boolean retryTranslate;
    final TextView heard;
    final TextView result;
    final Ui.Btn copyBtn;
    final Ui.Btn insertBtn;
    final Ui.Btn listenBtn;
    final Ui.Btn shareBtn;
    /**
     * Bound to the main looper, so work posted from recognizer, text-to-speech, translation and
     * worker-thread callbacks touches views on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    TextToSpeech tts;
    /**
     * Set once the engine's init callback reports SUCCESS; until then listen builds the engine and
     * defers speaking to that callback.
     */
    boolean ttsReady;
    /**
     * True while an utterance plays; listen uses it to turn the button into a Stop toggle.
     */
    boolean ttsSpeaking;
    /**
     * Current translation; an empty value disables copy, insert, share and listen through their
     * isEmpty guards.
     */
    String last = "";
    String lastHeard = "";
    /**
     * Posted 1500 ms after a copy. The click handler removes any pending copy first, so rapid taps
     * restart the timer instead of stacking resets.
     */
    final Runnable resetCopy = new Runnable() {
        @Override
        public void run() {
            copyBtn.setLabel("Copy");
        }
    };
    int dp(int value) { return Ui.dp(activity, value); }

    ValueAnimator typing;
    void reveal(final String full) {
        // Picks the font size by length: 50 chars gives 19, 100 gives 17, 250 gives 15.
        result.setTextSize(full.length() > 220 ? 15 : (full.length() > 90 ? 17 : 19));
        // Cancelling the previous animation fires its cancel listener, which writes the old text
        // before the new animation takes over.
        if (typing != null) typing.cancel();
        result.setContentDescription(full);
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Empty or one-character text and reduced-motion settings skip the typing effect entirely.
        if (Ui.reducedMotion(activity) || full.length() < 2) {
            result.setText(full);
            return;
        }
        final int length = full.length();
        typing = ValueAnimator.ofInt(0, length);
        // Allows 16 ms per char, clamped to 380..1400 ms: 10 chars take 380 ms, 50 take 800 ms,
        // 200 take 1400 ms.
        typing.setDuration(Math.max(380, Math.min(1400, (long) length * 16)));
        typing.setInterpolator(new PathInterpolator(0.2f, 0.0f, 0.0f, 1.0f));
        typing.addUpdateListener(animation -> {
            int shown = (Integer) animation.getAnimatedValue();
            // The animated value counts UTF-16 units. Converting through code points and back
            // yields an offset that never splits a surrogate pair, so emoji appear whole.
            int codePoints = full.codePointCount(0, length);
            int shownPoints = full.codePointCount(0, Math.min(length, shown));
            int offset = full.offsetByCodePoints(0, Math.min(codePoints, shownPoints));
            String prefix = full.substring(0, offset);
            final SpannableStringBuilder spannable = new SpannableStringBuilder(prefix);
            // The newest up to six characters get a fading alpha, so the typing edge looks like it
            // is appearing.
            int bright = Math.min(spannable.length(), 6);
            for (int i = 0; i < bright; i++) {
                int position = spannable.length() - 1 - i;
                // Alpha by distance from the end: i=0 gives 219, i=1 gives 183, down to i=5, where
                // 39 is clamped to 40.
                int level = Math.max(40, 255 - (i + 1) * 36);
                // The alpha goes in the top byte over the fixed RGB 0x14121F, giving one ARGB
                // colour per span.
                spannable.setSpan(new ForegroundColorSpan((level << 24) | 0x14121F), position, position + 1, 0);
            }
            result.setText(spannable);
        });
        typing.addListener(new AnimatorListenerAdapter() {
            // Both end and cancel write the plain string, so no colour spans are left behind.
            @Override public void onAnimationEnd(Animator animation) { result.setText(full); }
            @Override public void onAnimationCancel(Animator animation) { result.setText(full); }
        });
        typing.start();
    }

    Spinner spin(String[] items, int selected, String accessibilityLabel) {
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(15);
                    ((TextView) view).setSingleLine(true);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Clamps the stored index into range: 12 with 5 items becomes 4, and a negative value
        // becomes 0.
        spinner.setSelection(Math.max(0, Math.min(items.length - 1, selected)));
        spinner.setContentDescription(accessibilityLabel);
        spinner.setBackground(Ui.rect(activity, Ui.PAPER, 12, Ui.LINE));
        return spinner;
    }
    /**
     * Recorder and target file exist only during cloud capture; stop and cancel null out rec.
     */
    MediaRecorder rec;
    File recFile;
    /**
     * Start time of the cloud recording; the silence poll measures elapsed time from it.
     */
    long recStart;
    /**
     * Count of consecutive 250 ms polls below the quiet threshold; any louder poll resets it to 0.
     */
    int quiet;
    /**
     * Becomes true once a poll exceeds 3000; the silence stop applies only after that.
     */
    boolean heardSpeech;
    Runnable silence;
    ObjectAnimator pulse;
    SpeechRecognizer sr;
    /**
     * Source language handed to translation; null means handle runs detection first.
     */
    String srcCode;
    boolean listening;
    /**
     * Armed by a first Insert tap on long text; it expires after 6 seconds.
     */
    boolean confirmLong;
    public HomeSpeak(Activity a) {
        activity = a;
        // A private preferences file. It holds the spinner positions, style, emoji flag,
        // speech settings and the last result.
        preferences = activity.getSharedPreferences("bf", Context.MODE_PRIVATE);
        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(Ui.rect(activity, Ui.SURFACE, 24, Ui.LINE));
        // Header with Swap at the right
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(activity, "Speak here", 20, true, Ui.INK);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(header);
        TextView sub = Ui.text(activity, "Tap, talk, then Copy or Insert. The floating button does the same over other apps.", 14, false, Ui.MUTED);
        card.addView(sub, Ui.lp(-1, -2, 0, 4, 0, 0, activity));
        // Language pickers
        String[] srcItems = new String[Langs.SOURCE_COUNT + 1];
        // Position 0 is Auto, so spinner position p maps to Langs index p-1, which is why
        // startPhone and stop subtract one. A language whose code is empty gets a blank label.
        srcItems[0] = "Auto";
        for (int i = 0; i < Langs.SOURCE_COUNT; i++) srcItems[i + 1] = Langs.code(i).equals("") ? "" : Langs.names()[i];
        srcSpinner = spin(srcItems, preferences.getInt("src", 0), "Language you speak");
        // The target list covers all Langs names. Positions at or past SOURCE_COUNT are
        // output-only, as the swap check enforces.
        tgtSpinner = spin(Langs.names(), preferences.getInt("tgt", Langs.indexOf("en", 1)), "Translate into");
        AdapterView.OnItemSelectedListener remember = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // A language change stops playback before both positions are saved together.
                if (ttsSpeaking) stopTts();
                preferences.edit().putInt("src", srcSpinner.getSelectedItemPosition())
                        .putInt("tgt", tgtSpinner.getSelectedItemPosition()).apply();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        };
        srcSpinner.setOnItemSelectedListener(remember);
        tgtSpinner.setOnItemSelectedListener(remember);
        LinearLayout langs = new LinearLayout(activity);
        langs.setGravity(Gravity.CENTER_VERTICAL);
        final Ui.Btn emojiButton = new Ui.Btn(activity, preferences.getBoolean("emoji", false) ? "Emojis: On" : "Emojis: Off", -1, preferences.getBoolean("emoji", false));
        emojiButton.setContentDescription("Emojis");
        emojiButton.setOnClickListener(v -> {
            // Reads the flag back from preferences on each click, so the stored value stays the
            // only state for the toggle.
            boolean on = !preferences.getBoolean("emoji", false);
            preferences.edit().putBoolean("emoji", on).apply();
            emojiButton.setLabel(on ? "Emojis: On" : "Emojis: Off");
            emojiButton.setContentDescription("Emojis");
            emojiButton.primary = on;
            emojiButton.style();
            // Turning emojis on while Cloud.enabled() is false shows the notice as an error, which
            // also reveals the retry button.
            say(on && !Cloud.enabled() ? "Emojis need a Groq key. Add one on the home screen."
                    : on ? "Emojis will be added to the translation." : "Emojis off.", on && !Cloud.enabled());
        });
        final Ui.Btn swapButton = new Ui.Btn(activity, "Swap", -1, false);
        swapButton.setContentDescription("Swap languages");
        swapButton.setOnClickListener(v -> {
            // Swapping is ignored during capture, and output-only targets are refused because they
            // have no source slot.
            if (listening) return;
            if (tgtSpinner.getSelectedItemPosition() >= Langs.SOURCE_COUNT) { say("Hinglish is output only, so it can't be swapped.", false); return; }
            int[] swapped = OverlayService.swapped(srcSpinner.getSelectedItemPosition(), tgtSpinner.getSelectedItemPosition());
            srcSpinner.setSelection(swapped[0]); tgtSpinner.setSelection(swapped[1]);
            say("Languages swapped.", false); swapButton.setContentDescription("Swap languages");
        });
        Spinner styleSpinner = spin(Translator.MODES, preferences.getInt("mode", 0), "Style");
        styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                preferences.edit().putInt("mode", pos).apply();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        langs.addView(srcSpinner, new LinearLayout.LayoutParams(0, dp(48), 1));
        langs.addView(new View(activity), new LinearLayout.LayoutParams(dp(8), 1));
        // The swap button sits in the header row next to the title, not between the pickers.
        header.addView(swapButton, new LinearLayout.LayoutParams(-2, dp(48)));
        langs.addView(tgtSpinner, new LinearLayout.LayoutParams(0, dp(48), 1));
        card.addView(langs, Ui.lp(-1, -2, 0, 12, 0, 0, activity));
        // Style plus the emoji toggle.
        LinearLayout styleRow = new LinearLayout(activity);
        styleRow.addView(styleSpinner, new LinearLayout.LayoutParams(0, dp(48), 1));
        styleRow.addView(new View(activity), new LinearLayout.LayoutParams(dp(8), 1));
        styleRow.addView(emojiButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        card.addView(styleRow, Ui.lp(-1, -2, 0, 8, 0, 0, activity));
        // The big mic button
        micBtn = new Ui.Btn(activity, "Tap to speak", Ui.Ic.MIC, true);
        // Toggles capture; stop and start decide between the cloud and phone paths themselves.
        micBtn.setOnClickListener(v -> { tick(v, false); if (listening) stop(); else start(); });
        card.addView(micBtn, Ui.lp(-1, dp(52), 0, 12, 0, 0, activity));
        status = Ui.text(activity, "", 14, false, Ui.MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        card.addView(status, Ui.lp(-1, -2, 0, 8, 0, 0, activity));
        retryBtn = new Ui.Btn(activity, "Try again", Ui.Ic.MIC, false);
        retryBtn.setVisibility(View.GONE);
        // Re-translates the last heard text after a translation failure, and otherwise starts a
        // fresh capture.
        retryBtn.setOnClickListener(v -> { if (retryTranslate && !lastHeard.isEmpty()) handle(lastHeard); else start(); });
        card.addView(retryBtn, Ui.lp(-1, dp(48), 0, 8, 0, 0, activity));
        heard = Ui.text(activity, "", 14, false, Ui.MUTED);
        card.addView(heard, Ui.lp(-1, -2, 0, 8, 0, 0, activity));
        result = Ui.text(activity, "", 18, false, Ui.INK);
        result.setTextIsSelectable(true);
        card.addView(result, Ui.lp(-1, -2, 0, 8, 0, 0, activity));
        // Copy and Insert
        LinearLayout row = new LinearLayout(activity);
        copyBtn = new Ui.Btn(activity, "Copy", Ui.Ic.COPY, false);
        insertBtn = new Ui.Btn(activity, "Insert", Ui.Ic.INSERT, true);
        row.addView(copyBtn, new LinearLayout.LayoutParams(0, dp(48), 1));
        row.addView(new View(activity), new LinearLayout.LayoutParams(dp(8), 1));
        row.addView(insertBtn, new LinearLayout.LayoutParams(0, dp(48), 1));
        card.addView(row, Ui.lp(-1, -2, 0, 12, 0, 0, activity));
        copyBtn.setEnabled(false);
        insertBtn.setEnabled(false);
        // Text to speech, share, and clear
        listenBtn = new Ui.Btn(activity, "Listen", -1, false);
        listenBtn.setEnabled(false);
        listenBtn.setContentDescription("Listen to the translation");
        listenBtn.setOnClickListener(v -> { tick(v, false); listen(); });
        shareBtn = new Ui.Btn(activity, "Share", -1, false);
        shareBtn.setEnabled(false);
        shareBtn.setContentDescription("Share the translation");
        shareBtn.setOnClickListener(v -> { tick(v, false); share(); });
        LinearLayout more = new LinearLayout(activity);
        more.addView(listenBtn, new LinearLayout.LayoutParams(0, dp(48), 1));
        more.addView(new View(activity), new LinearLayout.LayoutParams(dp(8), 1));
        more.addView(shareBtn, new LinearLayout.LayoutParams(0, dp(48), 1));
        card.addView(more, Ui.lp(-1, -2, 0, 8, 0, 0, activity));
        clearBtn = new Ui.Btn(activity, "Clear", Ui.Ic.CLOSE, false);
        clearBtn.setVisibility(View.GONE);
        // Ignored during capture, since clear would disable controls that the running capture
        // later re-enables.
        clearBtn.setOnClickListener(v -> { if (listening) return; clear(); status.setText(""); micBtn.setLabel("Tap to speak"); });
        card.addView(clearBtn, Ui.lp(-1, dp(48), 0, 8, 0, 0, activity));
        copyBtn.setOnClickListener(v -> {
            if (last.isEmpty()) return;
            copy(last); tick(v, true); say("Copied.", false);
            copyBtn.setLabel("Copied");
            handler.removeCallbacks(resetCopy);
            handler.postDelayed(resetCopy, 1500);
        });
        insertBtn.setOnClickListener(v -> insert());
        // Restore the last translation
        String lastResult = preferences.getString("home_last", ""), lastSpoken = preferences.getString("home_heard", "");
        if (!lastResult.isEmpty()) {
            last = lastResult; lastHeard = lastSpoken;
            heard.setText(lastSpoken); result.setText(lastResult);
            copyBtn.setEnabled(true); listenBtn.setEnabled(true); shareBtn.setEnabled(true); insertBtn.setEnabled(true);
            clearBtn.setVisibility(View.VISIBLE); micBtn.setLabel("Speak again");
        }
    }
    public View view() { return card; }

    // An earlier translation opens here ready to drop
    public void load(String spokenText, String translated, String pairLabel) {
        // Parses labels of the form "A to B". The separator must have something before it, and the
        // text after the 4-char " to " is the target name. A source index is applied only when it
        // is below SOURCE_COUNT, one past it in the picker because Auto comes first; unknown
        // names, with negative indexes, leave the spinners untouched.
        if (listening) return;
        int separator = pairLabel == null ? -1 : pairLabel.indexOf(" to ");
        if (separator > 0) {
            int spokenIndex = Langs.indexOfName(pairLabel.substring(0, separator));
            int translatedIndex = Langs.indexOfName(pairLabel.substring(separator + 4));
            if (spokenIndex >= 0 && spokenIndex < Langs.SOURCE_COUNT) srcSpinner.setSelection(spokenIndex + 1);
            if (translatedIndex >= 0) tgtSpinner.setSelection(translatedIndex);
        }
        load(spokenText, translated);
    }
    public void load(String spokenText, String translated) {
        // Ignored during capture. Otherwise it persists the pair, enables every result action, and
        // animates the text in through reveal.
        if (listening) return;
        last = translated; lastHeard = spokenText;
        preferences.edit().putString("home_last", translated).putString("home_heard", spokenText).apply();
        heard.setText(spokenText); clearBtn.setVisibility(View.VISIBLE); insertBtn.setEnabled(true); copyBtn.setEnabled(true);
        listenBtn.setEnabled(true); shareBtn.setEnabled(true); micBtn.setLabel("Speak again");
        say("Loaded from recent.", false); reveal(translated);
    }
    void tick(View v, boolean done) { handler.post(() -> {
        // Uses the CONFIRM pattern only for completed actions on API 30 and up, and the plain key
        // tick otherwise. Failures are swallowed because haptics are optional.
        try { v.performHapticFeedback(done && Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY); }
        catch (Throwable ignored) {}
    }); }
    void say(String text, boolean error) { handler.post(() -> {
        // Fades the status in only when the text changes, so repeated identical messages don't
        // flicker.
        boolean changed = !text.contentEquals(status.getText());
        if (changed) {
            status.setAlpha(0.35f);
            status.setTranslationY(Ui.dp(activity, 3));
            status.animate().alpha(1f).translationY(0).setDuration(Ui.reducedMotion(activity) ? 0 : 180)
                    .setInterpolator(Fx.EASE).start();
        }
        status.setText(text);
        status.setTextColor(error ? Ui.ERR : Ui.MUTED);
        // The retry button is visible only for error messages. Its label says translating when the
        // retry will reuse lastHeard.
        retryBtn.setVisibility(error ? View.VISIBLE : View.GONE);
        if (error) retryBtn.setLabel(retryTranslate && !lastHeard.isEmpty() ? "Try translating again" : "Try again");
    }); }
    void copy(String text) {
        // Clipboard failures are swallowed; callers still report success.
        try { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("BoloFlow", text)); }
        catch (Throwable ignored) {}
    }
    void pulse(final boolean on) {
        handler.post(() -> {
            try {
                // Keeps the screen on during capture, and clears that flag when the pulse stops.
                if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable ignored) {}
            // Any running pulse is cancelled and alpha reset first, so pulse(false) always leaves
            // the mic button fully opaque.
            if (pulse != null) { pulse.cancel(); pulse = null; }
            micBtn.setAlpha(1f);
            if (on && !Ui.reducedMotion(activity)) {
                // Fades between 1 and 0.72 over 900 ms, reversing forever until the next pulse
                // call cancels it.
                pulse = ObjectAnimator.ofFloat(micBtn, View.ALPHA, 1f, 0.72f);
                pulse.setDuration(900);
                pulse.setRepeatMode(ValueAnimator.REVERSE);
                pulse.setRepeatCount(ValueAnimator.INFINITE);
                pulse.setInterpolator(new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f));
                pulse.start();
            }
        });
    }

    public static float speedRate(int percent) {
        // Maps a clamped 0..100 percentage to a speech rate of 0.5..1.5: 0 gives 0.5, 50 gives
        // 1.0, 100 gives 1.5.
        return 0.5f + Math.max(0, Math.min(100, percent)) / 100f;
    }

    public static String speedLabel(int percent) {
        // 50 gives "Normal", 20 gives rate 0.7 and "Slower (70%)", and 80 gives "Faster (130%)".
        int value = Math.round(speedRate(percent) * 100);
        return value == 100 ? "Normal" : (value < 100 ? "Slower (" : "Faster (") + value + "%)";
    }

    void share() {
        // Sends the translation through a plain-text chooser; a failure to launch becomes an error
        // status.
        if (last.isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, last);
            activity.startActivity(Intent.createChooser(intent, "Share translation"));
        } catch (Throwable e) {
            say("Could not open the share sheet.", true);
        }
    }

    void listen() {
        if (last.isEmpty() || listening) return;
        // A tap while speaking stops playback and returns, which makes the Listen button a toggle.
        if (ttsSpeaking && tts != null) { tts.stop(); ttsSpeaking = false; listenBtn.setLabel("Listen"); return; }
        final String text = last;
        String code = Langs.code(Math.max(0, tgtSpinner.getSelectedItemPosition()));
        final Locale locale;
        // The hinglish target has no locale of its own, so it is voiced with the en-IN locale;
        // other codes become a language-only Locale.
        if (code.equals("hinglish")) locale = new Locale("en", "IN");
        else locale = new Locale(code);
        Runnable speak = () -> {
            // The rate is read on every play from tts_pct, which defaults to 50 and therefore to
            // rate 1.0.
            tts.setSpeechRate(speedRate(preferences.getInt("tts_pct", 50)));
            int result = tts.setLanguage(locale);
            // Checking the voice before speaking gives a clear error instead of silence when the
            // locale has no voice data.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                say("No voice for this language on your phone. Install it in Android text-to-speech settings.", true);
                return;
            }
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                // Progress callbacks arrive off the UI thread, so the label reset is posted.
                @Override public void onDone(String id) { handler.post(() -> { ttsSpeaking = false; listenBtn.setLabel("Listen"); }); }
                @Override public void onError(String id) { handler.post(() -> { ttsSpeaking = false; listenBtn.setLabel("Listen"); }); }
            });
            ttsSpeaking = true; listenBtn.setLabel("Stop");
            // QUEUE_FLUSH drops anything still queued. A non-SUCCESS return rolls back the Stop
            // label at once.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "bf") != TextToSpeech.SUCCESS) {
                ttsSpeaking = false; listenBtn.setLabel("Listen");
                say("Could not play the voice.", true);
            }
        };
        // A ready engine speaks immediately. Otherwise the engine is built on the application
        // context, and speak runs from its init callback once status is SUCCESS.
        if (tts != null && ttsReady) { speak.run(); return; }
        try {
            if (tts != null) tts.shutdown();
            tts = new TextToSpeech(activity.getApplicationContext(), status -> handler.post(() -> {
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                    speak.run();
                } else {
                    say("Text to speech is not available on this phone.", true);
                }
            }));
        } catch (Throwable e) {
            say("Text to speech is not available on this phone.", true);
        }
    }

    void stopTts() {
        // Resets the flag and label even when stop throws or no engine exists yet.
        try {
            if (tts != null) tts.stop();
        } catch (Throwable ignored) {}
        ttsSpeaking = false;
        if (listenBtn != null) listenBtn.setLabel("Listen");
    }

    /**
     * Stops the pulse. The label reflects whether a result is present, because phone-path idle
     * runs before handle sets `last`.
     */
    void idle() { pulse(false); handler.post(() -> micBtn.setLabel(last.isEmpty() ? "Tap to speak" : "Speak again")); }

    void clear() {
        // Removes the persisted pair, so a later construction restores nothing. lastHeard is kept,
        // but retryTranslate is reset, so retry records again.
        stopTts();
        if (typing != null) typing.cancel();
        preferences.edit().remove("home_last").remove("home_heard").apply();
        clearBtn.setVisibility(View.GONE);
        last = "";
        insertBtn.setEnabled(false); copyBtn.setEnabled(false); listenBtn.setEnabled(false); shareBtn.setEnabled(false);
        heard.setText(""); result.setText(""); retryTranslate = false;
    }

    public void start() {
        stopTts();
        // Without the permission it only requests it and returns; the user must tap again after
        // granting.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            say("Allow the microphone, then tap again.", true);
            return;
        }
        if (Cloud.sttEnabled() && Ui.online(activity)) startCloud(); else startPhone();
    }

    void startCloud() {
        try {
            recFile = new File(activity.getCacheDir(), "home-speech.m4a");
            // Calls the setters before prepare and start, in the order MediaRecorder requires; any
            // exception lands in the catch below.
            rec = new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setAudioSamplingRate(16000);
            rec.setAudioEncodingBitRate(48000);
            rec.setOutputFile(recFile.getAbsolutePath());
            rec.prepare();
            rec.start();
            listening = true;
            recStart = System.currentTimeMillis();
            quiet = 0;
            heardSpeech = false;
            // clear runs only after the recorder has started, so a start failure keeps the
            // previous result on screen.
            clear();
            pulse(true);
            micBtn.setLabel("Tap to stop");
            say("Listening. Speak now. It stops when you pause.", false);
            // Stops after a pause once speech was heard, or after 30 seconds.
            silence = new Runnable() {
                @Override
                public void run() {
                    // Exits without rescheduling once capture ends, which ends the polling loop.
                    if (!listening || rec == null) return;
                    try {
                        // Returns the peak amplitude since the previous call, so each value covers
                        // one 250 ms window.
                        int amplitude = rec.getMaxAmplitude();
                        long elapsed = System.currentTimeMillis() - recStart;
                        if (amplitude < 1800) quiet += 1;
                        else quiet = 0;
                        if (amplitude > 3000) heardSpeech = true;
                        // Six quiet polls are about 1.5 s under 1800. For example, if speech above
                        // 3000 ends at 4.0 s, the sixth quiet poll near 5.5 s calls stop. The 1200
                        // ms minimum ignores an early dip, and 30 s caps any recording.
                        if (elapsed > 30000 || (elapsed > 1200 && quiet >= 6 && heardSpeech)) {
                            stop();
                            return;
                        }
                    } catch (Throwable ignored) {}
                    // Reschedules even after a swallowed exception, so a failed read only skips
                    // one poll.
                    handler.postDelayed(this, 250);
                }
            };
            handler.postDelayed(silence, 250);
        } catch (Throwable e) {
            Log.e("homespeak", "start", e);
            // Releases the half-built recorder and clears the state, so the next start begins
            // fresh.
            try { if (rec != null) rec.release(); } catch (Throwable ignored) {}
            rec = null;
            listening = false;
            say("Could not start the microphone. " + e.getMessage(), true);
        }
    }

    void startPhone() {
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            say("No speech service found. Install or enable the Google app.", true);
            return;
        }
        int selected = srcSpinner.getSelectedItemPosition();
        // Auto leaves srcCode null. No language extra is sent then, and handle detects the
        // language.
        srcCode = selected == 0 ? null : Langs.code(selected - 1);
        // Destroys any previous recognizer so only one listener delivers results.
        if (sr != null) sr.destroy();
        sr = SpeechRecognizer.createSpeechRecognizer(activity);
        sr.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) { say("Listening. Speak now.", false); }
            @Override public void onBeginningOfSpeech() { say("Hearing you", false); }
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() { say("Working on it", false); }
            @Override public void onError(int error) {
                listening = false;
                idle();
                // Network errors, no-match and timeouts each get a specific message; other codes
                // show the raw number.
                say(error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                        ? "No internet. This language needs it for speech."
                        : error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                        ? "Didn't catch that. Tap and try again."
                        : "Speech error " + error + ". Tap and try again.", true);
            }
            @Override public void onResults(Bundle results) {
                listening = false;
                idle();
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Takes only the first hypothesis. An empty or missing list counts as not hearing
                // anything.
                if (matches != null && !matches.isEmpty()) handle(matches.get(0));
                else say("Didn't catch that. Tap and try again.", true);
            }
            @Override public void onPartialResults(Bundle partial) {
                ArrayList<String> matches = partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Partial hypotheses are shown live in the heard line as they arrive.
                if (matches != null && !matches.isEmpty()) handler.post(() -> heard.setText(matches.get(0)));
            }
            @Override public void onEvent(int eventType, Bundle params) {}
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        if (srcCode != null) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Langs.speechTag(srcCode));
        try {
            sr.startListening(intent);
            // `listening` and clear are set only after startListening succeeds, so a failure keeps
            // the old state and result.
            listening = true;
            clear();
            pulse(true);
            micBtn.setLabel("Tap to stop");
            say("Starting microphone", false);
        } catch (Throwable e) {
            Log.e("homespeak", "phone start", e);
            say("Could not start the microphone. " + e.getMessage(), true);
        }
    }

    public void stop() {
        // The cloud branch applies only when a recorder is active. Otherwise this is a
        // phone-recognizer stop or a no-op.
        if (rec != null && listening) {
            listening = false;
            handler.removeCallbacks(silence);
            idle();
            try { rec.stop(); } catch (Throwable e) { Log.e("homespeak", "stop", e); }
            try { rec.release(); } catch (Throwable ignored) {}
            rec = null;
            say("Working on it", false);
            final File recording = recFile;
            // The source code is captured on the UI thread before the worker thread starts, so the
            // worker never reads the spinner.
            final String speechCode = srcSpinner.getSelectedItemPosition() == 0 ? null : Langs.code(srcSpinner.getSelectedItemPosition() - 1);
            new Thread(() -> {
                try {
                    // Transcription runs off the UI thread. handle posts its view updates, and say
                    // posts its own.
                    String recognized = Cloud.transcribe(recording, speechCode);
                    if (recognized.isEmpty()) {
                        say("Didn't catch that. Tap and try again.", true);
                        return;
                    }
                    srcCode = speechCode;
                    handle(recognized);
                } catch (Throwable e) {
                    Log.e("homespeak", "cloud stt failed, phone speech", e);
                    // On any transcription failure it falls back to the phone recognizer on the
                    // main thread, which starts a new capture, so the user must speak again.
                    handler.post(this::startPhone);
                }
            }).start();
        } else {
            // stopListening ends capture; the recognizer then reports through onResults or
            // onError, which run handle or show the error.
            if (sr != null) try { sr.stopListening(); } catch (Throwable ignored) {}
            listening = false;
            idle();
        }
    }

    void handle(final String text) {
        // Records the text before translating, so a failed translation can be retried with the
        // same input.
        lastHeard = text; retryTranslate = false;
        handler.post(() -> heard.setText(text));
        String target = Langs.code(tgtSpinner.getSelectedItemPosition());
        // The style name is the stored mode, with "+Emoji" appended when the toggle is on; mode 0
        // with emojis becomes MODES[0] plus "+Emoji".
        final String style = Translator.MODES[preferences.getInt("mode", 0)] + (preferences.getBoolean("emoji", false) ? "+Emoji" : "");
        // The offline wording appears only when the device is offline and Cloud.enabled() is true.
        say(Ui.online(activity) || !Cloud.enabled() ? "Translating" : "Offline. Translating on this phone.", false);
        if (srcCode != null) {
            run(text, srcCode, target, style);
            return;
        }
        // Detection falls back to "hi" both when it returns "und" and when it fails, so
        // translation always proceeds.
        Translator.detect(text, new Translator.CB() {
            @Override public void ok(String code) {
                run(text, "und".equals(code) ? "hi" : code, target, style);
            }
            @Override public void fail(String error) {
                run(text, "hi", target, style);
            }
        });
    }

    void run(final String source, String from, String to, String style) {
        Translator.translate(source, from, to, style, new Translator.CB() {
            @Override public void ok(final String translated) {
                last = translated;
                // Persists the result and marks the app as used before the UI updates, so a
                // restart shows it even if the card is rebuilt.
                preferences.edit().putBoolean("used", true).putString("home_last", translated).putString("home_heard", source).apply();
                // Builds the history pair label from the second column of Langs.ALL: the source is
                // the language actually translated from (detected when the picker is on Auto).
                History.add(preferences, source, translated, Langs.ALL[Math.max(0, Langs.indexOf(from, 0))][1] + " to " + Langs.ALL[Math.max(0, tgtSpinner.getSelectedItemPosition())][1]);
                handler.post(() -> {
                    clearBtn.setVisibility(View.VISIBLE);
                    insertBtn.setEnabled(true); copyBtn.setEnabled(true);
                    listenBtn.setEnabled(true); shareBtn.setEnabled(true);
                    micBtn.setLabel("Speak again");
                    reveal(translated);
                    // Posted so the card has its new size before it asks its parent to scroll it
                    // fully into view.
                    card.post(() -> card.requestRectangleOnScreen(new Rect(0, 0, card.getWidth(), card.getHeight()), false));
                    // With tts_auto on, any playback is stopped, then the new result is read
                    // aloud.
                    if (preferences.getBoolean("tts_auto", false)) {
                        stopTts();
                        listen();
                    }
                }); tick(micBtn, true);
                say("Ready. Tap Copy, or Insert to paste it into the app you were in.", false);
                Fx.sound(activity, 2);
            }
            @Override public void fail(String error) {
                Log.e("translate", error, null);
                // Marks the failure so the retry button re-translates lastHeard instead of
                // recording.
                retryTranslate = true;
                say("Translation failed. " + error, true);
            }
        });
    }

    void insert() {
        if (last.isEmpty()) return;
        // Text over 400 chars needs a second tap within 6 s. At 450 chars the first tap only shows
        // the count, and a tap after the timer fires warns again.
        if (last.length() > 400 && !confirmLong) {
            confirmLong = true;
            say("Long text (" + last.length() + " characters). Tap Insert again to confirm.", false);
            handler.postDelayed(() -> confirmLong = false, 6000);
            return;
        }
        confirmLong = false;
        stopTts();
        // Copies before any insert attempt, so the clipboard holds the text even when the insert
        // service is off.
        copy(last);
        // With no active insert service it opens Accessibility settings and stops; the user taps
        // Insert again afterwards.
        if (InsertService.active == null) {
            say("Copied. Turn on BoloFlow in Accessibility so Insert can paste for you, then tap Insert again.", false);
            try { activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
            catch (Throwable e) { Log.e("insert", "open accessibility", e); }
            return;
        }
        final String text = last;
        say("Inserting into your last text box.", false);
        // Sends this task to the back and waits 700 ms, so the previous app is in front before
        // InsertService.insert runs. A non-null return is an error message shown as a toast.
        activity.moveTaskToBack(true);
        handler.postDelayed(() -> {
            String error = InsertService.insert(text);
            if (error != null) {
                Log.e("insert", error, null);
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        }, 700);
    }

    public void cancel() {
        stopTts();
        // Playback always stops. Capture, if any, is discarded without transcribing or returning
        // results.
        if (!listening) return;
        listening = false;
        handler.removeCallbacks(silence);
        try {
            if (rec != null) {
                try { rec.stop(); } catch (Throwable ignored) {}
                rec.release();
                rec = null;
            }
        } catch (Throwable ignored) {}
        // Uses cancel rather than stopListening, so no results callback follows.
        try { if (sr != null) sr.cancel(); } catch (Throwable ignored) {}
        idle();
        say("Stopped. Tap to speak again.", false);
    }

    public void release() {
        // Removes every pending post, including the silence poll, the copy-label reset and queued
        // status updates.
        handler.removeCallbacksAndMessages(null);
        if (typing != null) typing.cancel();
        stopTts();
        // Shuts the engine down and clears readiness, so a later listen would build a new one.
        try { if (tts != null) tts.shutdown(); } catch (Throwable ignored) {}
        tts = null; ttsReady = false; listening = false;
        // Releases the recorder without stopping it, since the recording is discarded.
        try { if (rec != null) { rec.release(); rec = null; } } catch (Throwable ignored) {}
        try { if (sr != null) sr.destroy(); } catch (Throwable ignored) {}
    }
}
