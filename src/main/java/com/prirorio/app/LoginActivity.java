/*
 * Runs the first-run onboarding and the email sign-in flow that must finish before MainActivity
 * opens. step picks the page and render() rebuilds the whole column for it; during onboarding
 * slide picks one of four pages drawn by renderOnboarding. Button handlers on the main thread
 * validate input and start worker threads for the server calls, and those threads report back only
 * through go, toast, showErr and toMain, which hop back to the main thread. Values collected on
 * earlier steps (email, pw, flow, mode and the pending-restore fields) are kept in fields so that
 * later steps can read them. A login that returns a different account id is held in pTok, pUid and
 * pName until onGoogle restores the backup or freshStart deletes that account.
 */
package com.prirorio.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Email sign-in and registration. Step -1 is the onboarding (language picker, two feature slides
 * and the permissions slide), then email -> password (or registration) -> mail code -> the Google
 * Drive backup step.
 */
public class LoginActivity extends BaseAct {
  /**
   * Step codes held in step. Only the onboarding value is negative, and render hands it to
   * renderOnboarding. Worker threads move between the other steps through go().
   */
  static final int S_ONBOARD = -1, S_EMAIL = 0, S_PASS = 1, S_REG = 2, S_MAIL = 3, S_GOOGLE = 4;

  /**
   * slide only matters while step is S_ONBOARD: -1 is the language picker, 0 and 1 are the feature
   * slides and 2 is the permissions slide. Because it starts at -1, every fresh instance opens on
   * the picker, including one made by recreate().
   */
  int step = S_ONBOARD, slide = -1;
  /**
   * filesAck starts true, so the files row is drawn as acknowledged from the first render. busy is
   * true while a request runs, and onMain plus the back, skip and fresh-start handlers return
   * early while it holds. linkDev decides in confirmMail whether a login asks to link this device.
   */
  boolean filesAck = true, busy, linkDev;
  /**
   * Touch-down position, kept so that the matching touch-up can measure the swipe.
   */
  float touchX0, touchY0;

