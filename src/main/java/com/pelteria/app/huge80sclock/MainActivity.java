/*
 * Runs a full-screen digital clock whose digits sit over faint "88" background digits, with the
 * weekday, date, AM/PM marker and next alarm around them. onResume copies the preferences into
 * fields (typeface, font scale, alphas, color, hour mode, blinking) and starts one static ticker
 * thread. About once a second the ticker calls updateTime, which posts a UI-thread task that
 * rebuilds the formatters, writes every text and calls applyStyle for sizes, colors and alphas. A
 * delayed check then shrinks the font by 10% and stores that correction whenever the hour or
 * minute view wraps. onStop and the settings button interrupt the ticker.
 */
package com.pelteria.app.huge80sclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelteria.app.clock.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the view references and the display state that onResume fills and that the per-second UI
 * task reads. That state is read only on the UI thread, because the ticker reaches it through
 * runOnUiThread.
 */
public class MainActivity extends Activity {

    /**
     * This format is used for "dateStyle" 0 and follows the device locale. The two fixed patterns
     * below serve styles 1 (day first) and 2 (month first).
     */
    private final DateFormat localeDateFormat = DateFormat.getDateInstance();
    private final SimpleDateFormat dotDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private final SimpleDateFormat usDateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.getDefault());
    /**
     * Both formats use the default locale, so the weekday name and the AM/PM marker follow the
     * device language whatever the "numeri" preference is.
     */
    private final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    private final SimpleDateFormat ampmFormat = new SimpleDateFormat("a", Locale.getDefault());

    /**
     * Formatting with Locale.US gives the ASCII strings "88" and "8". The ghost digits then have
     * the same glyphs as the Locale.US time digits drawn over them.
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private final String doubleEight = numberFormat.format(88);
    private final String singleEight = numberFormat.format(8);

    /**
     * The width is 0, so the weight alone sets each view's share of its row. A single-digit hour
     * takes weight 3 and a two-digit hour takes weight 5.
     */
    private final LinearLayout.LayoutParams narrowParams =
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0F);
    private final LinearLayout.LayoutParams wideParams =
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5.0F);

    /**
     * These fields are static, so all instances share them. onResume sets them from the "format"
     * and "blink" preferences, and each tick of updateTime reads them.
     */
    private static boolean hour24Mode, blinkSeparator;
    private float fontScale, digitSize, density, backgroundAlpha, textAlpha;
    private Intent settingsIntent;
    /**
     * settingsPending lets the animation-end callback start the settings screen only once per
     * click. blinkState flips on every tick while blinking is on and picks a colon or a blank
     * separator.
     */
    private boolean settingsPending, blinkState = true;
    private ImageView settingsButton, alarmIcon;
    private SharedPreferences prefs;
    private TextView hourView, dotView, minuteView, secondView, backgroundHourView, dateView, dayView,
            ampmView, alarmTimeView, backgroundMinuteView, backgroundSecondView, backgroundDotView;
    private RelativeLayout rootLayout;
    private Typeface typeface;
    /**
     * Static, so at most one ticker is kept, shared by all instances. onResume starts a new one
     * only when this is null or no longer alive.
     */
    private static Thread tickThread;
    /**
     * colorIndex selects the colorPalette entry. screenWidth and screenHeight are read again from
     * the display on every tick before applyStyle uses them.
     */
    private int colorIndex, screenWidth, screenHeight;
    private String ampm, weekday, dateText, hourText, minuteText, secondText, separatorText;
    private LinearLayout alarmLayout;
    private AlarmManager alarmManager;
    private AlarmManager.AlarmClockInfo nextAlarm;
    /**
     * updateTime rebuilds these on every tick, and applyStyle then reads hourFormat together with
     * now. applyStyle therefore depends on at least one updateTime pass having run before it.
     */
    private SimpleDateFormat hourFormat, minuteFormat, separatorFormat, secondFormat;
    private Date now;
    /**
     * Color strings selected by the "color" preference, indices 0 to 7. The array is static, so a
     * custom value written into the last slot stays for the life of the process.
     */
    private static final String[] colorPalette = {
            "#FF0000",
            "#00FF00",
            "#FFFF00",
            "#0000FF",
            "#FF00FF",
            "#FFFFFF",
            "#00BCD4",
            "#FF0000" // custom color, replaced in onResume
    };

    @Override
    public void onBackPressed() {
        // Closes this activity and every activity below it in the same task, instead of only
        // popping this one.
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before the content view is set, so this call must
        // stay above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // This typeface is only a first value. onResume replaces it from the "font" preference
        // before the first tick styles any view.
        typeface = Typeface.createFromAsset(getAssets(), "SFDigitalReadout-Medium.ttf");

        // Set screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Load all views
        hourView = findViewById(R.id.timeH);
        dotView = findViewById(R.id.timeDot);
        minuteView = findViewById(R.id.timeM);
        secondView = findViewById(R.id.timeS);
        dateView = findViewById(R.id.date);
        dayView = findViewById(R.id.day);
        ampmView = findViewById(R.id.ampmView);
        alarmTimeView = findViewById(R.id.alarmSetShow);
        alarmIcon = findViewById(R.id.alarmImage);
        backgroundHourView = findViewById(R.id.backgroundH);
        backgroundDotView = findViewById(R.id.backgroundDot);
        backgroundMinuteView = findViewById(R.id.backgroundM);
        backgroundSecondView = findViewById(R.id.backgroundS);
        alarmLayout = findViewById(R.id.alarmLayout);
        rootLayout = findViewById(R.id.allScreen);
        // While the root is clickable, a tap runs the handler that onResume installs. That handler
        // turns clicks off for 5 seconds and then turns them back on.
        rootLayout.setClickable(true);

        // put backgroundTextViews to '88'
        backgroundHourView.setText(doubleEight);
        // The ghost minute and second digits always show "88". The hour ghost is switched between
        // "8" and "88" on each tick in updateTime.
        backgroundMinuteView.setText(doubleEight);
        backgroundSecondView.setText(doubleEight);

        settingsButton = findViewById(R.id.pref2);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ticker is stopped before the settings screen opens. onResume finds the dead
                // thread on return and starts a new one.
                tickThread.interrupt();
                // Intent to open Preferences Activity
                settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                // rotate settings icon
                RotateAnimation settingsRotate = new RotateAnimation(0, 60, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                settingsRotate.setDuration(300);
                settingsRotate.setInterpolator(new LinearInterpolator());
                settingsPending = true;
                settingsButton.startAnimation(settingsRotate);
                settingsRotate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clearing the flag after startActivity means a repeated end callback
                        // cannot open a second settings screen for the same click.
                        if (settingsPending) {
                            startActivity(settingsIntent);
                            settingsPending = false;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        });
        //Create Shared Prefs
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Reset font size corrections and cycle time
        prefs.edit().putFloat("fixFont0", 1f).apply();
        // Every create resets the eight per-font shrink corrections to 1, so the automatic
        // shrinking in updateTime starts again from each font's base scale. Setting "cycle" to 0
        // makes the first ticker sleep a full 1000 ms.
        prefs.edit().putFloat("fixFont1", 1f).apply();
        prefs.edit().putFloat("fixFont2", 1f).apply();
        prefs.edit().putFloat("fixFont3", 1f).apply();
        prefs.edit().putFloat("fixFont4", 1f).apply();
        prefs.edit().putFloat("fixFont5", 1f).apply();
        prefs.edit().putFloat("fixFont6", 1f).apply();
        prefs.edit().putFloat("fixFont7", 1f).apply();
        prefs.edit().putLong("cycle", 0).apply();

        //DialogDisclaimer
        Calendar today = Calendar.getInstance();

        // The notice appears only when the "do not show" box was never left checked and the stored
        // day-of-year is not today's. Storing today's day first limits it to one showing per
        // day-of-year.
        if (!prefs.getBoolean("DisclaimerDialog", false)
                && prefs.getLong("dayNow", 0) != today.get(Calendar.DAY_OF_YEAR)) {
            prefs.edit().putLong("dayNow", today.get(Calendar.DAY_OF_YEAR)).apply();
            final Dialog dialog = new Dialog(this, R.style.PreferencesTheme);
            dialog.setContentView(R.layout.dialog_notte);
            TextView dialogTitleView = dialog.findViewById(R.id.titleNotteDialog);
            TextView dialogMessageView = dialog.findViewById(R.id.messageNotteDialog);
            CheckBox noShowCheckBox = dialog.findViewById(R.id.notteCheckBox);

            dialogTitleView.setText(getResources().getString(R.string.titleDisclaimerDialog));
            dialogMessageView.setText(getResources().getString(R.string.messageDisclaimerDialog));
            noShowCheckBox.setText(getResources().getString(R.string.textCheckBox));

            noShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The flag follows the checkbox as it is toggled. Unchecking before OK writes
                    // false again, so the notice can come back on a later day.
                    if (isChecked) {
                        prefs.edit().putBoolean("DisclaimerDialog", true).apply();
                    } else {
                        prefs.edit().putBoolean("DisclaimerDialog", false).apply();
                    }
                }
            });

            TextView okView = dialog.findViewById(R.id.okNotteDialog);
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume");
        // Sticky immersive mode hides the navigation bar. A swipe shows it only for a moment
        // before it hides again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.alpha));
        }
        // On the first run only, both "format" (24-hour) and "zeroH" (leading zero) are copied
        // from the system 24-hour setting. Later runs keep whatever values are stored.
        if (prefs.getBoolean("firstrun", true)) {
            if (android.text.format.DateFormat.is24HourFormat(this)) {
                prefs.edit().putBoolean("format", true).apply();
                prefs.edit().putBoolean("zeroH", true).apply();
            } else {
                prefs.edit().putBoolean("format", false).apply();
                prefs.edit().putBoolean("zeroH", false).apply();
            }
            prefs.edit().putBoolean("firstrun", false).apply();
        }
        // When "pref" is true the settings icon stays hidden until the screen is tapped. Otherwise
        // it is always visible.
        if (prefs.getBoolean("pref", false)) {
            settingsButton.setVisibility(View.INVISIBLE);
        } else {
            settingsButton.setVisibility(View.VISIBLE);
        }
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap brings the navigation bar back and fades in a hidden settings icon. It
                // also turns off root clicks so that repeated taps do not queue more restore
                // tasks.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                if (prefs.getBoolean("pref", false)) {
                    settingsButton.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in));
                    settingsButton.setVisibility(View.VISIBLE);
                }
                rootLayout.setClickable(false);
                // After 5000 ms the immersive flags are restored, a hidden-by-preference icon
                // fades out again and root clicks are re-enabled.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            getWindow().getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            if (prefs.getBoolean("pref", false)) {
                                settingsButton.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_out));
                                settingsButton.setVisibility(View.INVISIBLE);
                            }
                            rootLayout.setClickable(true);
                        } catch (Exception e) {
                            // This catch covers the delayed task running after the activity is
                            // already gone, so a late call cannot crash the app.
                            System.out.println("MainActivity era già chiusa");
                        }
                    }
                }, 5000);
            }
        });
        // Select font typeface
        switch (prefs.getInt("font", 0)) {
            // Each font pairs a base scale with its stored correction. For example, font 0 with
            // the correction at 1 gives 0.85, and after one automatic shrink (0.9) it gives 0.765.
            // A value outside 0 to 7 leaves typeface and fontScale as they were.
            case 0:
                typeface = Typeface.createFromAsset(getAssets(), "SFDigitalReadout-Medium.ttf");
                fontScale = 0.85F * prefs.getFloat("fixFont0", 1f);
                break;
            case 1:
                typeface = Typeface.createFromAsset(getAssets(), "FUTRFW.TTF");
                fontScale = 0.35F * prefs.getFloat("fixFont1", 1f);
                break;
            case 2:
                typeface = Typeface.createFromAsset(getAssets(), "monofonto.ttf");
                fontScale = 0.65F * prefs.getFloat("fixFont2", 1f);
                break;
            case 3:
                typeface = Typeface.createFromAsset(getAssets(), "whitrabt.ttf");
                fontScale = 0.6F * prefs.getFloat("fixFont3", 1f);
                break;
            case 4:
                typeface = Typeface.createFromAsset(getAssets(), "UbuntuMono-Regular.ttf");
                fontScale = 0.65F * prefs.getFloat("fixFont4", 1f);
                break;
            case 5:
                typeface = Typeface.DEFAULT;
                fontScale = 0.6F * prefs.getFloat("fixFont5", 1f);
                break;
            case 6:
                typeface = Typeface.createFromAsset(getAssets(), "B612Mono-Regular.ttf");
                fontScale = 0.52F * prefs.getFloat("fixFont6", 1f);
                break;
            case 7:
                typeface = Typeface.createFromAsset(getAssets(), "CourierPrime-Regular.ttf");
                fontScale = 0.6F * prefs.getFloat("fixFont7", 1f);
                break;
        }
        // Night mode dims the digits to 0.35 and hides the ghost digits. Otherwise the ghosts show
        // at 0.1 only when "numeri" is true and font 0 is selected.
        if (prefs.getBoolean("night", false)) {
            textAlpha = 0.35F;
            backgroundAlpha = 0F;
        } else {
            textAlpha = 1F;
            if (prefs.getBoolean("numeri", true) && prefs.getInt("font", 0) == 0) {
                backgroundAlpha = 0.1F;
            } else {
                backgroundAlpha = 0F;
            }
        }
        colorIndex = prefs.getInt("color", 0);
        if (colorIndex == 7) {
            // The mask drops the alpha byte and "%06X" zero-pads the rest. For example, a stored
            // 0xFF123456 becomes "#123456", which Color.parseColor later reads as opaque.
            colorPalette[7] = String.format("#%06X", 0xFFFFFF & prefs.getInt("customColor", Color.RED));
        }
        // These static fields steer the formatter choice in updateTime. A change made in settings
        // takes effect after the next onResume.
        hour24Mode = prefs.getBoolean("format", true);
        blinkSeparator = prefs.getBoolean("blink", false);
        // Preference 0 locks portrait, 1 locks landscape and 2 (the default) follows the sensor.
        // applyStyle switches on the same preference to pick its sizing rules.
        switch (prefs.getInt("orPref", 2)) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }
        // When "status" is false the status bar is hidden. When it is true the status bar is
        // shown.
        if (!prefs.getBoolean("status", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (prefs.getBoolean("date", true)) {
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }
        if (prefs.getBoolean("day", true)) {
            dayView.setVisibility(View.VISIBLE);
        } else {
            dayView.setVisibility(View.GONE);
        }

        // The seconds view and its ghost are hidden or shown together, so their layout stays
        // matched. In updateTime the same flag also changes the divisor in the digit-size formula.
        if (prefs.getBoolean("second", false)) {
            secondView.setVisibility(View.VISIBLE);
            backgroundSecondView.setVisibility(View.VISIBLE);
        } else {
            secondView.setVisibility(View.GONE);
            backgroundSecondView.setVisibility(View.GONE);
        }
        // The system display density converts the 40-unit size of the small texts in applyStyle
        // into pixels.
        density = Resources.getSystem().getDisplayMetrics().density;
        settingsButton.setBackgroundColor(Color.parseColor(colorPalette[colorIndex]));
        settingsButton.setAlpha(textAlpha);
        alarmIcon.setBackgroundColor(Color.parseColor(colorPalette[colorIndex]));
        alarmIcon.setAlpha(textAlpha);
        // All eight digit and separator views, ghosts included, get a software layer.
        hourView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        minuteView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        secondView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        backgroundHourView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        backgroundMinuteView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        backgroundSecondView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dotView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        backgroundDotView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // AlarmManager is fetched only from Lollipop on. updateTime keeps the same version check
        // before it calls getNextAlarmClock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }
        // A ticker is started only if none exists or the previous one has ended, for example after
        // onStop interrupted it. A live ticker is kept rather than doubled.
        if (tickThread == null) {
            tickThread = new Thread(new ClockTicker());
            tickThread.start();
        } else {
            if (!tickThread.isAlive()) {
                tickThread = new Thread(new ClockTicker());
                tickThread.start();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Interrupting sets the flag that the ticker's loop checks, or it wakes the ticker from
        // sleep. Either way the loop ends and no more UI updates are posted while stopped.
        tickThread.interrupt();
    }

    /**
     * Called once per loop of the ticker. All work is posted to the UI thread, because the views
     * and shared fields are touched only there.
     */
    private void updateTime() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The start time lets the end of this task store how long it took. The ticker
                    // subtracts that value from its next one-second sleep.
                    long startTime = System.currentTimeMillis();
                    now = new Date();
                    // The formatters come from three choices: 24- or 12-hour, blinking or steady
                    // separator, and "numeri". When "numeri" is set, Locale.US yields ASCII digits
                    // that match the "88" ghosts; otherwise the device locale is used. "zeroH"
                    // picks a two-digit hour ("HH" or "hh") over a minimal one.
                    if (hour24Mode) {
                        ampmView.setVisibility(View.INVISIBLE);
                        if (!blinkSeparator) {
                            if (prefs.getBoolean("numeri", true)) {
                                if (prefs.getBoolean("zeroH", true)) {
                                    hourFormat = new SimpleDateFormat("HH", Locale.US);
                                } else {
                                    hourFormat = new SimpleDateFormat("H", Locale.US);
                                }
                                // A colon is not a pattern letter, so this format always prints
                                // ":" whatever the time. The blank formats below print a single
                                // space in the same way.
                                separatorFormat = new SimpleDateFormat(":", Locale.US);
                                minuteFormat = new SimpleDateFormat("mm", Locale.US);
                                secondFormat = new SimpleDateFormat("ss", Locale.US);
                            } else {
                                if (prefs.getBoolean("zeroH", true)) {
                                    hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
                                } else {
                                    hourFormat = new SimpleDateFormat("H", Locale.getDefault());
                                }
                                separatorFormat = new SimpleDateFormat(":", Locale.getDefault());
                                minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                                secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                            }
                        } else {
                            // With blinking on, a false state gives a blank separator and sets the
                            // state true, and the next tick gives ":" and sets it false again. The
                            // separator therefore alternates once per tick.
                            if (!blinkState) {
                                if (prefs.getBoolean("numeri", true)) {
                                    if (prefs.getBoolean("zeroH", true)) {
                                        hourFormat = new SimpleDateFormat("HH", Locale.US);
                                    } else {
                                        hourFormat = new SimpleDateFormat("H", Locale.US);
                                    }
                                    separatorFormat = new SimpleDateFormat(" ", Locale.US);
                                    minuteFormat = new SimpleDateFormat("mm", Locale.US);
                                    secondFormat = new SimpleDateFormat("ss", Locale.US);
                                } else {
                                    if (prefs.getBoolean("zeroH", true)) {
                                        hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
                                    } else {
                                        hourFormat = new SimpleDateFormat("H", Locale.getDefault());
                                    }
                                    separatorFormat = new SimpleDateFormat(" ", Locale.getDefault());
                                    minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                                    secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                                }
                                blinkState = true;
                            } else {
                                if (prefs.getBoolean("numeri", true)) {
                                    if (prefs.getBoolean("zeroH", true)) {
                                        hourFormat = new SimpleDateFormat("HH", Locale.US);
                                    } else {
                                        hourFormat = new SimpleDateFormat("H", Locale.US);
                                    }
                                    separatorFormat = new SimpleDateFormat(":", Locale.US);
                                    minuteFormat = new SimpleDateFormat("mm", Locale.US);
                                    secondFormat = new SimpleDateFormat("ss", Locale.US);
                                } else {
                                    if (prefs.getBoolean("zeroH", true)) {
                                        hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
                                    } else {
                                        hourFormat = new SimpleDateFormat("H", Locale.getDefault());
                                    }
                                    separatorFormat = new SimpleDateFormat(":", Locale.getDefault());
                                    minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                                    secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                                }
                                blinkState = false;
                            }
                        }
                    } else {
                        // In 12-hour mode the AM/PM marker is shown and updated on each tick. In
                        // 24-hour mode it is made invisible rather than removed.
                        ampmView.setVisibility(View.VISIBLE);
                        ampm = ampmFormat.format(now);
                        ampmView.setText(ampm);
                        if (!blinkSeparator) {
                            if (prefs.getBoolean("numeri", true)) {
                                if (prefs.getBoolean("zeroH", true)) {
                                    hourFormat = new SimpleDateFormat("hh", Locale.US);
                                } else {
                                    hourFormat = new SimpleDateFormat("h", Locale.US);
                                }
                                separatorFormat = new SimpleDateFormat(":", Locale.US);
                                minuteFormat = new SimpleDateFormat("mm", Locale.US);
                                secondFormat = new SimpleDateFormat("ss", Locale.US);
                            } else {
                                if (prefs.getBoolean("zeroH", true)) {
                                    hourFormat = new SimpleDateFormat("hh", Locale.getDefault());
                                } else {
                                    hourFormat = new SimpleDateFormat("h", Locale.getDefault());
                                }
                                separatorFormat = new SimpleDateFormat(":", Locale.getDefault());
                                minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                                secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                            }
                        } else {
                            if (!blinkState) {
                                if (prefs.getBoolean("numeri", true)) {
                                    if (prefs.getBoolean("zeroH", true)) {
                                        hourFormat = new SimpleDateFormat("hh", Locale.US);
                                    } else {
                                        hourFormat = new SimpleDateFormat("h", Locale.US);
                                    }
                                    separatorFormat = new SimpleDateFormat(" ", Locale.US);
                                    minuteFormat = new SimpleDateFormat("mm", Locale.US);
                                    secondFormat = new SimpleDateFormat("ss", Locale.US);
                                } else {
                                    if (prefs.getBoolean("zeroH", true)) {
                                        hourFormat = new SimpleDateFormat("hh", Locale.getDefault());
                                    } else {
                                        hourFormat = new SimpleDateFormat("h", Locale.getDefault());
                                    }
                                    separatorFormat = new SimpleDateFormat(" ", Locale.getDefault());
                                    minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                                    secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                                }
                                blinkState = true;
                            } else {
                                if (prefs.getBoolean("numeri", true)) {
                                    if (prefs.getBoolean("zeroH", true)) {
                                        hourFormat = new SimpleDateFormat("hh", Locale.US);
                                    } else {
                                        hourFormat = new SimpleDateFormat("h", Locale.US);
                                    }
                                    separatorFormat = new SimpleDateFormat(":", Locale.US);
                                    minuteFormat = new SimpleDateFormat("mm", Locale.US);
                                    secondFormat = new SimpleDateFormat("ss", Locale.US);
                                } else {
                                    if (prefs.getBoolean("zeroH", true)) {
                                        hourFormat = new SimpleDateFormat("hh", Locale.getDefault());
                                    } else {
                                        hourFormat = new SimpleDateFormat("h", Locale.getDefault());
                                    }
                                    separatorFormat = new SimpleDateFormat(":", Locale.getDefault());
                                    minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
                                    secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
                                }
                                blinkState = false;
                            }
                        }
                    }
                    // The hour ghost shows "8" only when leading zeros are off and the formatted
                    // hour is below 10. For example, 9:05 without zeroH gives "9" over "8", and
                    // 10:05 gives "10" over "88".
                    if (!prefs.getBoolean("zeroH", true) && Integer.parseInt(hourFormat.format(now)) < 10)
                        backgroundHourView.setText(singleEight);
                    else
                        backgroundHourView.setText(doubleEight);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // show_alarm 0 shows icon and time, 1 shows only the icon, and 2 hides
                        // both, as does having no alarm. The click listener on the alarm area is
                        // set again on each tick while an alarm exists.
                        nextAlarm = alarmManager.getNextAlarmClock();
                        if (nextAlarm == null || prefs.getInt("show_alarm", 0) == 2) {
                            alarmIcon.setVisibility(View.GONE);
                            alarmTimeView.setVisibility(View.GONE);
                        } else {
                            alarmIcon.setVisibility(View.VISIBLE);
                            alarmLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openAlarmSettings();
                                }
                            });
                            if (prefs.getInt("show_alarm", 0) == 1) {
                                alarmTimeView.setVisibility(View.GONE);
                            } else {
                                long alarmMillis = nextAlarm.getTriggerTime();
                                Date nextAlarmDate = new Date(alarmMillis);
                                // With "five" on, an alarm at least 300 s away is shown 300000 ms
                                // (5 minutes) later. For example, an alarm at 07:00 shows as
                                // 07:05, but one due in 4 minutes shows unchanged.
                                if (prefs.getBoolean("five", false) && ((nextAlarmDate.getTime() - now.getTime()) / 1000) >= 300) {
                                    nextAlarmDate = new Date(alarmMillis + 300000);
                                }
                                SimpleDateFormat alarmDateFormat;
                                // The alarm text follows the same "format", "numeri" and "zeroH"
                                // choices as the clock. The 12-hour patterns add the AM/PM marker
                                // after a second colon.
                                if (prefs.getBoolean("format", true)) {
                                    if (prefs.getBoolean("numeri", true)) {
                                        if (prefs.getBoolean("zeroH", true)) {
                                            alarmDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
                                        } else {
                                            alarmDateFormat = new SimpleDateFormat("H:mm", Locale.US);
                                        }
                                    } else {
                                        if (prefs.getBoolean("zeroH", true)) {
                                            alarmDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                        } else {
                                            alarmDateFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
                                        }
                                    }
                                } else {
                                    if (prefs.getBoolean("numeri", true)) {
                                        if (prefs.getBoolean("zeroH", true)) {
                                            alarmDateFormat = new SimpleDateFormat("hh:mm:a", Locale.US);
                                        } else {
                                            alarmDateFormat = new SimpleDateFormat("h:mm:a", Locale.US);
                                        }
                                    } else {
                                        if (prefs.getBoolean("zeroH", true)) {
                                            alarmDateFormat = new SimpleDateFormat("hh:mm:a", Locale.getDefault());
                                        } else {
                                            alarmDateFormat = new SimpleDateFormat("h:mm:a", Locale.getDefault());
                                        }
                                    }
                                }
                                alarmTimeView.setVisibility(View.VISIBLE);
                                alarmTimeView.setText(alarmDateFormat.format(nextAlarmDate));
                            }
                        }
                    } else {
                        // Before Lollipop the system's own formatted alarm string is shown as it
                        // is. A null or empty value hides both the icon and the text.
                        String alarmString = Settings.System.getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
                        if (alarmString == null || alarmString.equals("")) {
                            alarmTimeView.setVisibility(View.GONE);
                            alarmIcon.setVisibility(View.GONE);
                        } else {
                            alarmIcon.setVisibility(View.VISIBLE);
                            alarmTimeView.setVisibility(View.VISIBLE);
                            alarmTimeView.setText(alarmString);
                            alarmLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openAlarmSettings();
                                }
                            });
                        }
                    }

                    // The size is read again on every tick, so a rotation is picked up by the next
                    // update without extra handling.
                    Display display = getWindowManager().getDefaultDisplay();

                    Point size = new Point();
                    display.getSize(size);
                    screenWidth = size.x;
                    screenHeight = size.y;

                    // screenWidth / 14 is integer division, done before the float factors. For
                    // example, a 1080 px width gives 77 * 7.5 = 577.5 with seconds shown and 90 *
                    // 7.5 = 675 without.
                    if (prefs.getBoolean("second", false))
                        digitSize = (screenWidth / 14) * 5f * 3f / 2f;
                    else
                        digitSize = (screenWidth / 12) * 5f * 3f / 2f;

                    weekday = weekdayFormat.format(now);
                    dayView.setText(weekday);
                    hourText = hourFormat.format(now);
                    separatorText = separatorFormat.format(now);
                    minuteText = minuteFormat.format(now);
                    secondText = secondFormat.format(now);
                    //Date format Selection
                    switch (prefs.getInt("dateStyle", 0)) {
                        // Style 0 uses the locale's medium date, 1 uses day.month.year and 2 uses
                        // month.day.year. Any other value leaves the previous tick's date text in
                        // place.
                        case 0: {
                            dateText = localeDateFormat.format(now);
                            break;
                        }
                        case 1: {
                            dateText = dotDateFormat.format(now);
                            break;
                        }
                        case 2: {
                            dateText = usDateFormat.format(now);
                            break;
                        }
                    }
                    hourView.setText(hourText);
                    dotView.setText(separatorText);
                    backgroundDotView.setText(separatorText);
                    minuteView.setText(minuteText);
                    secondView.setText(secondText);
                    dateView.setText(dateText);
                    // Texts are set before styling, so the line-count check below measures the
                    // current digits at the new sizes.
                    applyStyle();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // After 400 ms the views have been laid out. If the hour or minute
                            // wrapped, the current font's stored correction and the live fontScale
                            // both drop by 10% (for example 1 to 0.9, then 0.81), and applyStyle
                            // runs again.
                            if (hourView.getLineCount() != 1 || minuteView.getLineCount() != 1) {
                                switch (prefs.getInt("font", 0)) {
                                    case 0: {
                                        prefs.edit().putFloat("fixFont0",
                                                (9f * prefs.getFloat("fixFont0", 1f) / 10f)).apply();
                                        break;
                                    }
                                    case 1: {
                                        prefs.edit().putFloat("fixFont1",
                                                (9f * prefs.getFloat("fixFont1", 1f) / 10f)).apply();
                                        break;
                                    }
                                    case 2: {
                                        prefs.edit().putFloat("fixFont2",
                                                (9f * prefs.getFloat("fixFont2", 1f) / 10f)).apply();
                                        break;
                                    }
                                    case 3: {
                                        prefs.edit().putFloat("fixFont3",
                                                (9f * prefs.getFloat("fixFont3", 1f) / 10f)).apply();
                                        break;
                                    }
                                    case 4: {
                                        prefs.edit().putFloat("fixFont4",
                                                (9f * prefs.getFloat("fixFont4", 1f) / 10f)).apply();
                                        break;
                                    }
                                    case 5: {
                                        prefs.edit().putFloat("fixFont5",
                                                (9f * prefs.getFloat("fixFont5", 1f) / 10f)).apply();
                                        break;
                                    }
                                    case 6: {
                                        prefs.edit().putFloat("fixFont6",
                                                (9f * prefs.getFloat("fixFont6", 1f) / 10f)).apply();
                                        break;
                                    }
                                    case 7: {
                                        prefs.edit().putFloat("fixFont7",
                                                (9f * prefs.getFloat("fixFont7", 1f) / 10f)).apply();
                                        break;
                                    }
                                }
                                fontScale = (9F * fontScale / 10F);
                                applyStyle();
                            }
                        }
                    }, 400);
                    // The stored duration is capped at 500 ms, so the ticker's next sleep, 1000
                    // minus this value, is never below 500 ms.
                    if (System.currentTimeMillis() - startTime > 500L) {
                        prefs.edit().putLong("cycle", 500L).apply();
                    } else {
                        prefs.edit().putLong("cycle", (System.currentTimeMillis() - startTime)).apply();
                    }
                } catch (Exception e) {
                    // Any exception is only printed and stops this tick's update. The ticker keeps
                    // running and tries again on its next pass.
                    System.out.println("Error main run " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sets pixel text sizes from screenWidth or digitSize times fontScale, then applies the
     * palette color, typeface and alpha to every text view. It reads hourFormat and now, so it
     * runs after updateTime has set them.
     */
    private void applyStyle() {

        // Case 0 (portrait) sizes the views from the screen width. Case 1 (landscape) uses
        // digitSize. Case 2 (sensor) chooses between the two by comparing width and height on each
        // call.
        switch (prefs.getInt("orPref", 2)) {
            case 0: {
                // In portrait the hour spans the full width and minutes, separator and seconds use
                // a half and a fifth of it, each times 1.2. For example, a 1080 px width at
                // fontScale 0.85 gives an hour size of 1101.6 px.
                hourView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        screenWidth * fontScale * 12f / 10f);
                minuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        screenWidth / 2F * fontScale * 12f / 10F);
                secondView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        screenWidth / 5F * fontScale * 12f / 10F);
                backgroundHourView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        screenWidth * fontScale * 12f / 10f);
                backgroundMinuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        screenWidth / 2F * fontScale * 12f / 10F);
                backgroundSecondView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        screenWidth / 5F * fontScale * 12f / 10F);
                dotView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        screenWidth / 2F * fontScale * 12f / 10F);
                backgroundDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        screenWidth / 2F * fontScale * 12F / 10f);

                // The seconds views move right by a quarter of digitSize * fontScale. For example,
                // 675 * 0.85 / 4 is about 143 px.
                secondView.setTranslationX(digitSize * fontScale / 4f);
                backgroundSecondView.setTranslationX(digitSize * fontScale / 4f);
                break;
            }
            case 1: {
                // In landscape the hour, minutes and separators share one size, and the seconds
                // take a quarter of it.
                hourView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                minuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                secondView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale / 4f);
                backgroundHourView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                backgroundMinuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                backgroundSecondView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale / 4f);
                dotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                backgroundDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                // The separator is lifted by 1/16 of the digit size, and its ghost moves by the
                // same amount, so the two stay aligned.
                dotView.setTranslationY(-digitSize * fontScale / 16);
                backgroundDotView.setTranslationY(-digitSize * fontScale / 16);
                // A single-digit hour without leading zero gets the narrow weight, so the row does
                // not leave a gap the width of one digit. The ghost uses the same params, so it
                // stays aligned.
                if (!prefs.getBoolean("zeroH", true) && Integer.parseInt(hourFormat.format(now)) < 10) {
                    hourView.setLayoutParams(narrowParams);
                    backgroundHourView.setLayoutParams(narrowParams);
                } else {
                    hourView.setLayoutParams(wideParams);
                    backgroundHourView.setLayoutParams(wideParams);
                }
                // Only font 6 moves the separator left, by 1/8 of the digit size. Every other font
                // resets the shift to 0, so an earlier shift does not linger after a font change.
                if (prefs.getInt("font", 0) == 6)
                    dotView.setTranslationX(-digitSize * fontScale / 8);
                else
                    dotView.setTranslationX(0);
                break;
            }
            case 2: {
                // A screen taller than it is wide takes the portrait sizing. Otherwise it takes
                // the landscape sizing, with the same formulas as cases 0 and 1.
                if (screenWidth < screenHeight) {
                    hourView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            screenWidth * fontScale * 12F / 10F);
                    minuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            screenWidth / 2F * fontScale * 12F / 10F);
                    secondView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            screenWidth / 5F * fontScale * 12F / 10F);
                    backgroundHourView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            screenWidth * fontScale * 12F / 10F);
                    backgroundMinuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            screenWidth / 2F * fontScale * 12F / 10F);
                    backgroundSecondView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            screenWidth / 5F * fontScale * 12F / 10F);
                    dotView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            screenWidth / 2F * fontScale * 12F / 10F);
                    backgroundDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            screenWidth / 2F * fontScale * 12F / 10F);

                    secondView.setTranslationX(digitSize * fontScale / 4f);
                    backgroundSecondView.setTranslationX(digitSize * fontScale / 4f);
                } else {
                    hourView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                    minuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                    secondView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale / 4f);
                    backgroundHourView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                    backgroundMinuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                    backgroundSecondView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale / 4f);
                    dotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                    backgroundDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize * fontScale);
                    dotView.setTranslationY(-digitSize * fontScale / 16);
                    backgroundDotView.setTranslationY(-digitSize * fontScale / 16);
                    if (!prefs.getBoolean("zeroH", true) && Integer.parseInt(hourFormat.format(now)) < 10) {
                        hourView.setLayoutParams(narrowParams);
                        backgroundHourView.setLayoutParams(narrowParams);
                    } else {
                        hourView.setLayoutParams(wideParams);
                        backgroundHourView.setLayoutParams(wideParams);
                    }
                    if (prefs.getInt("font", 0) == 6)
                        dotView.setTranslationX(-digitSize * fontScale / 8);
                    else
                        dotView.setTranslationX(0);
                }
            }
        }
        //Apply Typeface and Alpha to all elements
        alarmTimeView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        alarmTimeView.setTypeface(typeface);
        alarmTimeView.setAlpha(textAlpha);
        // The small texts use 40 * density * fontScale pixels. For example, a density of 2.0 and a
        // fontScale of 0.85 give 68 px.
        alarmTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale);

        hourView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        hourView.setTypeface(typeface);
        hourView.setAlpha(textAlpha);
        dotView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        dotView.setTypeface(typeface);
        dotView.setAlpha(textAlpha);
        minuteView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        minuteView.setTypeface(typeface);
        minuteView.setAlpha(textAlpha);
        secondView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        secondView.setTypeface(typeface);
        secondView.setAlpha(textAlpha);
        backgroundHourView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        backgroundHourView.setTypeface(typeface);
        // The ghost views take backgroundAlpha instead of textAlpha. That value is 0 in night mode
        // and for every font but 0, which hides them.
        backgroundHourView.setAlpha(backgroundAlpha);
        backgroundDotView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        backgroundDotView.setTypeface(typeface);
        backgroundDotView.setAlpha(backgroundAlpha);
        backgroundMinuteView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        backgroundMinuteView.setTypeface(typeface);
        backgroundMinuteView.setAlpha(backgroundAlpha);
        backgroundSecondView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        backgroundSecondView.setTypeface(typeface);
        backgroundSecondView.setAlpha(backgroundAlpha);
        dateView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        dateView.setTypeface(typeface);
        dateView.setAlpha(textAlpha);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale);

        dayView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        dayView.setTypeface(typeface);
        dayView.setAlpha(textAlpha);
        dayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale);
        ampmView.setTextColor(Color.parseColor(colorPalette[colorIndex]));
        ampmView.setTypeface(typeface);
        ampmView.setAlpha(textAlpha);
        ampmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * density * fontScale);
    }

    /**
     * The loop body for the static ticker thread. It only posts work and sleeps; all view changes
     * happen in the task that updateTime posts.
     */
    class ClockTicker implements Runnable {

        public void run() {

            // The loop checks the static tickThread's flag rather than the current thread's. The
            // interrupts from onStop and the settings button go to that same field.
            while (!tickThread.isInterrupted()) {

                updateTime();

                try {
                    // For example, a stored cycle of 120 ms gives an 880 ms sleep. Because the
                    // cycle is capped at 500, the sleep stays between 500 and 1000 ms.
                    Thread.sleep((1000 - prefs.getLong("cycle", 0)));
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the interrupt flag. Setting it again
                    // makes the loop condition false, so the thread ends instead of ticking on.
                    tickThread.interrupt();
                    System.out.println("Error sleep " + e.getMessage());
                }
            }
        }
    }

    /**
     * Opens the system alarm list from KitKat on, or the set-alarm screen before it, using request
     * code 5. If no app handles the intent, a dialog offers a store page for a clock app.
     */
    private void openAlarmSettings() {
        Intent openAlarms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            openAlarms = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        } else {
            openAlarms = new Intent(AlarmClock.ACTION_SET_ALARM);
        }
        // The check for a matching activity runs before starting the intent, so a device without a
        // clock app gets the dialog instead of an ActivityNotFoundException.
        if (openAlarms.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(openAlarms, 5);
        } else {
            AlertDialog.Builder noClock = new AlertDialog.Builder(this, R.style.PreferencesTheme);
            noClock.setTitle(getResources().getString(android.R.string.dialog_alert_title));
            noClock.setMessage(getResources().getString(R.string.no_alarm_system));
            noClock.setPositiveButton(getResources().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // The app-store URI scheme is tried first. If no app handles it,
                                // the same page opens as a web URL.
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.deskclock"));
                                // NO_HISTORY keeps the store page out of the back stack after the
                                // user leaves it. NEW_DOCUMENT with MULTIPLE_TASK opens it in its
                                // own task.
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException exception1) {
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.deskclock"));
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                startActivity(goToMarket);
                            }
                        }
                    });
            noClock.setNegativeButton(getResources().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel only closes the dialog and starts nothing.
                            dialog.dismiss();
                        }
                    });
            noClock.show();
        }
    }

}
