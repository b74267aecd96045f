/*
 * Shows a full-screen clock as an Android daydream. onAttachedToWindow loads the shared
 * preferences and picks the landscape or portrait layout. onDreamingStarted resets the per-font
 * size corrections, fixes the colour and starts a worker thread, whose ClockLoop calls
 * refreshClock about once a second. refreshClock posts all UI work to a main-looper handler, which
 * re-reads views and preferences, sizes text through applyTextLayout, and writes time, day, date
 * and next alarm. Preferences are the shared state: the posted work writes back a shrink factor
 * for wrapping text and its own run time, which the thread subtracts from its sleep.
 */
package com.pelteria.app.huge80sclock;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelteria.app.clock.R;
import com.github.rongi.rotate_layout.layout.RotateLayout;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Most fields below are rewritten on every refresh and used only on the main thread; preferences,
 * handler and updateThread are also read by the worker thread.
 */
public class ClockSaver extends DreamService {

  /**
   * Captured once per refresh, so the hour, colon, minute, second, am/pm, day and date texts and
   * applyTextLayout's single-digit test all come from the same instant.
   */
  private Date currentDate;
  private String dayText, hourText, minuteText,
    secondText, ampmText, colonText, dateText;
  /**
   * Rebuilt on every refresh from the format, blink, numeri and zeroH preferences; applyTextLayout
   * also formats with hourFormat, so these must be assigned before it runs.
   */
  private SimpleDateFormat hourFormat, colonFormat, minuteFormat,
    secondFormat;
  /**
   * dateStyle 0 uses this locale-default style; styles 1 and 2 use the fixed day-month-year and
   * month-day-year patterns below.
   */
  private final DateFormat defaultDateFormat = DateFormat.getDateInstance();
  private final SimpleDateFormat dateFormatDmy = new SimpleDateFormat
    ("dd.MM.yyyy", Locale.getDefault());
  private final SimpleDateFormat dateFormatMdy = new SimpleDateFormat
    ("MM.dd.yyyy", Locale.getDefault());
  private SharedPreferences preferences;
  /**
   * Abbreviated weekday name in the device locale, shown only when the day preference is on.
   */
  private final SimpleDateFormat dayFormat = new SimpleDateFormat
    ("EEE", Locale.getDefault());
  /**
   * Am/pm marker, used only in 12-hour mode and always in the device locale, whatever numeri says.
   */
  private final SimpleDateFormat ampmFormat = new SimpleDateFormat
    ("a", Locale.getDefault());
  /**
   * With Locale.US, 88 and 8 format to plain two- and one-character strings used as the faint
   * background digits; singleDigit replaces fullDigits when the hour has no leading zero and is
   * below 10.
   */
  private final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
  private final String fullDigits = numberFormat.format(88), singleDigit =
    numberFormat.format(8);