  /**
   * render() recreates these fields every time, so they always point at the current step's views.
   * Older views are dropped by col.removeAllViews().
   */
  EditText fEmail, fName, fPw, fPw2;
  Button main;
  TextView status;
  LinearLayout col;
  /**
   * Values carried between steps. email comes from the first step, and pw and name from the
   * password or registration step. flow and hint come from the reg1 or log1 reply, and hint fills
   * the mail-code prompt. mode is "log" or "reg"; it picks log2 or reg2 and decides where Back
   * leads from the code step.
   */
  String pw = "", name = "", email = "", flow = "", hint = "", mode = "log";
  // set by the mail-code confirm for a returning user on a new device; read by the Drive step
  boolean restore = false;
  /**
   * Token, account id and name from a log2 reply that named another account id. They are held back
   * rather than applied, until onGoogle restores that account's backup or freshStart deletes the
   * account.
   */
  String pTok = "", pUid = "", pName = "";
  /**
   * Created as a field initializer because AndroidX requires result launchers to be registered
   * before the activity is started. The chooser result arrives in onGoogle on the main thread.
   */
  final ActivityResultLauncher gLauncher =
      registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          r -> onGoogle(r));

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    // Store is initialised before render, which reads the saved language through Store.s.
    Store.init(this);
    linkDev = false;
    // An existing session skips the whole flow. The return stops the sign-in views from being
    // built for an activity that is already finishing.
    if (Auth.loggedIn()) {
      startActivity(new Intent(this, MainActivity.class));
      finish();
      return;
    }
    ScrollView sv = new ScrollView(this);
    sv.setBackgroundColor(UI.BG);
    // fillViewport stretches col to the screen height, so CENTER_VERTICAL can center short steps.
    sv.setFillViewport(true);
    col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_VERTICAL);
    int p = UI.dp(this, 22);
    col.setPadding(p, p, p, p);
    sv.addView(col);
    // The listener sits on the scroll view so that swipes anywhere on screen reach onSlideTouch,
    // which only acts during onboarding.
    sv.setOnTouchListener((v, e) -> onSlideTouch(v, e));
    setContentView(sv);
    render();
  }

  /** Horizontal swipes move between the onboarding slides. */
  private boolean onSlideTouch(View v, MotionEvent e) {
    // Outside onboarding every event passes through unconsumed.
    if (step != S_ONBOARD) return false;

    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        touchX0 = e.getX();
        touchY0 = e.getY();
        // Returning false on touch-down keeps the ScrollView receiving the gesture, so vertical
        // scrolling still works.
        return false;

      case MotionEvent.ACTION_UP:
        float dx = e.getX() - touchX0;
        float dy = e.getY() - touchY0;
        // Horizontal-dominant swipe only (so vertical scrolling is unaffected)
        if (Math.abs(dx) > UI.dp(this, 56) && Math.abs(dx) > Math.abs(dy) * 1.3f) {
          // Left swipes stop at slide 2 and right swipes stop at slide 0. A swipe can therefore
          // leave the picker (-1 to 0) but never return to it.
          if (dx < 0 && slide < 2) {
            // Swipe Left -> Next slide
            slide++;
            render();
            return true;
          } else if (dx > 0 && slide > 0) {
            // Swipe Right -> Previous slide
            slide--;
            render();
            return true;
          }
        }
        // Short swipes, mostly vertical swipes and swipes past either end are not consumed.
        return false;
    }
    return false;
  }

  @Override
  public void onBackPressed() {
    // Back steps down through the slides until slide 0. On the email step it reopens onboarding at
    // the permissions slide. Everywhere else, including slides 0 and -1 and the later sign-in
    // steps, the default Back applies.
    if (step == S_ONBOARD && slide > 0) {
      slide--;
      render();
    } else if (step == S_EMAIL) {
      step = S_ONBOARD;
      slide = 2;
      render();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // the combined onboarding request moves on to the sign-in step
    if (requestCode == 100) step = S_EMAIL;
    // The redraw re-reads every permission, so a newly granted row switches to its granted look.
    render();
  }

  /** Onboarding: language picker (slide -1), two feature slides and the permissions slide */
  public void renderOnboarding() {
    // Runs on every slide change and rebuilds the whole column from slide and the current
    // permission state.
    col.removeAllViews();

    // App Title Header + Skip Button Row
    FrameLayout headerRow = new FrameLayout(this);
    TextView mark = UI.tv(this, "Nortix Talk+", 18, UI.ACC, true);
    headerRow.addView(
        mark,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.START | Gravity.CENTER_VERTICAL));

    // Skip appears only on the two feature slides and jumps straight to the permissions slide. The
    // picker and the permissions slide have their own buttons instead.
    if (slide >= 0 && slide < 2) {
      TextView skipTv =
          UI.tv(
              this, Tx.s(this, "Пропустити", "Skip"), 14, 0xFF9A9A9A, true);
      skipTv.setPadding(
          UI.dp(this, 10), UI.dp(this, 6),
          UI.dp(this, 4), UI.dp(this, 6));
      skipTv.setOnClickListener(
          x -> {
            slide = 2;
            render();
          });
      headerRow.addView(
          skipTv,
          new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT,
              Gravity.END | Gravity.CENTER_VERTICAL));
    }

    col.addView(
        headerRow,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // One icon id per page. The picker and slide 0 share the first id; slides 1 and 2 each get
    // their own.
    int icon = slide <= 0 ? Icons.GLOBE : (slide == 1 ? Icons.WIFI : Icons.BELL);

    // Icon hero
    FrameLayout iconContainer = new FrameLayout(this);
    FrameLayout ringOuter = new FrameLayout(this);
    ringOuter.setBackground(UI.rr(this, 0x1F2ECC71, 52));
    FrameLayout ringInner = new FrameLayout(this);
    ringInner.setBackground(UI.rr(this, UI.ACCD, 42));
    int p = UI.dp(this, 20);
    ringInner.setPadding(p, p, p, p);

    Icons logoIcon = new Icons(this, icon, UI.ACC);
    ringInner.addView(
        logoIcon,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    ringOuter.addView(
        ringInner,
        new FrameLayout.LayoutParams(
            UI.dp(this, 82),
            UI.dp(this, 82),
            Gravity.CENTER));

    LinearLayout.LayoutParams iconLp =
        new LinearLayout.LayoutParams(
            UI.dp(this, 104), UI.dp(this, 104));
    iconLp.gravity = Gravity.CENTER_HORIZONTAL;
    iconLp.topMargin = UI.dp(this, 18);
    iconLp.bottomMargin = UI.dp(this, 14);

    iconContainer.addView(
        ringOuter,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));
    col.addView(iconContainer, iconLp);

    // 3 Dots Indicator
    LinearLayout dots = new LinearLayout(this);
    dots.setOrientation(LinearLayout.HORIZONTAL);
    dots.setGravity(Gravity.CENTER);
    // Three dots stand for slides 0 to 2, so none is active on the picker (slide -1). The active
    // dot is drawn 28 dp wide against 10 dp for the others, and tapping any dot jumps to its
    // slide.
    for (int i = 0; i < 3; i++) {
      View dot = new View(this);
      boolean active = (i == slide);
      dot.setBackground(
          UI.rr(this, active ? UI.ACC : 0xFF2D2D2D, 6));
      LinearLayout.LayoutParams dp =
          new LinearLayout.LayoutParams(
              active ? UI.dp(this, 28) : UI.dp(this, 10),
              UI.dp(this, 8));
      dp.leftMargin = UI.dp(this, 4);
      dp.rightMargin = UI.dp(this, 4);
      // Copy of the loop index, because the lambda may only capture an effectively final variable.
      final int index = i;
      dot.setOnClickListener(
          v -> {
            slide = index;
            render();
          });
      dots.addView(dot, dp);
    }
    LinearLayout.LayoutParams dotsLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dotsLp.bottomMargin = UI.dp(this, 14);
    col.addView(dots, dotsLp);

    if (slide == -1) {
      // Interactive Language Picker Step
      TextView headline =
          UI.tv(
              this,
              Tx.s(
                  this,
                  "Оберіть мову",
                  "Choose your language"),
              26,
              0xFFFFFFFF,
              true);
      headline.setGravity(Gravity.CENTER);
      col.addView(headline);

      TextView desc =
          UI.tv(
              this,
              Tx.s(
                  this,
                  "Ви можете змінити мову інтерфейсу зараз або пізніше в налаштуваннях.",
                  "You can change the interface language now or later in Settings."),
              15,
              0xFF9A9A9A,
              false);
      desc.setGravity(Gravity.CENTER);
      desc.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 16));
      col.addView(desc);

      // codes and labels are parallel arrays of 18 entries, and label i is shown for code i, so
      // both must be edited together. The first entry holds the same value Store.s returns by
      // default below. That entry is therefore marked active when no language has been saved.
      String[] codes = {
        "", "en", "uk", "pl", "de", "fr", "es", "it", "pt", "tr", "cs", "ro", "ru", "kk", "zh",
        "ar", "ja", "ko"
      };
      String[] labels = {
        getString(R.string.system) + " (Auto)", "English", "Українська", "Polski", "Deutsch",
        "Français", "Español", "Italiano", "Português", "Türkçe", "Čeština", "Română", "Русский",
        "Қазақша", "中文 (简体)", "العربية", "日本語", "한국어"
      };
      String current = Store.s("lang", "");

      ViewGroup langCard = UI.card(this);
      for (int i = 0; i < codes.length; i++) {
        final String code = codes[i];
        // The active row gets a tinted background, accent bold text and a check mark.
        boolean active = code.equals(current);
        LinearLayout option = new LinearLayout(this);
        option.setOrientation(LinearLayout.HORIZONTAL);
        option.setGravity(Gravity.CENTER_VERTICAL);
        option.setPadding(
            UI.dp(this, 14),
            UI.dp(this, 12),
            UI.dp(this, 14),
            UI.dp(this, 12));
        if (active) {
          option.setBackground(UI.rr(this, UI.ACCD, 16));
        }
        TextView optText =
            UI.tv(this, labels[i], 16, active ? UI.ACC : 0xFFFFFFFF, active);
        option.addView(optText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (active) {
          TextView check = UI.tv(this, "✓", 18, UI.ACC, true);
          option.addView(check);
        }
        // Tapping a language saves it and recreates the activity.
        option.setOnClickListener(v -> applyLanguage(code, option));
        langCard.addView(option);
      }
      col.addView(langCard);

      // Continue leaves the picker without changing the saved language.
      View btn = UI.btn(this, Tx.s(this, "Продовжити →", "Continue →"), true);
      btn.setOnClickListener(v -> {
        slide = 0;
        render();
      });
      col.addView(btn);
      // The picker builds its own page, so the slide 0 to 2 code below is skipped.
      return;
    }

    TextView headline;
    TextView desc;

    if (slide == 0) {
      headline =
          UI.tv(
              this,
              Tx.s(
                  this,
                  "Візьміть приватність із собою",
                  "Take privacy with you"),
              26,
              0xFFFFFFFF,
              true);
      headline.setGravity(Gravity.CENTER);
      col.addView(headline);

      desc =
          UI.tv(
              this,
              Tx.s(
                  this,
                  "Будьте собою в кожному повідомленні. Наскрізне шифрування Double Ratchet (P-256 + AES-256-GCM) без номера телефону та SIM-карти.",
                  "Be yourself in every message. End-to-end Double Ratchet encryption (P-256 + AES-256-GCM) with no phone number or SIM card required."),
              15,
              0xFF9A9A9A,
              false);
      desc.setGravity(Gravity.CENTER);
      desc.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 16));
      col.addView(desc);

      ViewGroup featureCard = UI.card(this);
      featureCard.addView(
          featureRow(
              Icons.LOCK,
              Tx.s(
                  this,
                  "Наскрізне шифрування за замовчуванням",
                  "End-to-end encryption by default"),
              Tx.s(
                  this,
                  "Повідомлення, дзвінки та файли шифруються на пристрої — сервер бачить лише шифротекст.",
                  "Messages, calls, and files are encrypted on your device — the server only sees ciphertext.")));
      featureCard.addView(
          featureRow(
              Icons.KEY,
              Tx.s(
                  this,
                  "Без номера телефону та SMS",
                  "No phone number or SMS"),
              Tx.s(
                  this,
                  "Реєстрація за поштою та миттєве підключення ПК за QR-сертифікатом ключа.",
                  "Sign in with e-mail and link your PC via QR key certificate.")));
      featureCard.addView(
          featureRow(
              Icons.SHIELD,
              Tx.s(
                  this,
                  "Секретні чати з перевіркою 8×8",
                  "Secret Chats with 8×8 verification"),
              Tx.s(
                  this,
                  "Ізольовані ключі, захист від скриншотів, таймер самознищення та нуль слідів у бекапі.",
                  "Isolated keys, screenshot protection, self-destruct timer, and zero cloud traces.")));
      col.addView(featureCard);

      View btn = UI.btn(this, Tx.s(this, "Далі →", "Next →"), true);
      btn.setOnClickListener(v -> {
        slide = 1;
        render();
      });
      col.addView(btn);

    } else if (slide == 1) {
      headline =
          UI.tv(
              this,
              Tx.s(
                  this,
                  "Свобода зв'язку в будь-яких умовах",
                  "Communication without limits"),
              25,
              0xFFFFFFFF,
              true);
      headline.setGravity(Gravity.CENTER);
      col.addView(headline);

      desc =
          UI.tv(
              this,
              Tx.s(
                  this,
                  "Працює як через інтернет, так і повністю автономно через локальний Wi-Fi роутер, Wi-Fi Direct та Bluetooth Mesh.",
                  "Works both online and completely offline over a local Wi-Fi router, Wi-Fi Direct, and Bluetooth Mesh."),
              15,
              0xFF9A9A9A,
              false);
      desc.setGravity(Gravity.CENTER);
      desc.setPadding(0, UI.dp(this, 8), 0, UI.dp(this, 16));
      col.addView(desc);

      ViewGroup featureCard = UI.card(this);
      featureCard.addView(
          featureRow(
              Icons.CLIP,
              Tx.s(
                  this,
                  "Файли до 5 ГБ + шифрування паролем",
                  "Files up to 5 GB + password lock"),
              Tx.s(
                  this,
                  "Потокова передача блоками по 1 МБ, захист паролем AES-256 та вбудований переглядач файлів.",
                  "1 MB streaming chunks, AES-256 password lock, and built-in file viewer.")));
      featureCard.addView(
          featureRow(
              Icons.WIFI,
              Tx.s(
                  this,
                  "Робота без інтернету (Offline Mesh)",
                  "Offline mode (LAN & Bluetooth Mesh)"),
              Tx.s(
                  this,
                  "Повідомлення, дзвінки та файли працюють через звичайний роутер навіть без кабелю провайдера.",
                  "Messages, calls, and files work over a powered router even without internet.")));
      featureCard.addView(
          featureRow(
              Icons.BRUSH,
              Tx.s(
                  this,
                  "Фото-студія та форматування тексту",
                  "Pro Photo Studio & Rich Formatting"),
              Tx.s(
                  this,
                  "8 вкладок редагування фото, спойлери, підкреслення, закреслення та посилання при затисканні літачка.",
                  "8-tab photo editor, spoilers, underline, strikethrough, and links on Send-hold.")));
      col.addView(featureCard);

      View btn =
          UI.btn(
              this,
              Tx.s(
                  this, "Далі → Дозволи", "Next → Permissions"),
              true);
      btn.setOnClickListener(v -> {
        slide = 2;
        render();
      });
      col.addView(btn);

      View backBtn =
          UI.btn(this, "← " + getString(R.string.nx_back), false);
      backBtn.setOnClickListener(v -> {
        slide = 0;
        render();
      });
      col.addView(backBtn);

    } else {
      // SLIDE 2: Permissions onboarding request step
      headline =
          UI.tv(
              this,
              Tx.s(
                  this,
                  "Дозволи для повноцінної роботи",
                  "App Permissions"),
              25,
              0xFFFFFFFF,
              true);
      headline.setGravity(Gravity.CENTER);
      col.addView(headline);

      desc =
          UI.tv(
              this,
              Tx.s(
                  this,
                  "Надайте доступ до сповіщень, файлів, мікрофона та відео, щоб не пропускати дзвінки й вільно ділитися медіа.",
                  "Grant access to notifications, files, microphone, and video so you never miss calls and can freely share media."),
              14.5f,
              0xFF9A9A9A,
              false);
      desc.setGravity(Gravity.CENTER);
      desc.setPadding(0, UI.dp(this, 6), 0, UI.dp(this, 12));
      col.addView(desc);

      // The granted flags are read once here and captured by the row lambdas. They stay as drawn
      // until the next render, which onRequestPermissionsResult triggers.
      ViewGroup permCard = UI.card(this);

      // 1. Notifications
      boolean notifOk = hasNotifPerm();
      permCard.addView(
          permRow(
              Icons.BELL,
              Tx.s(this, "Сповіщення", "Notifications"),
              Tx.s(this, "Миттєві повідомлення та вхідні аудіо/відеодзвінки", "Instant messages and incoming audio/video calls"),
              notifOk,
              x -> {
                // Below API 33 hasNotifPerm reports true, so this row shows as granted and the tap
                // does nothing.
                if (!notifOk && Build.VERSION.SDK_INT >= 33) {
                  requestSinglePerm(android.Manifest.permission.POST_NOTIFICATIONS, 101);
                }
              }));

      // 2. Files & media (acknowledgement only, no runtime request)
      permCard.addView(
          permRow(
              Icons.FOLDER,
              Tx.s(this, "Файли та медіа", "Files & Media"),
              Tx.s(this, "Надсилання, збереження та вбудований перегляд файлів до 5 ГБ", "Sending, saving, and built-in viewing of files up to 5 GB"),
              filesAck,
              x -> {
                // Files has no runtime request; the tap only sets the acknowledgement and redraws.
                // Since filesAck starts true, the row already looks granted.
                filesAck = true;
                render();
              }));

      // 3. Microphone
      boolean micOk = hasMicPerm();
      permCard.addView(
          permRow(
              Icons.MIC,
              Tx.s(this, "Мікрофон", "Microphone"),
              Tx.s(this, "Голосові повідомлення та захищені аудіодзвінки", "Voice messages and encrypted audio calls"),
              micOk,
              x -> {
                if (!micOk) {
                  requestSinglePerm(android.Manifest.permission.RECORD_AUDIO, 102);
                }
              }));

      // 4. Camera
      boolean camOk = hasCamPerm();
      permCard.addView(
          permRow(
              Icons.VIDEO,
              Tx.s(this, "Відео та камера", "Video & Camera"),
              Tx.s(this, "Захищені відеодзвінки, фото та сканування QR-кодів", "Encrypted video calls, photos, and QR code scanning"),
              camOk,
              x -> {
                if (!camOk) {
                  requestSinglePerm(android.Manifest.permission.CAMERA, 103);
                }
              }));

      col.addView(permCard);

      // The files row is left out, so the button label and the Continue later button depend only
      // on the three runtime permissions.
      boolean allGranted = notifOk && micOk && camOk;
      View btn =
          UI.btn(
              this,
              allGranted
                  ? Tx.s(this, "Продовжити до входу →", "Continue to Sign In →")
                  : Tx.s(this, "Надати дозволи та продовжити", "Allow permissions & continue"),
              true);
      btn.setOnClickListener(v -> {
        // Always goes through requestAllOnboardingPerms. That method asks only for what is missing
        // and advances at once when nothing is.
        requestAllOnboardingPerms();
      });
      col.addView(btn);

      // Continue later skips any request and goes straight to the email step.
      if (!allGranted) {
        View laterBtn =
            UI.btn(
                this,
                Tx.s(this, "Продовжити пізніше", "Continue later"),
                false);
        laterBtn.setOnClickListener(v -> {
          step = S_EMAIL;
          render();
        });
        col.addView(laterBtn);
      }

      View backBtn =
          UI.btn(this, "← " + getString(R.string.nx_back), false);
      backBtn.setOnClickListener(v -> {
        slide = 1;
        render();
      });
      col.addView(backBtn);
    }
  }

  /** Helper checking if a runtime permission is granted **/
  public boolean hasPerm(String perm) {
    // Compares the result against PERMISSION_GRANTED, so a denied permission and a never-asked one
    // both give false.
    return checkSelfPermission(perm) == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  public boolean hasNotifPerm() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
    // granted.
    if (Build.VERSION.SDK_INT < 33) return true;
    return hasPerm(android.Manifest.permission.POST_NOTIFICATIONS);
  }

  public boolean hasMicPerm() {
    return hasPerm(android.Manifest.permission.RECORD_AUDIO);
  }

  public boolean hasCamPerm() {
    return hasPerm(android.Manifest.permission.CAMERA);
  }

  /** Card row displaying one permission and whether it is granted */
  public View permRow(
      int iconId, String title, String desc, boolean granted, View.OnClickListener action) {
    // Background, icon box, icon color and the state label all depend on granted. A granted row
    // gets green tones and a check mark; otherwise it gets accent colors and an Allow label. The
    // whole row is the click target for action.
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    int p = UI.dp(this, 10);
    row.setPadding(p, p, p, p);
    row.setBackground(
        UI.ripple(
            this, UI.rr(this, granted ? 0xFF15251D : 0xFF1A1A1A, 18), 18));
    LinearLayout.LayoutParams rlp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rlp.topMargin = UI.dp(this, 6);
    // The layout params are set on the row itself, so it gets its top margin even when the caller
    // adds it without params.
    row.setLayoutParams(rlp);

    // Icon box
    FrameLayout iconBox = new FrameLayout(this);
    iconBox.setBackground(
        UI.rr(this, granted ? 0xFF1E3A2B : UI.ACCD, 20));
    int p2 = UI.dp(this, 9);
    iconBox.setPadding(p2, p2, p2, p2);

    Icons icon = new Icons(this, iconId, granted ? 0xFF4ADE80 : UI.ACC);
    iconBox.addView(
        icon,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));

    LinearLayout.LayoutParams ilp =
        new LinearLayout.LayoutParams(UI.dp(this, 38), UI.dp(this, 38));
    ilp.rightMargin = UI.dp(this, 12);
    row.addView(iconBox, ilp);

    LinearLayout txtCol = new LinearLayout(this);
    txtCol.setOrientation(LinearLayout.VERTICAL);

    TextView permTitle = UI.tv(this, title, 15, 0xFFFFFFFF, true);
    txtCol.addView(permTitle);

    TextView permDesc = UI.tv(this, desc, 12.5f, 0xFF9A9A9A, false);
    txtCol.addView(permDesc);

    row.addView(
        txtCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    TextView stateTv =
        UI.tv(
            this,
            granted
                ? "✓"
                : Tx.s(this, "Дозволити", "Allow"),
            12.5f,
            granted ? 0xFF4ADE80 : UI.ACC,
            true);
    stateTv.setBackground(
        UI.rr(
            this, granted ? 0xFF1E3A2B : 0xFF242424, 12));
    stateTv.setPadding(
        UI.dp(this, 10), UI.dp(this, 5),
        UI.dp(this, 10), UI.dp(this, 5));
    LinearLayout.LayoutParams st =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    st.leftMargin = UI.dp(this, 8);
    row.addView(stateTv, st);

    row.setOnClickListener(action);
    return row;
  }

  public void requestSinglePerm(String perm, int code) {
    // The result comes back to onRequestPermissionsResult, which only redraws for any code but
    // 100.
    requestPermissions(new String[] {perm}, code);
  }

  public void requestAllOnboardingPerms() {
    // Collects only the missing permissions. Notifications are included only on API 33 and up.
    ArrayList<String> toReq = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= 33 && !hasPerm(android.Manifest.permission.POST_NOTIFICATIONS)) {
      toReq.add(android.Manifest.permission.POST_NOTIFICATIONS);
    }
    if (!hasPerm(android.Manifest.permission.RECORD_AUDIO)) {
      toReq.add(android.Manifest.permission.RECORD_AUDIO);
    }
    if (!hasPerm(android.Manifest.permission.CAMERA)) {
      toReq.add(android.Manifest.permission.CAMERA);
    }

    if (!toReq.isEmpty()) {
      // The "asked" flag is stored before the dialog is shown.
      Store.pb("asked", true);
      requestPermissions(toReq.toArray(new String[0]), 100);
    } else {
      // Nothing is missing, so no dialog appears and the flow goes straight to sign-in.
      step = S_EMAIL;
      render();
    }
  }

  static final int PWT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

  public static String txt(EditText e) {
    // A missing field reads as empty text, so callers need no null check.
    return e == null ? "" : e.getText().toString();
  }

  void applyLanguage(String langCode, View v) {
    // recreate() builds a new instance, so step and slide start again from their initial values.
    // The user lands back on the picker with the new language applied and marked.
    Store.ps("lang", langCode);
    recreate();
  }

  public void onGoogle(ActivityResult r) {
    // Runs on the main thread. A null account shows the failure message, with DriveBackup.lastErr
    // appended in brackets when it is not empty. toast also clears the busy flag that onMain set.
    String acc = DriveBackup.accountFrom(r.getData());
    if (acc == null) {
      toast(
          getString(R.string.nx_gdrive_failed)
              + (DriveBackup.lastErr.isEmpty() ? "" : "\n[" + DriveBackup.lastErr + "]"));
      return;
    }
    setBusy(true);

    // Not restoring: just bind the backup account and continue
    if (!restore) {
      // With no restore pending, the account is only bound for backups, one backup starts in the
      // background and the main screen opens.
      DriveBackup.setAccount(acc);
      DriveBackup.nowAsync();
      toMain();
      return;
    }

    // Returning user: verify the backup password, then restore
    new Thread(
        () -> {
          try {
            // This worker thread ends every path in toast, which clears busy, or in toMain, which
            // ends the activity.
            byte[] blob = DriveBackup.download(acc);
            if (blob == null) {
              toast(R.string.nx_nobackup);
              return;
            }
            try {
              // Imports the backup with the password typed at sign-in. A SecurityException from
              // the import is reported as a wrong backup password.
              Transfer.imp(blob, pw);
            } catch (SecurityException e) {
              toast(R.string.nx_backup_pw);
              return;
            }
            // After import, the stored identity must equal the account id from log2. If it does
            // not, Store.reset wipes the imported data and the no-backup message is shown.
            if (!pUid.equals(Store.id())) {
              Store.reset();
              toast(R.string.nx_nobackup);
              return;
            }
            // The token held in pTok is applied only now, after that account's backup has been
            // restored.
            Auth.setToken(pTok);
            // The server-side name wins. When it is empty, the name from the imported data is
            // kept.
            Store.ps("name", pName.isEmpty() ? Store.name() : pName);
            DriveBackup.setAccount(acc);
            DriveBackup.setKey(pw);
            Conn.ensure();
            try {
              // Activation is best effort. A failure, or no reply within the 20000 ms wait, is
              // ignored and the flow continues.
              Conn.call(new JSONObject().put("op", "activate"), 20000);
            } catch (Exception ignored) {
            }
            DriveBackup.nowAsync();
            toMain();
          } catch (Exception e) {
            toast(R.string.nx_gdrive_failed);
          }
        }).start();
  }

  public void regThread() {
    // Blocking network call that must run off the main thread. It is started by register1 and from
    // freshStart's worker, and reports only through go, toast and showErr.
    try {
      long ts = System.currentTimeMillis();
      String myId = Store.id();
      // The signed text is "nx-reg|" plus this identity's id plus the timestamp. ts is also sent
      // as its own field alongside the signature.
      String sig = Crypto.b64(Crypto.sign(Store.signPriv(), Crypto.u8("nx-reg|" + myId + "|" + ts)));
      // Sends the value derived by Auth.pwk instead of pw itself, plus this device's public keys,
      // device name and chosen name.
      JSONObject r =
          Conn.rpc(
              new JSONObject()
                  .put("op", "reg1")
                  .put("email", email)
                  .put("pwk", Auth.pwk(email, pw))
                  .put("id", myId)
                  .put("sp", Store.sp())
                  .put("dh", Crypto.b64(Store.dhPub()))
                  .put("dt", Store.dhTs())
                  .put("name", name)
                  .put("device", DevSec.devName())
                  .put("ts", ts)
                  .put("sig", sig));
      // On success, the flow id and hint are kept for the mail-code step.
      if (r.optBoolean("ok")) {
        flow = r.getString("flow");
        hint = r.optString("hint");
        go(S_MAIL);
      } else {
        // An existing account shows a notice and moves to the password step, with the email still
        // set. Any other error goes through showErr.
        if ("exists".equals(err(r))) {
          toast(R.string.nx_exists);
          go(S_PASS);
        } else showErr(err(r));
      }
    } catch (Exception e) {
      toast(R.string.nx_net);
    }
  }

  /** Deletes the previous account under its token and registers this device fresh. */
  public void freshStart() {
    // Reached only from the restore screen after the confirmation dialog. The deletion uses the
    // held token and the same email and password that were used to log in.
    setBusy(true);
    new Thread(
        () -> {
          try {
            // Sent under the previous account's token to delete that account
            JSONObject r =
                Conn.rpcAs(
                    pTok,
                    new JSONObject()
                        .put("op", "delete_account")
                        .put("pwk", Auth.pwk(email, pw)));
            // If the server refuses the deletion, nothing local changes and the restore screen
            // stays.
            if (!r.optBoolean("ok")) {
              showErr(err(r));
              return;
            }

            // Clean slate for this device path
            restore = false;
            pTok = "";
            pUid = "";
            mode = "reg";
            name = pName.isEmpty() ? email.substring(0, email.indexOf('@')) : pName;
            Store.ps("name", name);
            // The previous account is gone, so the restore screen gives way to registration,
            // where a failed request below leaves the user.
            runOnUiThread(() -> { step = S_REG; render(); setBusy(true); });

            // Registration runs on this same worker thread; a successful reply moves on to the
            // mail-code step.
            regThread();
          } catch (Exception e) {
            toast(R.string.nx_net);
          }
        }).start();
  }

  public void go(int s) {
    // Step changes from worker threads all pass through here. busy is cleared before render, so
    // the new step starts enabled.
    runOnUiThread(
        () -> {
          busy = false;
          step = s;
          render();
        });
  }

  /** Maps a server error code to a message; unknown codes show the generic network error. */
  public void showErr(String code) {
    // Starts from the generic network message, so "net" and any unmatched code fall through to it.
    // "expired" and "tries" share one message.
    int r = R.string.nx_net;
    switch (code) {
      case "pw":
        r = R.string.nx_pw_wrong;
        break;
      case "locked":
        r = R.string.nx_locked;
        break;
      case "email":
        r = R.string.nx_email_bad;
        break;
      case "code":
        r = R.string.nx_code_bad;
        break;
      case "exists":
        r = R.string.nx_exists;
        break;
      case "expired":
      case "tries":
        r = R.string.nx_code_expired;
        break;
      case "nobackup":
        r = R.string.nx_nobackup;
        break;
      case "mail":
        r = R.string.nx_mail_failed;
        break;
      case "rate":
        r = R.string.nx_rate;
        break;
      // "net" and anything unknown -> generic
    }
    toast(r);
  }

  public void toast(int r) {
    // Both toast variants also clear busy, which is how background failures hand control back to
    // the user.
    runOnUiThread(
        () -> {
          setBusy(false);
          Toast.makeText(this, r, Toast.LENGTH_LONG).show();
        });
  }

  public void toast(String m) {
    runOnUiThread(
        () -> {
          setBusy(false);
          Toast.makeText(this, m, Toast.LENGTH_LONG).show();
        });
  }

  public void toMain() {
    runOnUiThread(
        () -> {
          // NEW_TASK with CLEAR_TASK drops this activity and anything under it, so Back from the
          // main screen cannot reach sign-in.
          startActivity(
              new Intent(this, MainActivity.class)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
          finish();
        });
  }

  /** renders the email -> password -> code flow, or the Drive backup step */
  public void render() {
    // Onboarding draws its own page; the rest of this method covers steps 0 to 4.
    if (step == S_ONBOARD) {
      renderOnboarding();
      return;
    }
    // Everything is rebuilt on each call. Only the email text survives a redraw, because it is put
    // back into the new field; password and code fields start empty.
    col.removeAllViews();

    // Title logo
    TextView logoMark =
        UI.tv(this, getString(R.string.app_name), 30, UI.ACC, true);
    logoMark.setGravity(Gravity.CENTER);
    col.addView(logoMark);

    // Info line for the current step
    String infoStr =
        step == S_PASS
            ? getString(R.string.nx_pass_info)
            : step == S_REG
            ? getString(R.string.nx_reg_info)
            : step == S_MAIL
            ? getString(R.string.nx_mail_info, hint)
            : step == S_GOOGLE
            ? getString(restore ? R.string.nx_gdrive_restore : R.string.nx_gdrive_info)
            : getString(R.string.nx_email_info);

    TextView sub = UI.tv(this, infoStr, 15, 0xFF9A9A9A, false);
    sub.setGravity(Gravity.CENTER);
    sub.setPadding(0, UI.dp(this, 10), 0, UI.dp(this, 14));
    col.addView(sub);

    int btnLab = R.string.nx_next;

    // field() appends to col in call order, so inputs land between the prompt and the status line.
    // The main button label is also picked per step.
    if (step == S_EMAIL) {
      fEmail = field("name@example.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      fEmail.setText(email);
    } else if (step == S_PASS) {
      fPw = field(getString(R.string.nx_password), PWT);
    } else if (step == S_REG) {
      fName = field(getString(R.string.nx_name), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
      fPw = field(getString(R.string.nx_password_new), PWT);
      fPw2 = field(getString(R.string.nx_password2), PWT);
      btnLab = R.string.nx_register;
    } else if (step == S_MAIL) {
      fCode = field(getString(R.string.nx_mail_code), InputType.TYPE_CLASS_NUMBER);
      btnLab = R.string.nx_confirm;
    } else if (step == S_GOOGLE) {
      btnLab = R.string.nx_gdrive_choose;
    }

    // status and main are recreated each time, and setBusy updates whichever ones are current.
    status = UI.tv(this, "", 14, 0xFF9A9A9A, false);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, UI.dp(this, 10), 0, 0);
    col.addView(status);

    main = UI.btn(this, getString(btnLab), true);
    LinearLayout.LayoutParams mb =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(this, 56));
    mb.topMargin = UI.dp(this, 16);
    col.addView(main, mb);
    main.setOnClickListener(v -> onMain());

    // This button returns to onboarding at slide 0, while the system Back lands on the permissions
    // slide.
    if (step == S_EMAIL) {
      View backBtn =
          UI.btn(
              this,
              "← "
                  + Tx.s(this, "Про додаток та дозволи", "Welcome & Permissions"),
              false);
      LinearLayout.LayoutParams bbl =
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(this, 50));
      bbl.topMargin = UI.dp(this, 10);
      col.addView(backBtn, bbl);
      backBtn.setOnClickListener(
          v -> {
            if (!busy) {
              step = S_ONBOARD;
              slide = 0;
              render();
            }
          });
    }
    // Hide the Drive button where Drive backup isn't supported
    if (step == S_GOOGLE && !DriveBackup.supported()) main.setVisibility(View.GONE);
    // With no restore pending, the Drive step can be skipped. confirmMail has already applied the
    // token before this step opens.
    if (step == S_GOOGLE && !restore) {
      View skip = UI.btn(this, getString(R.string.nx_gdrive_skip), false);
      LinearLayout.LayoutParams sp =
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(this, 52));
      sp.topMargin = UI.dp(this, 8);
      col.addView(skip, sp);
      skip.setOnClickListener(
          v -> {
            if (!busy) toMain();
          });
    }
    // With a restore pending there is no skip. The only ways on are choosing the backup account
    // or, after confirming, deleting the previous account through freshStart.
    if (step == S_GOOGLE && restore) {
      // offer deleting the previous account and registering this device fresh
      View fresh = UI.btn(this, getString(R.string.nx_gdrive_fresh), false);
      LinearLayout.LayoutParams fp =
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(this, 52));
      fp.topMargin = UI.dp(this, 8);
      col.addView(fresh, fp);
      fresh.setOnClickListener(
          v -> {
            if (busy) return;
            new AlertDialog.Builder(this)
                .setMessage(R.string.nx_fresh_q)
                .setPositiveButton(android.R.string.ok, (d, w) -> freshStart())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
          });
    }

    // A plain Back appears on the password, registration and code steps and on the restore screen;
    // the normal Drive step has none.
    if (step != S_EMAIL && (step != S_GOOGLE || restore)) {
      View backBtn = UI.btn(this, getString(R.string.nx_back), false);
      LinearLayout.LayoutParams bbl =
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(this, 52));
      bbl.topMargin = UI.dp(this, 8);
      col.addView(backBtn, bbl);
      backBtn.setOnClickListener(
          v -> {
            if (busy) return;
            // Back on the restore screen clears restore and returns to email. Back on the code
            // step keeps restore and goes to registration when mode is "reg", otherwise to the
            // password step.
            if (step != S_MAIL) restore = false;
            step = step == S_MAIL ? (mode.equals("reg") ? S_REG : S_PASS) : S_EMAIL;
            render();
          });
    }
  }

  public void onMain() {
    // Ignored while a request runs, so a double tap never sends twice.
    if (busy) return;
    switch (step) {
      case S_EMAIL:
        // Lower-cased with Locale.ROOT, so the result does not depend on the device language.
        email = txt(fEmail).toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s,;<>\"]+@[^@\\s,;<>\"]+\\.[^@\\s,;<>\"]{2,}")) {
          toast(R.string.nx_email_bad);
          return;
        }
        go(S_PASS);
        break;
      case S_PASS:
        pw = txt(fPw);
        // Only the length is checked, at least 8 characters. register1 applies the same rule.
        if (pw.length() < 8) {
          toast(R.string.nx_pw_short);
          return;
        }
        login1();
        break;
      case S_REG:
        register1();
        break;
      case S_MAIL:
        confirmMail();
        break;
      case S_GOOGLE:
        // busy stays set until onGoogle handles the chooser result.
        setBusy(true);
        DriveBackup.choose(this, gLauncher);
        break; // result → onGoogle
    }
  }

  public void setBusy(boolean b) {
    // Also disables and dims the main button and puts an ellipsis in the status line. Both views
    // are null-checked because they exist only once a sign-in step has been rendered.
    busy = b;
    if (main != null) {
      main.setEnabled(!b);
      main.setAlpha(b ? 0.5f : 1f);
    }
    if (status != null) status.setText(b ? "…" : "");
  }

  /**
   * Created on the mail-code step and read by confirmMail.
   */
  EditText fCode;

  public void login1() {
    // mode "log" makes confirmMail send log2 and sends Back from the code step to the password
    // step.
    setBusy(true);
    mode = "log";
    new Thread(
        () -> {
          try {
            JSONObject r =
                Conn.rpc(
                    new JSONObject()
                        .put("op", "log1")
                        .put("email", email)
                        .put("pwk", Auth.pwk(email, pw))
                        .put("device", DevSec.devName()));
            if (r.optBoolean("ok")) {
              flow = r.getString("flow");
              hint = r.optString("hint");
              go(S_MAIL);
            } else {
              // An unknown email ("nouser") opens registration with the same email. The password
              // must be typed again there, because the new fields start empty.
              if ("nouser".equals(err(r))) go(S_REG);
              else showErr(err(r));
            }
          } catch (Exception e) {
            toast(R.string.nx_net);
          }
        }).start();
  }

  public void register1() {
    // Checks run in order: name not empty, password at least 8 characters, both passwords equal.
    // The first failure shows its message and nothing is sent.
    name = txt(fName);
    pw = txt(fPw);
    String p2 = txt(fPw2);
    if (name.isEmpty()) {
      toast(R.string.nx_name_bad);
      return;
    }
    if (pw.length() < 8) {
      toast(R.string.nx_pw_short);
      return;
    }
    if (!pw.equals(p2)) {
      toast(R.string.lock_mismatch);
      return;
    }
    setBusy(true);
    mode = "reg";
    // The chosen name is saved locally before the request is sent.
    Store.ps("name", name);
    new Thread(this::regThread).start();
  }

  public void confirmMail() {
    String code = txt(fCode);
    // Exactly six characters are required: "12345" and "1234567" are rejected before any request.
    if (code.length() != 6) {
      toast(R.string.nx_code_bad);
      return;
    }
    setBusy(true);
    new Thread(
        () -> {
          try {
            // mode picks reg2 or log2. flow links the code to the earlier reg1 or log1 reply.
            boolean reg = mode.equals("reg");
            JSONObject op =
                new JSONObject()
                    .put("op", reg ? "reg2" : "log2")
                    .put("flow", flow)
                    .put("code", code)
                    .put("device", DevSec.devName());
            // A login carries either a link request or this device's id, never both.
            if (!reg) {
              // ask to link when not linked yet, otherwise state this device's id
              if (linkDev && !Store.isLinked()) op.put("link", true);
              else op.put("have", Store.devId());
            }
            JSONObject r = Conn.rpc(op);
            if (!r.optBoolean("ok")) {
              showErr(err(r));
              return;
            }
            // A successful reply must contain both token and id; if one is missing, getString
            // throws and the network error is shown.
            String token = r.getString("token"), uid = r.getString("id");

            // Linking this device to another account: store it as linked and continue
            if (!reg && linkDev && !uid.equals(Store.devId())) {
              // The link state is written with commit(), which completes before the token is set
              // and the main screen opens. dev_cert is emptied here.
              Store.p
                  .edit()
                  .putString("acc_id", uid)
                  .putBoolean("is_linked", true)
                  .putString("dev_cert", "")
                  .putString("name", r.optString("name", Store.name()))
                  .commit();
              Auth.setToken(token);
              Conn.ensure();
              toMain();
              return;
            }

            // A returning user on a new device: offer restoring the Drive backup or
            // starting fresh
            if (!reg && !uid.equals(Store.devId())) {
              // A login that returns another account id applies nothing yet. The reply is held in
              // these fields and the Drive step opens in restore mode.
              pTok = token;
              pUid = uid;
              pName = r.optString("name", "");
              restore = true;
              go(S_GOOGLE);
              return;
            }
            // Same account, or a registration: the token is applied right away.
            Auth.setToken(token);
            if (!reg) Store.ps("name", r.optString("name", Store.name()));
            // Without Drive support there is no backup step
            if (!DriveBackup.supported()) {
              // Without Drive support the flow ends here.
              Conn.ensure();
              toMain();
              return;
            }
            // The sign-in password becomes the backup key before the Drive step offers an account.
            DriveBackup.setKey(pw);
            Conn.ensure();
            // restore false makes the Drive step offer skip rather than fresh start.
            restore = false;
            go(S_GOOGLE);
          } catch (Exception e) {
            toast(R.string.nx_net);
          }
        }).start();
  }

  public String err(JSONObject r) {
    // A null reply, or one without "err", yields "net", which showErr turns into the generic
    // message.
    return r != null ? r.optString("err", "net") : "net";
  }

  public EditText field(String h, int type) {
    // Every field is styled alike and added to col at once, so the caller's call order decides
    // placement. The caller keeps the returned view and reads it later with txt.
    EditText e = new IncogEdit(this);
    e.setHint(h);
    e.setSingleLine(true);
    e.setTextSize(18);
    e.setTextColor(0xFFFFFFFF);
    e.setHintTextColor(0xFF9A9A9A);
    e.setInputType(type);
    e.setBackground(UI.rr(this, 0xFF111111, 28));
    e.setPadding(
        UI.dp(this, 20), UI.dp(this, 14),
        UI.dp(this, 20), UI.dp(this, 14));
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = UI.dp(this, 10);
    col.addView(e, lp);
    return e;
  }

  /** A feature row (icon, title, description) used on the onboarding slides */
  public View featureRow(int iconId, String title, String descr) {
    // Used by slides 0 and 1: a 40 dp icon box beside a text column that takes the remaining width
    // through weight 1.
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.TOP);
    row.setPadding(
        0, UI.dp(this, 10),
        0, UI.dp(this, 10));

    // Icon layout
    FrameLayout iconBox = new FrameLayout(this);
    iconBox.setBackground(UI.rr(this, UI.ACCD, 20));
    int p = UI.dp(this, 10);
    iconBox.setPadding(p, p, p, p);

    Icons ic = new Icons(this, iconId, UI.ACC);
    iconBox.addView(
        ic,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));

    LinearLayout.LayoutParams ilp =
        new LinearLayout.LayoutParams(UI.dp(this, 40), UI.dp(this, 40));
    ilp.rightMargin = UI.dp(this, 14);
    ilp.topMargin = UI.dp(this, 2);
    row.addView(iconBox, ilp);

    // Text layout
    LinearLayout txtCol = new LinearLayout(this);
    txtCol.setOrientation(LinearLayout.VERTICAL);

    TextView t = UI.tv(this, title, 15.5f, 0xFFFFFFFF, true);
    txtCol.addView(t);

    TextView d = UI.tv(this, descr, 13.5f, 0xFF9A9A9A, false);
    d.setPadding(0, UI.dp(this, 2), 0, 0);
    txtCol.addView(d);

    row.addView(txtCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    return row;
  }
}
