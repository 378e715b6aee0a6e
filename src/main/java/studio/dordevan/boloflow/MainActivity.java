/*
 * Builds the whole home and settings screen in code as one scrolling column, and keeps its setup
 * parts in step with the phone's permission and service state. onCreate appends every section to
 * root once. refresh() empties and refills only the dynamic containers: the hero card, the setup
 * step rows, the recent-translation cards and the diagnostics text. refresh() runs on resume,
 * after permission results, after the overlay service is started or stopped, and after any history
 * change. Background work (model downloads, the test translation, Ask Bolo) reports back through
 * uiHandler, so views are only touched on the main thread. Settings live in the "bf" preferences
 * file, and keys are written through Secure into "bf_keys".
 */
package studio.dordevan.boloflow;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MainActivity extends Activity {
  /**
   * root receives every section in call order. hero, steps and histBox are the containers
   * refresh() clears and rebuilds, so they must exist before the first refresh(), which onResume
   * triggers after onCreate.
   */
  LinearLayout root, steps, hero, histBox;
  TextView cloudStatus, diag;
  /**
   * Stays null until onCreate builds it, which is why the lifecycle and permission callbacks check
   * it before use.
   */
  HomeSpeak homeSpeak;
  /**
   * Kept so the entrance animation posted in onCreate can tell a fresh launch (null) from a
   * recreation, such as after rotation.
   */
  Bundle savedState;
  /**
   * Bound to the main looper so translator callbacks and the Ask Bolo worker thread can post view
   * updates from any thread.
   */
  Handler uiHandler = new Handler(Looper.getMainLooper());
  int dp(int v) { return Ui.dp(this, v); }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    savedState = saved;
    getWindow().setStatusBarColor(Ui.PAPER);
    getWindow().getDecorView()
      .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Ui.PAPER);
    scroll.setFillViewport(true);
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(24), dp(48), dp(24), dp(32));
    scroll.addView(root);
    // Cloud.ctx is assigned before Cloud.purgeRetired() runs, because Cloud is given its context
    // only through this static field.
    Cloud.ctx = getApplicationContext(); Cloud.purgeRetired(); setContentView(scroll);
    Fx.watch(scroll);
    // Entrance stagger for the first screenful, only on a fresh start.
    root.post(() -> {
      if (!Ui.reducedMotion(this) && savedState == null) {
        int n = Math.min(root.getChildCount(), 9);
        for (int i = 0; i < n; i++) {
          View ch = root.getChildAt(i);
          ch.setAlpha(0f); ch.setTranslationY(dp(16));
          ch.animate().alpha(1f).translationY(0f)
            .setStartDelay(i * 60L).setDuration(420)
            .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
        }
      }
    });
    Welcome.show(this, getSharedPreferences("bf", MODE_PRIVATE));
    // The tour is offered only once Welcome no longer needs showing, so the two overlays never
    // stack on a first launch.
    if (!Welcome.shouldShow(getSharedPreferences("bf", MODE_PRIVATE)))
      Tour.show(this, getSharedPreferences("bf", MODE_PRIVATE));

    LinearLayout title = new LinearLayout(this); title.setGravity(Gravity.CENTER_VERTICAL);
    title.addView(new Logo(this), new LinearLayout.LayoutParams(dp(48), dp(48)));
    TextView t = Ui.text(this, "BoloFlow", 28, true, Ui.INK);
    title.addView(t, Ui.lp(-2, -2, 12, 0, 0, 0, this));
    root.addView(title);
    TextView tag = Ui.text(this, "Say it in your language. Send it in theirs.", 16, false, Ui.MUTED);
    root.addView(tag, Ui.lp(-1, -2, 0, 8, 0, 0, this));

    homeSpeak = new HomeSpeak(this);
    root.addView(homeSpeak.view(), Ui.lp(-1, -2, 0, 24, 0, 0, this));

    hero = new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL);
    hero.setPadding(dp(16), dp(16), dp(16), dp(16));
    root.addView(hero, Ui.lp(-1, -2, 0, 16, 0, 0, this));

    steps = new LinearLayout(this); steps.setOrientation(LinearLayout.VERTICAL);
    root.addView(steps, Ui.lp(-1, -2, 0, 16, 0, 0, this));

    section("Download for offline use", "Get a language pair now (about 30 MB each) so it works later without internet.");
    LinearLayout dlRow = new LinearLayout(this); dlRow.setGravity(Gravity.CENTER_VERTICAL);
    Spinner fromS = new Spinner(this), toS = new Spinner(this);
    ArrayAdapter<String> a = new ArrayAdapter<>(this,
      android.R.layout.simple_spinner_item, Langs.sourceNames());
    a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // Each spinner gets its own adapter over the same language names, so a position in either
    // spinner maps back through Langs.code.
    fromS.setAdapter(a); toS.setAdapter(new ArrayAdapter<>(this,
      android.R.layout.simple_spinner_item, Langs.sourceNames()));
    fromS.setSelection(Langs.indexOf("hi", 0)); toS.setSelection(Langs.indexOf("en", 1));
    // Label the dropdowns so a screen reader can tell "from" from "to".
    fromS.setContentDescription("Download from language");
    toS.setContentDescription("Download to language");
    fromS.setBackground(Ui.rect(this, Ui.SURFACE, 12, Ui.LINE));
    toS.setBackground(Ui.rect(this, Ui.SURFACE, 12, Ui.LINE));
    dlRow.addView(fromS, new LinearLayout.LayoutParams(0, dp(48), 1));
    dlRow.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
    dlRow.addView(toS, new LinearLayout.LayoutParams(0, dp(48), 1));
    root.addView(dlRow, Ui.lp(-1, -2, 0, 12, 0, 0, this));
    Ui.Btn dl = new Ui.Btn(this, "Download both directions", -1, false);
    root.addView(dl, Ui.lp(-1, dp(48), 0, 12, 0, 0, this));
    TextView dlStatus = Ui.text(this, "", 14, false, Ui.MUTED);
    dlStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(dlStatus, Ui.lp(-1, -2, 0, 8, 0, 0, this));
    // The language codes are read at click time, so the current spinner choices are used. The
    // offline check runs before the button is disabled, so an offline tap leaves the button usable
    // and shows the message in the error colour.
    dl.setOnClickListener(v -> {
      final String from = Langs.code(fromS.getSelectedItemPosition()),
                   to = Langs.code(toS.getSelectedItemPosition());
      dlStatus.setTextColor(Ui.MUTED);
      dlStatus.setText(Ui.online(this) ? "Downloading..."
        : "You're offline. Connect to the internet and try again.");
      if (!Ui.online(this)) { dlStatus.setTextColor(Ui.ERR); return; }
      dl.setEnabled(false);
      // The reverse direction is requested only after the first succeeds, so "Done" appears only
      // when both models are ready. Either failure re-enables the button and shows the callback's
      // message, always posted to the main thread.
      Translator.preload(from, to, new Translator.CB() { public void ok(String r) {
        Translator.preload(to, from, new Translator.CB() {
          public void ok(String r) { uiHandler.post(() -> { dl.setEnabled(true);
            dlStatus.setTextColor(Ui.OK); dlStatus.setText("Done. Works offline both ways."); });}
          public void fail(String e) { uiHandler.post(() -> { dl.setEnabled(true);
            dlStatus.setTextColor(Ui.ERR); dlStatus.setText(e); }); }});
      }
        public void fail(String e) { uiHandler.post(() -> { dl.setEnabled(true);
          dlStatus.setTextColor(Ui.ERR); dlStatus.setText(e); }); }});
    });

    section("Better accuracy (optional)",
      "Paste your own Groq key. It is saved only on this phone, encrypted, "
      + "and used for translation and speech. Without a key, BoloFlow "
      + "translates on your phone.");
    // Whatever is typed here is stored on each keystroke; see keyField.
    root.addView(keyField("groq", "Groq API key"), Ui.lp(-1, dp(48), 0, 12, 0, 0, this));
    Ui.Btn test = new Ui.Btn(this, "Test translation", -1, false);
    root.addView(test, Ui.lp(-1, dp(48), 0, 12, 0, 0, this));
    cloudStatus = Ui.text(this, "", 14, false, Ui.MUTED);
    // The async result changes the text -- announce it, same as dlStatus above.
    cloudStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(cloudStatus, Ui.lp(-1, -2, 0, 8, 0, 0, this));
    // Translates a fixed Hindi sample into English, through the cloud when Cloud.enabled() and on
    // the device otherwise. refresh() follows either outcome so the diagnostics box shows any
    // events logged during the attempt.
    test.setOnClickListener(v -> {
      cloudStatus.setTextColor(Ui.MUTED);
      cloudStatus.setText(Cloud.enabled() ? "Testing cloud translation..."
        : "No key saved. Testing on-device translation...");
      Translator.translate("नमस्ते, आप कैसे हैं?", "hi", "en", "Original",
        new Translator.CB() {
        public void ok(String r) { uiHandler.post(() -> {
          cloudStatus.setTextColor(Ui.OK);
          cloudStatus.setText("Works: " + r); refresh(); }); }
        public void fail(String why) { uiHandler.post(() -> {
          cloudStatus.setTextColor(Ui.ERR); cloudStatus.setText(why); refresh(); }); }
      });
    });

    section("Try it here", "Tap this field, then use the floating button and Insert.");
    EditText tryField = new EditText(this);
    tryField.setHint("Test field");
    tryField.setTextColor(Ui.INK);
    tryField.setHintTextColor(Ui.MUTED);
    tryField.setTextSize(16);
    tryField.setPadding(dp(16), 0, dp(16), 0);
    tryField.setBackground(Ui.rect(this, Ui.SURFACE, 12, Ui.LINE));
    root.addView(tryField, Ui.lp(-1, dp(48), 0, 12, 0, 0, this));

    // Recent translations, kept on this phone.
    section("Recent translations",
      "Tap one to use it again. Swipe or long press to remove it. They stay on this phone.");
    histBox = new LinearLayout(this); histBox.setOrientation(LinearLayout.VERTICAL);
    root.addView(histBox, Ui.lp(-1, -2, 0, 12, 0, 0, this));
    Ui.Btn clearHist = new Ui.Btn(this, "Clear recent", Ui.Ic.CLOSE, false);
    // History is cleared first, then refresh() rebuilds histBox, which now shows the empty-state
    // card.
    clearHist.setOnClickListener(v -> { History.clear(getSharedPreferences("bf", MODE_PRIVATE)); refresh(); });
    root.addView(clearHist, Ui.lp(-1, dp(48), 0, 12, 0, 0, this));

    // Ask Bolo: sends only the question and the status report below.
    section("Ask Bolo",
      "Stuck? Ask in Hindi, Hinglish or English. "
      + "Bolo knows this app. It uses your own free Groq key and sends "
      + "only your question and the status lines below, never your keys.");
    EditText askField = new EditText(this);
    askField.setHint("Example: Insert button kaam nahi kar raha");
    askField.setContentDescription("Ask Bolo");
    askField.setTextSize(16);
    askField.setTextColor(Ui.INK);
    askField.setHintTextColor(Ui.MUTED);
    askField.setMinHeight(dp(48));
    askField.setPadding(dp(16), dp(12), dp(16), dp(12));
    askField.setBackground(Ui.rect(this, Ui.SURFACE, 12, Ui.LINE));
    root.addView(askField, Ui.lp(-1, -2, 0, 12, 0, 0, this));
    LinearLayout chat = new LinearLayout(this);
    chat.setOrientation(LinearLayout.VERTICAL);
    root.addView(chat, Ui.lp(-1, -2, 0, 12, 0, 0, this));
    Ui.Btn ask = new Ui.Btn(this, "Ask Bolo", -1, true);
    // A blank question is ignored. The question is echoed as the user's bubble, and a typing
    // bubble is kept by reference so it can be removed when the answer arrives. The button stays
    // disabled until then, so requests never overlap.
    ask.setOnClickListener(av -> {
      String q = askField.getText().toString().trim();
      if (q.isEmpty()) return;
      askField.setText("");
      addBubble(chat, q, true, false);
      View thinking = addBubble(chat, null, false, true);
      ask.setEnabled(false);
      // The status report is built on the main thread before the worker starts, and only this text
      // travels with the question.
      final String report = report();
      new Thread(() -> {
        String r;
        // The network call runs off the main thread. Any Throwable becomes a readable reply
        // instead of ending the thread silently, so the typing bubble is always replaced and the
        // button re-enabled.
        try { r = Cloud.assist(q, report); }
        catch (Throwable ex) { r = "Bolo could not answer: " + ex.getMessage(); }
        final String out = r;
        uiHandler.post(() -> {
          chat.removeView(thinking);
          addBubble(chat, out, false, false);
          ask.setEnabled(true);
        });
      }).start();
    });
    root.addView(ask, Ui.lp(-1, dp(48), 0, 12, 0, 0, this));
    if (!Ui.reducedMotion(this)) {
      // Staggered entrance for the ask field, the chat and the button.
      int idx = 0;
      // The three views are found by identity among root's children, and idx counts only matches.
      // In root order (field, chat, button) their delays are 150, 230 and 310 ms.
      for (int i = 0; i < root.getChildCount(); i++) {
        View ch = root.getChildAt(i);
        if (ch != askField && ch != ask && ch != chat) continue;
        ch.setAlpha(0f); ch.setTranslationY(dp(16));
        ch.animate().alpha(1f).translationY(0f)
          .setStartDelay(150 + idx * 80L).setDuration(480)
          .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
        idx++;
      }
    }

    // Screenshots must not depend on the phone shortcut. Hide the panel, wait
    // for it to settle off screen, then capture so it cannot appear in the shot.
    section("Screenshot",
      "If your phone buttons do not take a screenshot, use this. It hides "
      + "BoloFlow and takes a normal screenshot. Needs text insert turned on in Accessibility.");
    Ui.Btn shot = new Ui.Btn(this, "Take a screenshot", Ui.Ic.COPY, false);
    // A non-null error message from InsertService aborts with a long toast. Otherwise the overlay
    // is hidden for 2,500 ms and the app moves to the back, and the capture waits 900 ms so
    // neither appears in the shot. A failure at capture time is only logged, because the app is no
    // longer in front to show it.
    shot.setOnClickListener(v -> {
      String err = InsertService.active == null ? InsertService.screenshot() : null;
      if (err != null) { Toast.makeText(this, err, Toast.LENGTH_LONG).show(); return; }
      OverlayService.hideForShot(2500);
      moveTaskToBack(true);
      new Handler().postDelayed(() -> {
        String e2 = InsertService.screenshot();
        if (e2 != null) Log.e("shot", e2, null);
      }, 900);
    });
    root.addView(shot, Ui.lp(-1, dp(48), 0, 12, 0, 0, this));

    section("Tap to talk",
      "When you tap the floating button, BoloFlow opens and starts listening "
      + "right away. It detects your language and translates to the language "
      + "shown in the panel (English by default).");
    // Auto-listen defaults to on.
    Ui.Btn auto = new Ui.Btn(this,
      getSharedPreferences("bf", MODE_PRIVATE).getBoolean("autolisten", true) ? "Auto-listen: On" : "Auto-listen: Off", Ui.Ic.MIC, false);
    // The stored value is read fresh on each tap, with the same default of true as the label, then
    // flipped and saved.
    auto.setOnClickListener(v -> {
      boolean on = !getSharedPreferences("bf", MODE_PRIVATE).getBoolean("autolisten", true);
      getSharedPreferences("bf", MODE_PRIVATE).edit().putBoolean("autolisten", on).apply();
      auto.setLabel(on ? "Auto-listen: On" : "Auto-listen: Off");
    });
    root.addView(auto, Ui.lp(-1, dp(48), 0, 12, 0, 0, this));

    // Tap sound volume slider; 0% is off.
    section("Sounds",
      "A very soft tick when you tap. Slide to the left for off. It also "
      + "follows your phone volume and stays silent on silent mode.");
    TextView volLabel = Ui.text(this, "", 16, true, Ui.INK);
    root.addView(volLabel, Ui.lp(-1, -2, 0, 12, 0, 0, this));
    SeekBar volBar = new SeekBar(this);
    volBar.setMax(100);
    volBar.setProgress(Fx.volume(this));
    volBar.setMinimumHeight(dp(48));
    volBar.setContentDescription("Tap sound volume");
    volBar.setProgressTintList(ColorStateList.valueOf(Ui.PRIMARY));
    volBar.setThumbTintList(ColorStateList.valueOf(Ui.ACCENT));
    volBar.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
    volLabel.setText(Fx.volume(this) == 0 ? "Tap sound: Off"
      : "Tap sound volume: " + Fx.volume(this) + "%");
    // onProgressChanged fires for user drags and for programmatic setProgress calls alike, so the
    // reset button's setProgress also stores the volume through Fx.setVolume.
    volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
        Fx.setVolume(MainActivity.this, p);
        volLabel.setText(p == 0 ? "Tap sound: Off" : "Tap sound volume: " + p + "%");
        // State descriptions exist only from API 30, so older devices fall back to the content
        // description alone.
        if (Build.VERSION.SDK_INT >= 30)
          b.setStateDescription(p == 0 ? "Off" : p + " percent");
      }
      @Override public void onStartTrackingTouch(SeekBar b) {}
      @Override public void onStopTrackingTouch(SeekBar b) {
        Fx.play(MainActivity.this, true); // audible proof at the set level
      }
    });
    root.addView(volBar, Ui.lp(-1, dp(48), 0, 4, 0, 0, this));

    // Listen speed: 0% slow ... 100% fast, default 50%.
    TextView rateLabel = Ui.text(this, "", 16, true, Ui.INK);
    root.addView(rateLabel, Ui.lp(-1, -2, 0, 16, 0, 0, this));
    SeekBar rateBar = new SeekBar(this);
    rateBar.setMax(100);
    // The stored percentage, default 50, is passed to HomeSpeak.speedLabel for the label text.
    rateBar.setProgress(getSharedPreferences("bf", MODE_PRIVATE).getInt("tts_pct", 50));
    rateBar.setMinimumHeight(dp(48));
    rateBar.setContentDescription("Reading speed for Listen");
    rateBar.setProgressTintList(ColorStateList.valueOf(Ui.PRIMARY));
    rateBar.setThumbTintList(ColorStateList.valueOf(Ui.ACCENT));
    rateBar.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
    rateLabel.setText("Listen speed: " + HomeSpeak.speedLabel(rateBar.getProgress()));
    rateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
        // Saved on every change, not only on release, so the value persists even if the activity
        // stops mid-drag.
        getSharedPreferences("bf", MODE_PRIVATE).edit().putInt("tts_pct", p).apply();
        rateLabel.setText("Listen speed: " + HomeSpeak.speedLabel(p));
        if (Build.VERSION.SDK_INT >= 30)
          b.setStateDescription(HomeSpeak.speedLabel(p));
      }
      @Override public void onStartTrackingTouch(SeekBar b) {}
      @Override public void onStopTrackingTouch(SeekBar b) {}
    });
    root.addView(rateBar, Ui.lp(-1, dp(48), 0, 4, 0, 0, this));

    // Read-aloud toggle, off by default.
    SharedPreferences prefs = getSharedPreferences("bf", MODE_PRIVATE);
    final Ui.Btn autoRead = new Ui.Btn(this,
      prefs.getBoolean("tts_auto", false) ? "Read aloud automatically: On" : "Read aloud automatically: Off",
      -1, prefs.getBoolean("tts_auto", false));
    autoRead.setOnClickListener(v -> {
      boolean on = !prefs.getBoolean("tts_auto", false);
      prefs.edit().putBoolean("tts_auto", on).apply();
      autoRead.setLabel(on ? "Read aloud automatically: On"
        : "Read aloud automatically: Off");
      // Flipping primary and calling style() restyles the button to match its new state without
      // rebuilding it.
      autoRead.primary = on; autoRead.style();
    });
    root.addView(autoRead, Ui.lp(-1, dp(52), 0, 8, 0, 0, this));

    // One-tap reset of both sliders to 5% volume and 50% speed.
    Ui.Btn resetAll = new Ui.Btn(this, "Reset sound and speed", -1, false);
    resetAll.setContentDescription("Reset sound and listen speed to default");
    // setProgress on both bars also fires their listeners, which store the values again. The
    // labels are still set explicitly here. The button label reads "Reset" for 1,500 ms as
    // confirmation, then returns to its normal text.
    resetAll.setOnClickListener(v -> {
      Fx.setVolume(this, 5);
      volBar.setProgress(5);
      prefs.edit().putInt("tts_pct", 50).apply();
      rateBar.setProgress(50);
      volLabel.setText("Tap sound volume: 5%");
      rateLabel.setText("Listen speed: Normal");
      resetAll.setLabel("Reset");
      resetAll.postDelayed(() -> resetAll.setLabel("Reset sound and speed"), 1500);
    });
    root.addView(resetAll, Ui.lp(-1, dp(52), 0, 8, 0, 0, this));

    section("About and licenses",
      "BoloFlow 1.13.53. Sound effects: Kenney "
      + "Interface Sounds (CC0, kenney.nl) and a pop by popmaker, 3 Pop Sounds by "
      + "clickwright (CC0, opengameart.org), and echopop by echofan (CC0, "
      + "freesound.org). Confetti: Konfetti by Sam Example (ISC). Translation: "
      + "Google ML Kit on your phone.");

    Ui.Btn tour = new Ui.Btn(this, "Replay the tour", -1, false);
    tour.setContentDescription("Replay the tour");
    // Clearing "toured" before Tour.show makes the tour display again even if it was completed
    // earlier.
    tour.setOnClickListener(tv -> { getSharedPreferences("bf", MODE_PRIVATE).edit().putBoolean("toured", false).apply(); Tour.show(this, getSharedPreferences("bf", MODE_PRIVATE)); });
    root.addView(tour, Ui.lp(-1, dp(48), 0, 12, 0, 0, this));

    section("Diagnostics", "If something fails, copy this and send it to Tessel Labs.");
    diag = Ui.text(this, "", 12, false, Ui.INK);
    diag.setTypeface(Typeface.MONOSPACE);
    diag.setTextIsSelectable(true);
    diag.setPadding(dp(16), dp(16), dp(16), dp(16));
    diag.setBackground(Ui.rect(this, Ui.SURFACE, 12, Ui.LINE));
    root.addView(diag, Ui.lp(-1, -2, 0, 12, 0, 0, this));
    Ui.Btn copy = new Ui.Btn(this, "Copy diagnostics", Ui.Ic.COPY, false);
    // The report is rebuilt at tap time, so the clipboard holds the current state, not the text
    // last shown in the box.
    copy.setOnClickListener(v -> {
      ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("BoloFlow diagnostics", report()));
      Toast.makeText(this, "Copied. Paste it to Tessel Labs.", Toast.LENGTH_SHORT).show();
    });
    root.addView(copy, Ui.lp(-1, dp(48), 0, 12, 0, 0, this));
    TextView ver = Ui.text(this, "BoloFlow 1.13.53", 12, false, Ui.MUTED);
    root.addView(ver, Ui.lp(-1, -2, 0, 24, 0, 0, this));
  }

  /**
   * Appends a 20 sp bold heading 32 dp below the previous view, then a 14 sp body 4 dp under it.
   * Because it appends to root, call order is screen order.
   */
  void section(String title, String body) {
    root.addView(Ui.text(this, title, 20, true, Ui.INK), Ui.lp(-1, -2, 0, 32, 0, 0, this));
    TextView b = Ui.text(this, body, 14, false, Ui.MUTED);
    root.addView(b, Ui.lp(-1, -2, 0, 4, 0, 0, this));
  }

  /** A masked key field, saved encrypted on every keystroke. */
  EditText keyField(final String pref, String hint) {
    EditText f = new EditText(this);
    f.setHint(hint); f.setContentDescription(hint); f.setSingleLine(true);
    f.setTextSize(16); f.setTextColor(Ui.INK); f.setHintTextColor(Ui.MUTED);
    f.setPadding(dp(16), 0, dp(16), 0);
    f.setBackground(Ui.rect(this, Ui.SURFACE, 12, Ui.LINE));
    f.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // The text is set before the watcher is attached, so loading the saved key does not trigger a
    // redundant save.
    f.setText(Cloud.key(pref));
    f.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      public void onTextChanged(CharSequence s, int a, int b, int c) {}
      public void afterTextChanged(Editable s) {
        Secure.put(getSharedPreferences("bf_keys", MODE_PRIVATE), pref, s.toString());
      }
    });
    return f;
  }

  /**
   * Returning from a system settings screen lands here, so permission and service changes made
   * there show up immediately.
   */
  @Override protected void onResume() { super.onResume(); refresh(); }
  @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) {
    refresh();
    // Every permission result refreshes the screen. Only HomeSpeak.REQ_MIC with its first permission
    // granted starts homeSpeak; askMic's request uses code 1 and only refreshes.
    if (c == HomeSpeak.REQ_MIC && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED && homeSpeak != null) homeSpeak.start();
  }
  /**
   * Back first closes an open tour, then an open welcome, and only leaves the activity when
   * neither was showing.
   */
  @Override public void onBackPressed() { if (!Tour.dismiss() && !Welcome.dismiss()) super.onBackPressed(); }
  @Override protected void onPause() { if (homeSpeak != null) homeSpeak.cancel(); super.onPause(); }
  /**
   * These static references are cleared so Tour and Welcome no longer point at this destroyed
   * activity's views.
   */
  @Override protected void onDestroy() { Tour.active = null; Welcome.active = null; if (homeSpeak != null) homeSpeak.release(); super.onDestroy(); }
  boolean mic() { return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
    == PackageManager.PERMISSION_GRANTED; }
  boolean overlay() { return Settings.canDrawOverlays(this); }
  /**
   * A live InsertService instance short-circuits to true. Otherwise the system list of enabled
   * accessibility services is checked for this package name as a substring. Any exception while
   * reading it counts as off.
   */
  boolean isAccessibilityOn() {
    if (InsertService.active != null) return true;
    try {
      String on = Settings.Secure.getString(getContentResolver(), "enabled_accessibility_services");
      return on != null && on.contains(getPackageName());
    } catch (Throwable t) { return false; }
  }

  /** A conversation bubble. Yours on the right, Bolo's on the left with his
   *  logo. A `typing` bubble shows dots instead of text while a reply is
   *  being fetched. */
  View addBubble(LinearLayout box, String text, boolean mine, boolean typing) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(mine ? Gravity.END : Gravity.START);
    if (!mine) {
      row.addView(new Logo(this), Ui.lp(dp(28), dp(28), 0, 4, 8, 0, this));
    }
    View bubble;
    if (typing) {
      Dots dots = new Dots(this);
      LinearLayout wrap = new LinearLayout(this);
      wrap.setPadding(dp(12), dp(8), dp(12), dp(8));
      wrap.setBackground(Ui.rect(this, Ui.OK_BG, 16, 0));
      wrap.addView(dots);
      // The dots alone are invisible to a screen reader.
      wrap.setContentDescription("Bolo is thinking");
      bubble = wrap;
    } else {
      TextView bt = Ui.text(this, text, 15, false, mine ? Ui.ON_PRIMARY : Ui.INK);
      bt.setTextIsSelectable(true);
      bt.setPadding(dp(16), dp(12), dp(16), dp(12));
      bt.setBackground(Ui.rect(this, mine ? Ui.PRIMARY : Ui.OK_BG, 16,
        0));
      bt.setMaxWidth(dp(280));
      bubble = bt;
    }
    row.addView(bubble);
    box.addView(row, Ui.lp(-1, -2, 0, 8, 0, 0, this));
    if (!Ui.reducedMotion(this)) {
      row.setAlpha(0f);
      row.setTranslationY(dp(14));
      row.setScaleX(0.97f); row.setScaleY(0.97f);
      row.animate().alpha(1f).translationY(0).scaleX(1f).scaleY(1f)
        .setDuration(380).setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
    }
    // Keep the newest message in view.
    row.post(() -> { View p = (View) root.getParent();
      if (p instanceof ScrollView) { int[] loc = new int[2]; row.getLocationInWindow(loc);
        ((ScrollView) p).smoothScrollBy(0,
          Math.max(0, loc[1] + row.getHeight() - (p.getHeight() - dp(24)) + getTop(p))); } });
    return row;
  }
  int getTop(View v) { int[] l = new int[2]; v.getLocationInWindow(l); return -l[1]; }

  /**
   * Line one names the app, the Android release and the device model. Line two lists permission,
   * service, network and key-presence flags. The event log follows. A key's presence appears only
   * as the boolean from Cloud.enabled(), never the key itself.
   */
  String report() {
    StringBuilder s = new StringBuilder();
    s.append("BoloFlow 1.13.53")
     .append(" | Android ").append(Build.VERSION.RELEASE)
     .append(" | ").append(Build.MODEL).append('\n');
    s.append("mic=").append(mic()).append(" overlay=").append(overlay())
     .append(" insert=").append(isAccessibilityOn())
     .append(" running=").append(OverlayService.running)
     .append(" online=").append(Ui.online(this))
     .append(" cloudKey=").append(Cloud.enabled()).append('\n');
    s.append(Log.dump());
    return s.toString();
  }

  /**
   * API 26 and later require a foreground-service start. The refresh waits 800 ms so the service
   * has had time to set OverlayService.running before the hero card is rebuilt.
   */
  void startSvc() {
    Intent i = new Intent(this, OverlayService.class);
    if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
    uiHandler.postDelayed(this::refresh, 800);
  }
  void openA11y() { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
  void openOverlay() { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
    Uri.parse("package:" + getPackageName()))); }
  /**
   * The microphone and notification permissions are requested together under code 1, and the
   * result arrives in onRequestPermissionsResult.
   */
  void askMic() { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
    Manifest.permission.POST_NOTIFICATIONS}, 1); }

  /**
   * The hero card shows the first unmet need in a fixed order: microphone, overlay, service
   * running, then text insert. For example, with both permissions granted but the service stopped,
   * it shows "Ready to start" whatever the accessibility state.
   */
  void refresh() {
    boolean m = mic(), o = overlay(), a = isAccessibilityOn(), r = OverlayService.running;
    hero.removeAllViews();
    String title, body, label; Runnable action;
    if (!m) { title = "Let's get you set up"; body = "BoloFlow needs the microphone to hear you."; label = "Allow microphone"; action = this::askMic; }
    else if (!o) { title = "One more permission"; body = "The floating button needs to show over other apps."; label = "Allow floating button"; action = this::openOverlay; }
    else if (!r) { title = "Ready to start"; body = "This puts the floating button on your screen."; label = "Start BoloFlow"; action = this::startSvc; }
    else if (!a) { title = "Running. One optional step left"; body = "Turn on text insert so BoloFlow can type into other apps. Without it you can still Copy."; label = "Turn on text insert"; action = this::openA11y; }
    else { title = "All set"; body = "Open any app, tap the floating button, speak."; label = "Stop BoloFlow"; action = () -> { stopService(new Intent(this, OverlayService.class)); uiHandler.postDelayed(this::refresh, 500); }; }

    // Ready needs both the service and text insert. The button is drawn as primary only while
    // something is still missing.
    boolean ready = r && a;
    hero.setBackground(Ui.rect(this, ready ? Ui.OK_BG : Ui.SURFACE, 24, ready ? 0 : Ui.LINE));
    hero.addView(Ui.text(this, title, 20, true, Ui.INK));
    hero.addView(Ui.text(this, body, 16, false, Ui.MUTED), Ui.lp(-1, -2, 0, 8, 0, 0, this));
    Ui.Btn b = new Ui.Btn(this, label, -1, !ready);
    b.setOnClickListener(v -> action.run());
    hero.addView(b, Ui.lp(-1, dp(48), 0, 16, 0, 0, this));
    // The offline banner pairs an icon with an explanatory sentence, so the state is never shown
    // by colour alone.
    if (!Ui.online(this)) {
      LinearLayout offline = new LinearLayout(this); // never colour-only -- say why
      offline.setGravity(Gravity.CENTER_VERTICAL);
      offline.setPadding(dp(12), dp(8), dp(12), dp(8));
      offline.setBackground(Ui.rect(this, Ui.WARN_BG, 12, 0));
      offline.addView(new Ui.Ic(this, Ui.Ic.WIFI_OFF, Ui.INK, 24),
        new LinearLayout.LayoutParams(dp(24), dp(24)));
      offline.addView(Ui.text(this, "You're offline. Translation still works "
        + "for languages already downloaded.", 14, false, Ui.INK),
        Ui.lp(-2, -2, 12, 0, 0, 0, this));
      hero.addView(offline, Ui.lp(-1, -2, 0, 12, 0, 0, this));
    }

    // Step rows are rebuilt on every refresh, so a row gets its "Allow" or "Turn on" button only
    // while that permission is missing.
    steps.removeAllViews();
    step("Microphone", "Lets BoloFlow hear you", m, m ? null : "Allow", this::askMic);
    step("Floating button", "Shows over other apps", o, o ? null : "Allow", this::openOverlay);
    step("Text insert", "Types the result into the field you pick", a, a ? null : "Turn on", this::openA11y);
    // Not auto-detected, so never shown as done; just offer to open the settings.
    step("Battery", "Keeps the floating button alive", false, "Open",
      () -> { try { startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getPackageName()))); }
        catch (Throwable t) { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } });

    // Recent translations. Tapping one reuses it.
    List<String[]> hist = History.load(getSharedPreferences("bf", MODE_PRIVATE));
    histBox.removeAllViews();
    if (hist.isEmpty()) {
      TextView none = Ui.text(this, "Nothing yet. Your translations will show up here.",
        14, false, Ui.MUTED);
      none.setPadding(dp(16), dp(16), dp(16), dp(16));
      none.setBackground(Ui.rect(this, Ui.SURFACE, 12, Ui.LINE));
      histBox.addView(none);
    } else {
      for (String[] entry : hist) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        card.setBackground(Ui.pressable(this, Ui.SURFACE, 12, Ui.LINE));
        card.setClickable(true); card.setFocusable(true);
        card.setContentDescription("Use again: " + entry[1]);
        card.addView(Ui.text(this, entry[1], 14, false, Ui.INK));
        if (entry.length > 2 && !entry[2].isEmpty()) {
          TextView ans = Ui.text(this, entry[2], 12, true, Ui.PRIMARY);
          card.addView(ans, Ui.lp(-1, -2, 0, 2, 0, 0, this));
        }
        if (!entry[0].isEmpty()) {
          // One line, ellipsized, so a long source line doesn't push the rest down.
          TextView src = Ui.text(this, entry[0], 12, false, Ui.MUTED);
          src.setMaxLines(1); src.setEllipsize(TextUtils.TruncateAt.END);
          card.addView(src, Ui.lp(-1, -2, 0, 2, 0, 0, this));
        }
        final String[] item = entry;
        // Tapping a card loads all three parts into the speak panel and scrolls to the top, where
        // that panel sits.
        card.setOnClickListener(v -> {
          if (homeSpeak != null) {
            homeSpeak.load(item[0], item[1], item.length > 2 ? item[2] : "");
            ((ScrollView) root.getParent()).smoothScrollTo(0, 0);
          }
        });
        // Offer removal as an accessibility action too, since long press and
        // swipe are not discoverable from the accessibility tree.
        card.setAccessibilityDelegate(new View.AccessibilityDelegate() {
          @Override public void onInitializeAccessibilityNodeInfo(View h, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(h, info);
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
              android.R.id.button1, "Remove from recent"));
          }
          @Override public boolean performAccessibilityAction(View h, int action, Bundle args) {
            if (action == android.R.id.button1) {
              History.remove(getSharedPreferences("bf", MODE_PRIVATE), item[1]);
              refresh(); return true;
            }
            return super.performAccessibilityAction(h, action, args);
          }
        });
        // Swipe to delete: the card follows the finger horizontally and fades;
        // vertical drags still scroll. Past 40% of the width it leaves off the
        // edge in the swipe direction and is removed.
        card.setOnTouchListener(new View.OnTouchListener() {
          float downX, downY; boolean drag;
          final int slop = dp(12);
          @Override public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
              case MotionEvent.ACTION_DOWN: downX = e.getRawX(); downY = e.getRawY();
                // Returning false on down lets the normal click and long-press handling still
                // receive the gesture.
                drag = false; return false; // let click/long-press fire untouched
              case MotionEvent.ACTION_MOVE:
                float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                // Only claim horizontal gestures: vertical must still scroll.
                if (!drag && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                  drag = true; v.setPressed(false);
                  // Stops the ScrollView from taking over once the gesture is horizontal, so the
                  // card keeps following the finger.
                  v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (drag) {
                  v.setTranslationX(dx);
                  v.setAlpha(Math.max(0.3f, 1f - Math.abs(dx) / (v.getWidth() * 1.2f)));
                  return true;
                }
                return false;
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
                if (drag) {
                  drag = false;
                  final float endX = v.getTranslationX();
                  // Only a real release past 40% of the width removes the card. A cancel always
                  // snaps back, so an interrupted gesture never deletes an entry.
                  if (e.getActionMasked() == MotionEvent.ACTION_UP
                      && Math.abs(endX) > v.getWidth() * 0.4f) {
                    final float dir = endX > 0 ? v.getWidth() : -v.getWidth();
                    v.animate().translationX(dir).alpha(0f)
                      .setDuration(!Ui.reducedMotion(MainActivity.this) ? 160 : 0)
                      .withEndAction(() -> {
                        History.remove(getSharedPreferences("bf", MODE_PRIVATE), item[1]);
                        refresh();
                      }).start();
                  } else {
                    v.animate().translationX(0f).alpha(1f).setDuration(!Ui.reducedMotion(MainActivity.this) ? 180 : 0)
                      .setInterpolator(Fx.EASE).start();
                  }
                  // Consuming the release after a drag keeps it from also registering as a tap
                  // that reloads the entry.
                  return true; // consume so it doesn't also click open
                }
            }
            return false;
          }});
        // Long-press also removes.
        card.setOnLongClickListener(v -> {
          // The long-press buzz confirms the removal, since the card vanishes when refresh()
          // rebuilds the list.
          History.remove(getSharedPreferences("bf", MODE_PRIVATE), item[1]);
          v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
          refresh(); return true;
        });
        histBox.addView(card, Ui.lp(-1, -2, 0, 0, 0, 8, this));
        Fx.install(card);
        // Staggered entrance, only the first time the list is shown so later
        // refreshes don't make the whole list flicker.
        if (!histShown && !Ui.reducedMotion(this)) {
          card.setAlpha(0f); card.setTranslationY(dp(8));
          card.animate().alpha(1f).translationY(0f)
            .setStartDelay(histBox.getChildCount() * 60L).setDuration(240)
            .setInterpolator(Fx.EASE).start();
        }
      }
    }
    // The latch is set only after a non-empty list has been shown, so the first real history still
    // gets its entrance animation even if earlier refreshes found nothing.
    if (!hist.isEmpty()) histShown = true;
    // The event log's own "No events yet." text is swapped for a friendlier placeholder; anything
    // else is shown as it stands.
    diag.setText(Log.dump().equals("No events yet.")
      ? "Nothing to report. Errors will show up here." : Log.dump());
  }
  /** entry-once latch for the history stagger, set by refresh */
  boolean histShown;

  /**
   * Builds one setup row: an icon whose shape and colour switch on done, a weighted text column
   * that takes the spare width, and a button only when action is non-null. The description gives
   * screen readers the status as words, "done" or "needs attention".
   */
  void step(String who, String detail, boolean done, String action, Runnable onTap) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(16), dp(12), dp(16), dp(12));
    row.setMinimumHeight(dp(48));
    row.setBackground(Ui.rect(this, Ui.SURFACE, 12, Ui.LINE));
    row.addView(new Ui.Ic(this, done ? Ui.Ic.CHECK : Ui.Ic.WARN,
      done ? Ui.OK : Ui.MUTED, 24), new LinearLayout.LayoutParams(dp(24), dp(24)));
    LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL);
    text.addView(Ui.text(this, who, 16, true, Ui.INK));
    text.addView(Ui.text(this, detail, 14, false, Ui.MUTED), Ui.lp(-1, -2, 0, 2, 0, 0, this));
    row.addView(text, Ui.lp(0, -2, 16, 0, 8, 0, this));
    ((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1;
    row.setContentDescription(who + ", " + (done ? "done" : "needs attention"));
    if (action != null) { Ui.Btn b = new Ui.Btn(this, action, -1, false);
      b.setOnClickListener(v -> onTap.run()); row.addView(b); }
    steps.addView(row, Ui.lp(-1, -2, 0, 0, 0, 8, this));
  }
}