  /**
   * Weights for the hour views in the landscape layout: 3 when the hour is one digit, 5 otherwise,
   * so a single digit gets a smaller share of the row.
   */
  private final LinearLayout.LayoutParams narrowParams = new
    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3),
    wideParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5);


  /**
   * Indexed by the color preference. Entry 7 is overwritten in onDreamingStarted with the custom
   * colour, and because the array is static, that change stays in place for later instances in the
   * same process.
   */
  private static final String[] colorPalette = {
    "#FF0000",
    "#00FF00",
    "#FFFF00",
    "#0000FF",
    "#FF00FF",
    "#FFFFFF",
    "#00BCD4",
    "#FF0000"
  };

  /**
   * colorIndex is fixed for a dream session; screenWidth and screenHeight are re-read on each
   * refresh; rotationAngle is 0 or 180 and is added to the RotateLayout angle.
   */
  private int
    colorIndex,
    screenWidth, screenHeight, rotationAngle;

  /**
   * While blinking is on, colonBlinkState flips on each refresh, so the colon shows on one tick
   * and a space on the next.
   */
  private boolean
    use24Hour,
    blinkEnabled, colonBlinkState = true;

  private Point screenSize;
  private Typeface typeface;
  private ImageView rotaImageView, alarmImageView, nightImageView;
  private TextView timeHoursView, timeMinutesView, timeSecondsView,
    alarmTextView, backgroundHoursView, backgroundMinutesView,
    backgroundSecondsView, dateView, dayView, timeDotView, backgroundDotView,
    ampmView, orientationView;
  private RotateLayout rotateLayout;
  private RelativeLayout allScreenLayout;
  /**
   * fontScale is the font's base factor times its stored correction; foregroundAlpha applies to
   * the real text and icons, backgroundAlpha to the background digits; baseTextSize comes from the
   * longer screen side.
   */
  private float fontScale, backgroundAlpha, foregroundAlpha, density,
    baseTextSize;
  /**
   * Paces the refreshes; created in onDreamingStarted and interrupted when dreaming stops or the
   * window detaches.
   */
  private Thread updateThread;
  private AlarmManager alarmManager;
  private AlarmManager.AlarmClockInfo nextAlarmInfo;
  /**
   * Bound to the main looper, so the work posted by refreshClock runs on the UI thread even though
   * refreshClock is called from the worker.
   */
  private Handler handler;

  /**
   * Runs the actual clock loop
   */
  private class ClockLoop implements Runnable {

    /**
     * Refreshes, then sleeps for the rest of the second, until updateThread is interrupted.
     */
    @Override
    public void run() {
      // updateThread is the thread running this loop, so its interrupt flag is the stop signal.
      while (!updateThread.isInterrupted()) {
        refreshClock();
        try {

          // cycle holds how long the last UI refresh took, capped at 500 in refreshClock, so the
          // sleep stays between 500 and 1000 ms; a 120 ms refresh, for example, gives an 880 ms
          // sleep. It is reset to 0 when dreaming starts, so the first sleep is a full second.
          Thread.sleep(1000 - preferences.getLong("cycle",0));
        } catch (InterruptedException e) {
          // Thread.sleep clears the interrupt flag when it throws, so the flag is set again here;
          // without this, the while check would never see the stop request and the loop would go
          // on.
          updateThread.interrupt();
          System.out.println("Error sleep " + e.getMessage());
        }
      }
    }

  }

  /**
   * Refresh clock UI elements
   */
  private void refreshClock() {

    // Everything below touches views, so the whole refresh is posted to the main-looper handler
    // and this method returns at once on the worker thread.
    handler.post(
      new Runnable() {
        @Override
        public void run() {
          // Any exception in the refresh is caught and printed, so one failed tick does not stop
          // the ticks after it.
          try {
            // Start of the timing that is written to the cycle preference at the end of this
            // runnable.
            long startTime = System.currentTimeMillis();
            Display display = getWindowManager().getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;

            // Views are looked up again on every refresh because the rotate button replaces the
            // content view; fields kept from the earlier layout would point at views that are no
            // longer shown.
            backgroundHoursView = findViewById(R.id.backgroundH);
            backgroundDotView = findViewById(R.id.backgroundDot);
            backgroundMinutesView = findViewById(R.id.backgroundM);
            backgroundSecondsView = findViewById(R.id.backgroundS);
            timeHoursView = findViewById(R.id.timeH);
            timeDotView = findViewById(R.id.timeDot);
            timeMinutesView = findViewById(R.id.timeM);
            timeSecondsView = findViewById(R.id.timeS);
            dateView = findViewById(R.id.date);
            dayView = findViewById(R.id.day);
            ampmView = findViewById(R.id.ampmView);
            alarmTextView = findViewById(R.id.alarmSetShow);
            alarmImageView = findViewById(R.id.alarmImage);
            nightImageView = findViewById(R.id.nightSaver);
            rotaImageView = findViewById(R.id.ruotaSaver);
            rotateLayout = findViewById(R.id.SaverLayout);
            allScreenLayout = findViewById(R.id.allScreen);
            orientationView = findViewById(R.id.saver_orientation);

            // Listeners are attached again on each refresh so the newly found views have them
            // after a layout swap. Each press switches to the other layout, stores the choice in
            // orientazioneSaver (true means the landscape layout, as in onAttachedToWindow) and
            // moves giroTel through 0, 1, 2, 3 and back to 0.
            rotaImageView.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                if (preferences.getBoolean("orientazioneSaver", true)) {
                  setContentView(R.layout.activity_saver);
                  preferences.edit()
                    .putBoolean("orientazioneSaver", false).apply();
                } else {
                  setContentView(R.layout.activity_saver_land);
                  preferences.edit()
                    .putBoolean("orientazioneSaver", true).apply();
                }
                // The new layout has its own hint view, so it must be found again before it is
                // animated.
                orientationView = findViewById(R.id.saver_orientation);
                (preferences.getInt("giroTel", 0) < 3 ?
                  preferences.edit().putInt("giroTel",
                    preferences.getInt("giroTel", 0) + 1) :
                  preferences.edit().putInt("giroTel", 0)).apply();
                orientationView.startAnimation(AnimationUtils.loadAnimation(ClockSaver.this, R.anim.fade_in));
                orientationView.setVisibility(View.VISIBLE);
                // Every per-font correction goes back to 1, since a shrink found for one layout
                // need not suit the other; the delayed wrap check shrinks them again if text
                // wraps.
                preferences.edit().putFloat("fixFont0", 1).apply();
                preferences.edit().putFloat("fixFont1", 1).apply();
                preferences.edit().putFloat("fixFont2", 1).apply();
                preferences.edit().putFloat("fixFont3", 1).apply();
                preferences.edit().putFloat("fixFont4", 1).apply();
                preferences.edit().putFloat("fixFont5", 1).apply();
                preferences.edit().putFloat("fixFont6", 1).apply();
                preferences.edit().putFloat("fixFont7", 1).apply();
                // This click runs on the main thread, so a plain new Handler binds to that looper
                // and the fade-out after 5 seconds also runs there.
                new Handler().postDelayed(new Runnable() {
                  public void run() {
                    orientationView.startAnimation(AnimationUtils.loadAnimation(ClockSaver.this, R.anim.fade_out));
                    orientationView.setVisibility(View.INVISIBLE);
                  }
                }, 5000);
              }

            });

            // A tap anywhere brings the navigation bar back for five seconds.
            allScreenLayout.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {

                // Setting only the stable layout flag clears the ones the runnable below sets again.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  // Each setSystemUiVisibility call replaces the whole flag set, so on Android O
                  // and later only the light-navigation-bar flag is left until the delayed
                  // runnable below.
                  getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
                  getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                }
                // After 5 seconds the navigation bar is hidden again with sticky immersive flags;
                // if the dream window is already gone, the exception is caught and printed.
                new Handler().postDelayed(new Runnable() {
                  public void run() {
                    try {
                      getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                          View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    } catch (Exception e) {
                      System.out.println("clocksaver era già chiuso");
                    }
                  }
                }, 5000);
              }
            });
            // Each font has its own base size factor, multiplied by its fixFontN correction. A
            // font value outside 0 to 7 leaves typeface and fontScale as the previous refresh set
            // them.
            switch (preferences.getInt("font", 0)) {
              case 0:
                typeface = Typeface.createFromAsset(getAssets(), "SFDigitalReadout-Medium.ttf");
                fontScale = 0.85f * preferences.getFloat("fixFont0", 1);
                break;
              case 1:
                typeface = Typeface.createFromAsset(getAssets(), "FUTRFW.TTF");
                fontScale = preferences.getFloat("fixFont1", 1) * 0.35f;
                break;
              case 2:
                typeface = Typeface.createFromAsset(getAssets(), "monofonto.ttf");
                fontScale = preferences.getFloat("fixFont2", 1) * 0.65f;
                break;
              case 3:
                typeface = Typeface.createFromAsset(getAssets(), "whitrabt.ttf");
                fontScale = preferences.getFloat("fixFont3", 1) * 0.6f;
                break;
              case 4:
                typeface = Typeface.createFromAsset(getAssets(), "UbuntuMono-Regular.ttf");
                fontScale = preferences.getFloat("fixFont4", 1) * 0.65f;
                break;
              case 5:
                typeface = Typeface.DEFAULT;
                fontScale = preferences.getFloat("fixFont5", 1) * 0.6f;
                break;
              case 6:
                typeface = Typeface.createFromAsset(getAssets(), "B612Mono-Regular.ttf");
                fontScale = preferences.getFloat("fixFont6", 1) * 0.52f;
                break;
              case 7:
                typeface = Typeface.createFromAsset(getAssets(), "CourierPrime-Regular.ttf");
                fontScale = preferences.getFloat("fixFont7", 1) * 0.6f;
                break;
            }

            // giroTel 0 and 1 give 0 degrees, 2 and 3 give 180. Because the layout also toggles on
            // each press, starting from the landscape layout at 0, four presses give portrait 0,
            // landscape 180, portrait 180 and back to landscape 0.
            if (preferences.getInt("giroTel", 0) % 4 < 2)
              rotationAngle = 0; else rotationAngle = 180;
            // The extra 90 degrees turn the content when the layout does not match the screen: the
            // landscape layout on a tall screen, or the portrait layout on a wide one.
            // baseTextSize always uses the longer side, split into 14 parts with seconds or 12
            // without. The integer division comes first, so a 1920 px side gives 1920/14 = 137 and
            // 137*5*3/2 = 1027.5 with seconds, or 1920/12*5*3/2 = 1200 without.
            if (preferences.getBoolean("orientazioneSaver", true)) {
              if (screenWidth > screenHeight) {
                rotateLayout.setAngle(rotationAngle);
                baseTextSize = preferences.getBoolean("second", false) ?
                  screenWidth / 14 * 5 * 3 / 2.0f : screenWidth / 12 * 5 * 3 / 2.0f;
              } else {
                rotateLayout.setAngle(rotationAngle + 90);
                baseTextSize = preferences.getBoolean("second", false) ?
                  screenHeight / 14 * 5 * 3 / 2.0f : screenHeight / 12 * 5 * 3 / 2.0f;
              }
            } else {
              if (screenWidth > screenHeight) {
                rotateLayout.setAngle(rotationAngle + 90);
                baseTextSize = preferences.getBoolean("second", false) ?
                  screenWidth / 14 * 5 * 3 / 2.0f : screenWidth / 12 * 5 * 3 / 2.0f;
              } else {
                rotateLayout.setAngle(rotationAngle);
                baseTextSize = preferences.getBoolean("second", false) ?
                  screenHeight / 14 * 5 * 3 / 2.0f : screenHeight / 12 * 5 * 3 / 2.0f;
              }
            }

            // Every view gets the palette colour and this refresh's typeface. The small texts are
            // sized from density and fontScale: density 2 and fontScale 0.85 give 40*2*0.85 = 68
            // px.
            nightImageView.setBackgroundColor(Color.parseColor(colorPalette[colorIndex]));
            nightImageView.setAlpha(foregroundAlpha);
            alarmImageView.setBackgroundColor(Color.parseColor(colorPalette[colorIndex]));
            alarmImageView.setAlpha(foregroundAlpha);
            alarmTextView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            alarmTextView.setTypeface(typeface);
            alarmTextView.setAlpha(foregroundAlpha);
            alarmTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale);
            timeHoursView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            timeHoursView.setTypeface(typeface);
            timeHoursView.setAlpha(foregroundAlpha);
            timeDotView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            timeDotView.setTypeface(typeface);
            timeDotView.setAlpha(foregroundAlpha);
            timeMinutesView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            timeMinutesView.setTypeface(typeface);
            timeMinutesView.setAlpha(foregroundAlpha);
            timeSecondsView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            timeSecondsView.setTypeface(typeface);
            timeSecondsView.setAlpha(foregroundAlpha);
            backgroundHoursView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            backgroundHoursView.setTypeface(typeface);
            backgroundHoursView.setAlpha(backgroundAlpha);
            backgroundDotView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            backgroundDotView.setTypeface(typeface);
            backgroundDotView.setAlpha(backgroundAlpha);
            backgroundMinutesView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            backgroundMinutesView.setTypeface(typeface);
            backgroundMinutesView.setAlpha(backgroundAlpha);
            backgroundSecondsView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            backgroundSecondsView.setTypeface(typeface);
            backgroundSecondsView.setAlpha(backgroundAlpha);
            dateView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            dateView.setTypeface(typeface);
            dateView.setAlpha(foregroundAlpha);
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale);
            dayView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            dayView.setTypeface(typeface);
            dayView.setAlpha(foregroundAlpha);
            dayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale);
            ampmView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            ampmView.setTypeface(typeface);
            ampmView.setAlpha(foregroundAlpha);
            ampmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale);
            orientationView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
            orientationView.setTypeface(typeface);
            orientationView.setAlpha(foregroundAlpha);
            // The orientation hint uses 30 instead of 40, so at the same numbers it is 51 px.
            orientationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * density * fontScale);
            rotaImageView.setImageDrawable(getResources().getDrawable
              (R.drawable.screen_rotation));
            // For the custom entry, the icon tint comes straight from customColor, keeping its
            // alpha byte, while the text colours use the palette string built without it.
            if (colorIndex != 7)
              rotaImageView.setColorFilter(Color.parseColor
                (colorPalette[colorIndex])); else
              rotaImageView.setColorFilter(preferences.getInt("customColor", Color.RED));
            // The hint text is one of four string resources, chosen by layout and by whether the
            // angle is 0.
            if (preferences.getBoolean("orientazioneSaver", true)) {
              if (rotationAngle == 0)
                orientationView.setText(getResources().getString(R.string
                  .landscape)); else
                orientationView.setText(getResources().getString(R.string
                  .saver_or_orr_cap));
            } else {
              if (rotationAngle == 0)
                orientationView.setText(getResources().getString(R.string
                  .portrait)); else
                orientationView.setText(getResources().getString(R.string
                  .saver_or_ver_cap));
            }
            rotaImageView.setAlpha(foregroundAlpha);
            // Background digits default to two eights; the hour one may drop to a single eight
            // further down.
            backgroundHoursView.setText(fullDigits);
            backgroundMinutesView.setText(fullDigits);
            backgroundSecondsView.setText(fullDigits);
            // Both alphas are worked out here, after the setAlpha calls above, so they take effect
            // from the next refresh on. Night mode dims the real text to notteLum percent (35 by
            // default, giving 0.35) and hides the background digits. Otherwise the text is opaque,
            // and the background digits show at 0.1 only with numeri on and font 0.
            if (preferences.getBoolean("nightSaver", false)) {
              foregroundAlpha = (float) preferences.getInt("notteLum", 35) / 100;
              backgroundAlpha = 0f;
              nightImageView.setImageDrawable(getResources().getDrawable(R.drawable.moon));
            } else {
              foregroundAlpha = 1f;
              backgroundAlpha = preferences.getBoolean("numeri", true) && preferences.getInt("font", 0) == 0 ? 0.1f : 0f;
              nightImageView.setImageDrawable(getResources().getDrawable(R.drawable.sun));
            }
            timeHoursView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            timeMinutesView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            timeSecondsView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            backgroundHoursView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            backgroundMinutesView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            backgroundSecondsView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            timeDotView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            backgroundDotView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            use24Hour = preferences.getBoolean("format", true);
            blinkEnabled = preferences.getBoolean("blink", false);
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            currentDate = new Date();
            // The branches differ only in the hour pattern (HH or H in 24-hour mode, hh or h in
            // 12-hour mode, picked by zeroH), the colon text and the locale; numeri chooses
            // Locale.US over the device locale. SimpleDateFormat prints non-letter pattern
            // characters literally, so the ":" and " " patterns always give a colon or a space,
            // whatever the date.
            if (use24Hour) {
              ampmView.setVisibility(View.INVISIBLE);
              if (!blinkEnabled) {
                if (preferences.getBoolean("numeri", true)) {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("HH", Locale.US) : new SimpleDateFormat("H", Locale.US);
                  colonFormat = new SimpleDateFormat(":", Locale.US);
                  minuteFormat = new SimpleDateFormat("mm", Locale.US);
                  secondFormat = new SimpleDateFormat("ss", Locale.US);
                } else {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("HH", Locale.getDefault()) : new SimpleDateFormat("H", Locale.getDefault());
                  colonFormat = new SimpleDateFormat(":", Locale.getDefault());
                  minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                  secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                }
              } else if (!colonBlinkState) {
                if (preferences.getBoolean("numeri", true)) {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("HH", Locale.US) : new SimpleDateFormat("H", Locale.US);
                  colonFormat = new SimpleDateFormat(" ", Locale.US);
                  minuteFormat = new SimpleDateFormat("mm", Locale.US);
                  secondFormat = new SimpleDateFormat("ss", Locale.US);
                } else {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("HH", Locale.getDefault()) : new SimpleDateFormat("H", Locale.getDefault());
                  colonFormat = new SimpleDateFormat(" ", Locale.getDefault());
                  minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                  secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                }
                colonBlinkState = true;
              } else {
                if (preferences.getBoolean("numeri", true)) {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("HH", Locale.US) : new SimpleDateFormat("H", Locale.US);
                  colonFormat = new SimpleDateFormat(":", Locale.US);
                  minuteFormat = new SimpleDateFormat("mm", Locale.US);
                  secondFormat = new SimpleDateFormat("ss", Locale.US);
                } else {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("HH", Locale.getDefault()) : new SimpleDateFormat("H", Locale.getDefault());
                  colonFormat = new SimpleDateFormat(":", Locale.getDefault());
                  minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                  secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                }
                colonBlinkState = false;
              }
            } else {
              // The am/pm view is visible only in 12-hour mode, and its text is refreshed here
              // from this refresh's currentDate.
              ampmView.setVisibility(View.VISIBLE);
              ampmText = ampmFormat.format(currentDate);
              ampmView.setText(ampmText);
              if (!blinkEnabled) {
                if (preferences.getBoolean("numeri", true)) {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("hh", Locale.US) : new SimpleDateFormat("h", Locale.US);
                  colonFormat = new SimpleDateFormat(":", Locale.US);
                  minuteFormat = new SimpleDateFormat("mm", Locale.US);
                  secondFormat = new SimpleDateFormat("ss", Locale.US);
                } else {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("hh", Locale.getDefault()) : new SimpleDateFormat("h", Locale.getDefault());
                  colonFormat = new SimpleDateFormat(":", Locale.getDefault());
                  minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                  secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                }
              } else if (!colonBlinkState) {
                if (preferences.getBoolean("numeri", true)) {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("hh", Locale.US) : new SimpleDateFormat("h", Locale.US);
                  colonFormat = new SimpleDateFormat(" ", Locale.US);
                  minuteFormat = new SimpleDateFormat("mm", Locale.US);
                  secondFormat = new SimpleDateFormat("ss", Locale.US);
                } else {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("hh", Locale.getDefault()) : new SimpleDateFormat("h", Locale.getDefault());
                  colonFormat = new SimpleDateFormat(" ", Locale.getDefault());
                  minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                  secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                }
                colonBlinkState = true;
              } else {
                if (preferences.getBoolean("numeri", true)) {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("hh", Locale.US) : new SimpleDateFormat("h", Locale.US);
                  colonFormat = new SimpleDateFormat(":", Locale.US);
                  minuteFormat = new SimpleDateFormat("mm", Locale.US);
                  secondFormat = new SimpleDateFormat("ss", Locale.US);
                } else {
                  hourFormat = preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("hh", Locale.getDefault()) : new SimpleDateFormat("h", Locale.getDefault());
                  colonFormat = new SimpleDateFormat(":", Locale.getDefault());
                  minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                  secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                }
                colonBlinkState = false;
              }
            }
            // Without leading zeros, an hour below 10 formats as one digit, so the background hour
            // shows a single eight behind it; at 9:05 the H pattern gives 9, and singleDigit is
            // used.
            if (!preferences.getBoolean("zeroH", true) && Integer.parseInt
              (hourFormat.format(currentDate)) < 10)
              backgroundHoursView.setText(singleDigit); else
              backgroundHoursView.setText(fullDigits);
            // Must run after the format selection, because applyTextLayout formats the hour itself
            // to choose the hour weights.
            applyTextLayout();
            // From Lollipop on, the next alarm comes from AlarmManager: show_alarm 2 hides it, 1
            // shows only the icon, and any other value shows the icon and the time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              nextAlarmInfo = alarmManager.getNextAlarmClock();
              if (nextAlarmInfo != null && preferences.getInt("show_alarm", 0) != 2) {
                alarmImageView.setVisibility(View.VISIBLE);
                if (preferences.getInt("show_alarm", 0) == 1) {
                  alarmTextView.setVisibility(View.GONE);
                } else {
                  long alarmMillis = nextAlarmInfo.getTriggerTime();
                  Date shownAlarmDate = new Date(alarmMillis);
                  // With five on and the alarm at least 5 minutes away, the time shown is 300000
                  // ms (5 minutes) later: an alarm at 7:00 seen at 6:30 shows 7:05, but seen at
                  // 6:57 it shows 7:00.
                  if (preferences.getBoolean("five", false)
                    && (alarmMillis - currentDate.getTime()) / 1000 >= 60 * 5)
                    shownAlarmDate = new Date(alarmMillis + 300000);
                  // The 12-hour patterns put a colon before the marker, so 7:05 in the morning
                  // reads 07:05:AM with zeroH on under Locale.US.
                  SimpleDateFormat alarmFormat;
                  // The default is true, as for use24Hour, so the alarm follows the clock's format.
                  if (preferences.getBoolean("format", true))
                    alarmFormat = preferences.getBoolean("numeri", true) ? (preferences.getBoolean("zeroH", true) ?
                      new SimpleDateFormat("HH:mm", Locale.US) : new SimpleDateFormat("H:mm", Locale.US)) :
                      (preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("HH:mm", Locale.getDefault()) :
                        new SimpleDateFormat("H:mm", Locale.getDefault())); else
                    alarmFormat = preferences.getBoolean("numeri", true) ? (preferences.getBoolean("zeroH", true) ?
                      new SimpleDateFormat("hh:mm:a", Locale.US) : new SimpleDateFormat("h:mm:a", Locale.US)) :
                      (preferences.getBoolean("zeroH", true) ? new SimpleDateFormat("hh:mm:a", Locale.getDefault()) :
                        new SimpleDateFormat("h:mm:a", Locale.getDefault()));
                  alarmTextView.setVisibility(View.VISIBLE);
                  alarmTextView.setText(alarmFormat.format(shownAlarmDate));
                }
              } else {
                alarmImageView.setVisibility(View.GONE);
                alarmTextView.setVisibility(View.GONE);
              }
            } else {
              // Older releases use the system's preformatted alarm string as is; null or empty
              // hides both the icon and the text.
              String alarmString = Settings.System.getString
                (ClockSaver.this.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
              if (alarmString == null || alarmString.equals("")) {
                alarmTextView.setVisibility(View.GONE);
                alarmImageView.setVisibility(View.GONE);
              } else {
                alarmImageView.setVisibility(View.VISIBLE);
                alarmTextView.setVisibility(View.VISIBLE);
                alarmTextView.setText(alarmString);
              }
            }
            // Tapping the sun or moon switches night mode at once and stores it. The next refresh
            // applies these alphas, then recomputes them from the preferences, so the 0.1
            // background set here lasts one tick unless numeri is on and font is 0.
            nightImageView.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                if (preferences.getBoolean("nightSaver", false)) {
                  foregroundAlpha = 1f;
                  backgroundAlpha = 0.1f;
                  nightImageView.setImageDrawable(getResources().getDrawable(R.drawable.sun));
                  preferences.edit().putBoolean("nightSaver", false).apply();
                } else {
                  foregroundAlpha = (float) preferences.getInt("notteLum", 35) / 100;
                  backgroundAlpha = 0f;
                  nightImageView.setImageDrawable(getResources().getDrawable(R.drawable.moon));
                  preferences.edit().putBoolean("nightSaver", true).apply();
                }
              }
            });
            // The weekday shows only with the day preference on, which defaults to true.
            if (preferences.getBoolean("day", true)) {
              dayText = dayFormat.format(currentDate);
              dayView.setText(dayText);
              dayView.setVisibility(View.VISIBLE);
            } else dayView.setVisibility(View.GONE);
            // GONE rather than INVISIBLE, so the hidden second views take no room in the row.
            if (preferences.getBoolean("second", false)) {
              timeSecondsView.setVisibility(View.VISIBLE);
              backgroundSecondsView.setVisibility(View.VISIBLE);
            } else {
              timeSecondsView.setVisibility(View.GONE);
              backgroundSecondsView.setVisibility(View.GONE);
            }
            // A dateStyle outside 0 to 2 leaves dateText from the previous refresh, which is null
            // on the first one.
            if (preferences.getBoolean("date", true)) {
              switch (preferences.getInt("dateStyle", 0)) {
                case 0:
                  dateText = defaultDateFormat.format(currentDate);
                  break;
                case 1:
                  dateText = dateFormatDmy.format(currentDate);
                  break;
                case 2:
                  dateText = dateFormatMdy.format(currentDate);
                  break;
              }
              dateView.setText(dateText);
              dateView.setVisibility(View.VISIBLE);
            } else dateView.setVisibility(View.GONE);
            // The background colon gets the same text as the real one, so while blinking both
            // change together.
            hourText = hourFormat.format(currentDate);
            colonText = colonFormat.format(currentDate);
            minuteText = minuteFormat.format(currentDate);
            secondText = secondFormat.format(currentDate);
            timeHoursView.setText(hourText);
            timeDotView.setText(colonText);
            backgroundDotView.setText(colonText);
            timeMinutesView.setText(minuteText);
            timeSecondsView.setText(secondText);
            // After 400 ms, if the hours or minutes text has any line count other than one, the
            // current font's correction shrinks by a tenth: 1 becomes 0.9, then 0.81, and so on,
            // once per refresh, until both fit. The new factor enters fontScale on the next
            // refresh.
            new Handler().postDelayed(
              new Runnable() {
                public void run() {
                  if (timeHoursView.getLineCount() != 1 ||
                    timeMinutesView.getLineCount() != 1) {
                    switch (preferences.getInt("font", 0)) {
                      case 0:
                        preferences.edit().putFloat("fixFont0", preferences.getFloat("fixFont0", 1) * 9 / 10).apply();
                        break;
                      case 1:
                        preferences.edit().putFloat("fixFont1", preferences.getFloat("fixFont1", 1) * 9 / 10).apply();
                        break;
                      case 2:
                        preferences.edit().putFloat("fixFont2", preferences.getFloat("fixFont2", 1) * 9 / 10).apply();
                        break;
                      case 3:
                        preferences.edit().putFloat("fixFont3", preferences.getFloat("fixFont3", 1) * 9 / 10).apply();
                        break;
                      case 4:
                        preferences.edit().putFloat("fixFont4", preferences.getFloat("fixFont4", 1) * 9 / 10).apply();
                        break;
                      case 5:
                        preferences.edit().putFloat("fixFont5", preferences.getFloat("fixFont5", 1) * 9 / 10).apply();
                        break;
                      case 6:
                        preferences.edit().putFloat("fixFont6", preferences.getFloat("fixFont6", 1) * 9 / 10).apply();
                        break;
                      case 7:
                        preferences.edit().putFloat("fixFont7", preferences.getFloat("fixFont7", 1) * 9 / 10).apply();
                        break;
                    }
                  }
                }
              }, 400);

            // The run time of this runnable, capped at 500 ms, is what ClockLoop subtracts from
            // its one-second sleep; the 400 ms check above is only scheduled here, so its run is
            // not counted.
            if (System.currentTimeMillis() - startTime > 500)
              preferences.edit().putLong("cycle",500).apply();
            else preferences.edit().putLong("cycle",System.currentTimeMillis() - startTime).apply();

          } catch (Exception e) {
            System.out.println("Error main run " + e.getMessage());
          }

        }

      }
    );

  }

  /**
   * Sizes the clock texts from baseTextSize and fontScale, in one of two ways depending on the
   * layout; it needs hourFormat and currentDate already set for this refresh.
   */
  private void applyTextLayout() {

    // Portrait layout: hours at 1.2 times the scaled base, minutes and both colons at half that,
    // seconds at a fifth, and the seconds pushed right by an eighth of the scaled base. With
    // baseTextSize 1200 and fontScale 0.85, hours are 1224 px, minutes 612 px, seconds 244.8 px,
    // and the shift is 127.5 px.
    if (!preferences.getBoolean("orientazioneSaver", true)) {
      timeHoursView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * fontScale * 12 / 10.0f);
      timeMinutesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize / 2.0f * fontScale * 12 / 10.0f);
      timeSecondsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize / 5.0f * fontScale * 12 / 10.0f);
      backgroundHoursView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * fontScale * 12 / 10.0f);
      backgroundMinutesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize / 2.0f * fontScale * 12 / 10.0f);
      backgroundSecondsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize / 5.0f * fontScale * 12 / 10.0f);
      timeDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize / 2.0f * fontScale * 12 / 10.0f);
      backgroundDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize / 2.0f * fontScale * 12 / 10.0f);
      timeSecondsView.setTranslationX(baseTextSize * fontScale / 8);
      backgroundSecondsView.setTranslationX(baseTextSize * fontScale / 8);
    } else {
      // Landscape layout: hours, minutes and colons share one size and seconds take a quarter.
      // With the same numbers, that gives 1020 px and 255 px, and the colons are lifted by 1020/16
      // = 63.75 px.
      timeHoursView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * fontScale);
      timeMinutesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * fontScale);
      timeSecondsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * fontScale / 4);
      backgroundHoursView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * fontScale);
      backgroundMinutesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * fontScale);
      backgroundSecondsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * fontScale / 4);
      timeDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * fontScale);
      backgroundDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * fontScale);
      timeDotView.setTranslationY(-baseTextSize * fontScale / 16);
      backgroundDotView.setTranslationY(-baseTextSize * fontScale / 16);

      // Same single-digit test as in the refresh: a one-digit hour gets the weight-3 params and
      // any other hour gets weight 5, for both the real and the background hour.
      if (!preferences.getBoolean("zeroH", true) && Integer.parseInt
        (hourFormat.format(currentDate)) < 10) {
        timeHoursView.setLayoutParams(narrowParams);
        backgroundHoursView.setLayoutParams(narrowParams);
      } else {
        timeHoursView.setLayoutParams(wideParams);
        backgroundHoursView.setLayoutParams(wideParams);
      }

      // Only font 6 also shifts the colon right by an eighth of the scaled size; every other font
      // returns here.
      if (preferences.getInt("font", 0) != 6) return;
      timeDotView.setTranslationX(baseTextSize * fontScale / 8);

    }
  }

  /**
   * The system calls this before onDreamingStarted, so preferences is set here before the worker
   * thread or any refresh reads it.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    rotateLayout = findViewById(R.id.SaverLayout);
    // orientazioneSaver true, the default, picks the landscape layout; the rotate button flips it.
    setContentView(preferences.getBoolean("orientazioneSaver", true) ?
      R.layout.activity_saver_land : R.layout.activity_saver);
    // Interactive, so touches reach the rotate, night and whole-screen listeners instead of ending
    // the dream.
    setInteractive(true);
    setFullscreen(true);
    View decorView = getWindow().getDecorView();
    // The hiding flags are ORed into the existing ones, hiding both the status and navigation bars
    // and keeping them hidden after swipes.
    decorView.setSystemUiVisibility(
      decorView.getSystemUiVisibility() |
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The orientation hint stays hidden until a rotate press fades it in.
    orientationView = this.findViewById(R.id.saver_orientation);
    orientationView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // updateThread is created in onDreamingStarted. If the window detaches before dreaming ever
    // started, it is still null and there is nothing to stop.
    if (updateThread != null)
      updateThread.interrupt();
  }

  /**
   * Resets the per-session state, then starts the refresh loop.
   */
  @Override
  public void onDreamingStarted() {
    super.onDreamingStarted();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));

    // Each session starts with every per-font correction at 1 and cycle at 0, so sizes are found
    // again by the wrap check and the first sleep lasts a full second.
    preferences.edit().putFloat("fixFont0", 1).apply();
    preferences.edit().putFloat("fixFont1", 1).apply();
    preferences.edit().putFloat("fixFont2", 1).apply();
    preferences.edit().putFloat("fixFont3", 1).apply();
    preferences.edit().putFloat("fixFont4", 1).apply();
    preferences.edit().putFloat("fixFont5", 1).apply();
    preferences.edit().putFloat("fixFont6", 1).apply();
    preferences.edit().putFloat("fixFont7", 1).apply();
    preferences.edit().putLong("cycle", 0).apply();

    colorIndex = preferences.getInt("color", 0);
    // For the custom entry, the alpha byte is masked off and the rest is written as six hex
    // digits, so 0xFF123456 becomes #123456.
    if (colorIndex == 7)
      colorPalette[7] = String.format("#%06X", 0xFFFFFF & preferences.getInt
        ("customColor", Color.RED));

    // Display density of the system resources, used to size the small texts in pixels.
    density = Resources.getSystem().getDisplayMetrics().density;
    // The handler must exist before the thread starts, because the loop's first refresh posts to
    // it straight away.
    updateThread = new Thread(new ClockLoop());
    handler = new Handler(Looper.getMainLooper());
    updateThread.start();

  }

  /**
   * Ends the loop; onDetachedFromWindow interrupts too, so the thread stops on whichever event
   * comes first.
   */
  @Override
  public void onDreamingStopped() {
    updateThread.interrupt();
  }

}
