/*
 * Robolectric tests of the clock activity started from the launcher intent. start stores the
 * disclaimer keys and the test's settings, launches the activity and waits for one ticker refresh.
 * comeBack pauses, stores new settings and resumes without recreating the activity, so these tests
 * depend on the clock rereading its preferences on resume. Shared state includes the default
 * SharedPreferences, the JVM default TimeZone, which localHour changes and @After restores, and
 * the clock controller, which @After pauses, stops and destroys.
 */
package com.pelteria.app.huge80sclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelteria.app.clock.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Captured when the test instance is built, before any test can change it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Device.context());
    /**
     * Null until a test launches the clock. relaunch replaces it with a fresh activity.
     */
    private ActivityController<? extends Activity> clock;

    @After
    public void stopClock() {
        // Restored first so the next test starts in the real zone even if teardown throws.
        TimeZone.setDefault(zone);
        if (clock != null) {
            clock.pause().stop().destroy();
        }
    }

    /** Stores the settings as the settings screen does, then starts the clock and waits for a tick. */
    private void start(Object... settings) throws Exception {
        // Stored before the test's own settings so a test can override these keys.
        Device.store("firstrun", false, "DisclaimerDialog", true);
        Device.store(settings);
        clock = Device.launch();
        tick();
    }

    /** Leaves the clock and comes back with other settings, as after a visit to the settings screen. */
    private void comeBack(Object... settings) throws Exception {
        // The activity is not recreated. Any change the tests see must come from the resume path.
        clock.pause();
        Device.store(settings);
        clock.resume();
        tick();
    }

    /** Waits for the ticker's next refresh of the screen. */
    private void tick() throws InterruptedException {
        ((TextView) view(R.id.timeM)).setText("");
        // Same wait as in the saver tests: the minutes are cleared first, so only a fresh refresh
        // satisfies the condition.
        Device.until(() -> text(R.id.timeM).length() > 0);
    }

    private View view(int id) {
        return clock.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Puts the device in a time zone where it is now the given hour of the day. */
    private static void localHour(int hour) {
        // The current hour in UTC, from 0 to 23.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Maps any hour difference into an offset from -12 to +11. For hour 15 at 20 UTC: -5 % 24
        // is -5, +36 gives 31, % 24 gives 7, -12 gives -5, and 20 - 5 = 15. For 2 UTC: 13 + 36 =
        // 49, % 24 is 1, -12 gives -11, and 2 - 11 wraps to 15.
        int offset = ((hour - utcHour) % 24 + 36) % 24 - 12;
        // %+03d writes the sign and two digits, for example GMT-05:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
    }

    @Test
    public void launcherShowsCurrentHourAndMinutes() throws Exception {
        // No keys are stored before this launch, so the clock runs on its first-run defaults.
        clock = Device.launch();
        Device.until(() -> text(R.id.timeM).length() > 0);
        // The first run follows the system clock: 12-hour without a leading zero here.
        assertTrue(Device.now("h").contains(text(R.id.timeH)));
        assertTrue(Device.now("mm").contains(text(R.id.timeM)));
        assertEquals(":", text(R.id.timeDot));
    }

    @Test
    public void hourFollowsFormatAndLeadingZero() throws Exception {
        // At 15:00 the 24-hour and 12-hour forms differ ("15" against "3"), so the format setting
        // shows.
        localHour(15);
        start("format", true, "zeroH", false);
        assertEquals("15", text(R.id.timeH));
        // The faint background holds one 8 per hour digit: "88" for two digits, "8" for one.
        assertEquals("88", text(R.id.backgroundH));
        assertEquals(View.INVISIBLE, view(R.id.ampmView).getVisibility());

        // Only format changes. zeroH stays false from start.
        comeBack("format", false);
        assertEquals("3", text(R.id.timeH));
        assertEquals("8", text(R.id.backgroundH));
        assertEquals(View.VISIBLE, view(R.id.ampmView).getVisibility());
        assertEquals("PM", text(R.id.ampmView));

        // With format still false, the leading zero turns 3 into "03", and the background goes
        // back to two eights.
        comeBack("zeroH", true);
        assertEquals("03", text(R.id.timeH));
        assertEquals("88", text(R.id.backgroundH));
    }

    @Test
    public void secondsShownOrHidden() throws Exception {
        start("second", true);
        assertEquals(View.VISIBLE, view(R.id.timeS).getVisibility());
        assertTrue(Device.now("ss").contains(text(R.id.timeS)));

        comeBack("second", false);
        // Hiding the seconds removes both the digits and their background eights from the layout.
        assertEquals(View.GONE, view(R.id.timeS).getVisibility());
        assertEquals(View.GONE, view(R.id.backgroundS).getVisibility());
    }

    @Test
    public void blinkingSeparatorAlternates() throws Exception {
        start("blink", true);
        Set<String> separators = new HashSet<>();
        // Three samples over ticks must hold exactly ":" and " ", so the separator alternates
        // between refreshes.
        for (int i = 0; i < 3; i++) {
            separators.add(text(R.id.timeDot));
            tick();
        }
        assertEquals(new HashSet<>(Arrays.asList(":", " ")), separators);
    }

    @Test
    public void dateStylesAndHiddenDateAndDay() throws Exception {
        // dateStyle 1 gives day first, 2 gives month first and 0 gives the locale's default date
        // format.
        start("dateStyle", 1);
        assertTrue(Device.now("dd.MM.yyyy").contains(text(R.id.date)));
        assertTrue(Device.now("EEE").contains(text(R.id.day)));

        comeBack("dateStyle", 2);
        assertTrue(Device.now("MM.dd.yyyy").contains(text(R.id.date)));

        comeBack("dateStyle", 0);
        assertEquals(DateFormat.getDateInstance().format(new Date()), text(R.id.date));

        // dateStyle stays 0 from before. Hiding the date and day removes both views from the
        // layout.
        comeBack("date", false, "day", false);
        assertEquals(View.GONE, view(R.id.date).getVisibility());
        assertEquals(View.GONE, view(R.id.day).getVisibility());
    }

    @Test
    public void nightModeOrientationAndStatusBar() throws Exception {
        start();
        // The defaults are full digits, faint eights at 0.1, sensor orientation and
        // FLAG_FULLSCREEN set.
        assertEquals(1f, view(R.id.timeH).getAlpha(), 0.001);
        assertEquals(0.1f, view(R.id.backgroundH).getAlpha(), 0.001);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, clock.get().getRequestedOrientation());
        assertTrue(fullScreen());

        // night dims the digits to 0.35 and hides the eights. orPref 1 locks landscape, and status
        // true clears FLAG_FULLSCREEN so the status bar shows.
        comeBack("night", true, "orPref", 1, "status", true);
        assertEquals(0.35f, view(R.id.timeH).getAlpha(), 0.001);
        assertEquals(0f, view(R.id.backgroundH).getAlpha(), 0.001);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, clock.get().getRequestedOrientation());
        assertFalse(fullScreen());
    }

    private boolean fullScreen() {
        return (clock.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void customColorAndFontReachTheDigits() throws Exception {
        // color 7 selects the value stored under customColor.
        start("color", 7, "customColor", 0xFF123456, "font", 2);
        assertEquals(0xFF123456, ((TextView) view(R.id.timeH)).getCurrentTextColor());
        assertEquals("monofonto.ttf",
                shadowOf(((TextView) view(R.id.timeM)).getTypeface()).getFontDescription().getFamilyName());
        // The faint eights only line up with the default font.
        assertEquals(0f, view(R.id.backgroundH).getAlpha(), 0.001);
    }

    @Test
    public void nextAlarmShownAsChosen() throws Exception {
        // The 24-hour form with a leading zero makes the alarm read as HH:mm. With no alarm set,
        // the icon and text are gone.
        start("format", true, "zeroH", true);
        assertEquals(View.GONE, view(R.id.alarmImage).getVisibility());
        assertEquals(View.GONE, view(R.id.alarmSetShow).getVisibility());

        // Ten minutes ahead in real time. The next tick picks it up without a relaunch.
        long alarm = Device.realTime() + 10 * 60000;
        Device.setAlarm(alarm);
        tick();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        assertEquals(View.VISIBLE, view(R.id.alarmImage).getVisibility());
        assertEquals(format.format(new Date(alarm)), text(R.id.alarmSetShow));

        // Five minutes later while the alarm is at least five minutes away, the real time after.
        comeBack("five", true);
        // The alarm is ten minutes away, at least five, so the time shown is five minutes later
        // than the alarm.
        assertEquals(format.format(new Date(alarm + 5 * 60000)), text(R.id.alarmSetShow));
        // Only four minutes away, under five, so the real alarm time is shown.
        alarm = Device.realTime() + 4 * 60000;
        Device.setAlarm(alarm);
        tick();
        assertEquals(format.format(new Date(alarm)), text(R.id.alarmSetShow));

        // show_alarm 1 keeps only the icon, and 2 hides the icon too.
        comeBack("show_alarm", 1);
        assertEquals(View.VISIBLE, view(R.id.alarmImage).getVisibility());
        assertEquals(View.GONE, view(R.id.alarmSetShow).getVisibility());

        comeBack("show_alarm", 2);
        assertEquals(View.GONE, view(R.id.alarmImage).getVisibility());
    }

    @Test
    public void alarmTapOpensClockAppOrOffersOne() throws Exception {
        // An alarm an hour ahead gives the alarm row something to show before it is tapped.
        Device.setAlarm(Device.realTime() + 3600000);
        start();
        ShadowActivity screen = shadowOf(clock.get());

        // With no app that handles showing alarms, the tap opens a dialog. Its positive button
        // starts an activity for result that points to a store page.
        view(R.id.alarmLayout).performClick();
        Dialog noClock = ShadowDialog.getLatestDialog();
        assertTrue(noClock.isShowing());
        ((AlertDialog) noClock).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("market://details?id=com.google.android.deskclock",
                screen.getNextStartedActivityForResult().intent.getDataString());

        // Once an app handles ACTION_SHOW_ALARMS with the default category, the tap starts it
        // directly with request code 5.
        Device.installClockApp();
        view(R.id.alarmLayout).performClick();
        ShadowActivity.IntentForResult shown = screen.getNextStartedActivityForResult();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shown.intent.getAction());
        assertEquals(5, shown.requestCode);
    }

    @Test
    public void settingsButtonOpensSettingsOnce() throws Exception {
        start();
        view(R.id.pref2).performClick();
        // Lets 1000 ms of posted work run. The second empty getNextStartedActivity shows that one
        // tap started exactly one settings screen.
        Device.later(1000);
        ShadowActivity screen = shadowOf(clock.get());
        assertEquals(SettingsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void hiddenSettingsButtonShowsForFiveSecondsAfterATap() throws Exception {
        // pref true keeps the settings button invisible until the screen is tapped.
        start("pref", true);
        assertEquals(View.INVISIBLE, view(R.id.pref2).getVisibility());
        view(R.id.allScreen).performClick();
        assertEquals(View.VISIBLE, view(R.id.pref2).getVisibility());
        // Still visible at 4900 ms, and hidden by 5100 ms, so the button disappears after five
        // seconds.
        Device.later(4900);
        assertEquals(View.VISIBLE, view(R.id.pref2).getVisibility());
        Device.later(200);
        assertEquals(View.INVISIBLE, view(R.id.pref2).getVisibility());
    }

    @Test
    public void disclaimerOnceADayUntilItsBoxIsTicked() throws Exception {
        // No disclaimer keys are stored here, so the disclaimer dialog appears at launch.
        clock = Device.launch();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        disclaimer.findViewById(R.id.okNotteDialog).performClick();
        assertFalse(disclaimer.isShowing());

        relaunch();
        // A relaunch on the same day creates no new dialog, so the latest is still the first one.
        assertSame(disclaimer, ShadowDialog.getLatestDialog());

        // Writing 0 to dayNow makes the stored day differ from today, which brings the disclaimer
        // back.
        prefs.edit().putLong("dayNow", 0).commit();
        relaunch();
        disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        ((CheckBox) disclaimer.findViewById(R.id.notteCheckBox)).setChecked(true);
        // With its box ticked, OK stops the disclaimer for good. Resetting dayNow below no longer
        // shows a new dialog.
        disclaimer.findViewById(R.id.okNotteDialog).performClick();

        prefs.edit().putLong("dayNow", 0).commit();
        relaunch();
        assertSame(disclaimer, ShadowDialog.getLatestDialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void disclaimerTextReadableOnItsPanel() throws Exception {
        clock = Device.launch();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        View window = disclaimer.getWindow().getDecorView();
        // Draws the dialog's whole window into a bitmap of the same size.
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        for (int id : new int[]{R.id.titleNotteDialog, R.id.messageNotteDialog, R.id.notteCheckBox}) {
            TextView text = disclaimer.findViewById(id);
            int[] at = new int[2];
            text.getLocationInWindow(at);
            // Reads the pixel at the top-right corner of each text view's box, taken as the panel
            // colour behind the text.
            int panel = drawn.getPixel(at[0] + text.getWidth() - 1, at[1]);
            // Luminance runs from 0 to 1. Text and panel must differ by more than half of that
            // range.
            assertTrue(Math.abs(Color.luminance(panel) - Color.luminance(text.getCurrentTextColor())) > 0.5f);
        }
    }

    private void relaunch() throws Exception {
        // A full teardown, so the new activity goes through onCreate and its disclaimer check
        // again.
        clock.pause().stop().destroy();
        clock = Device.launch();
    }

    @Test
    public void backFinishesAndTickerFollowsStopAndResume() throws Exception {
        start();
        // After pause and stop, the cleared minutes must stay empty through 1.5 s of real time
        // plus an idle, which shows the ticker stopped.
        clock.pause().stop();
        ((TextView) view(R.id.timeM)).setText("");
        Thread.sleep(1500);
        Device.idle();
        assertEquals("", text(R.id.timeM));

        // restart and resume must start the ticker again, so the minutes refill with the current
        // time.
        clock.restart().resume();
        tick();
        assertTrue(Device.now("mm").contains(text(R.id.timeM)));

        // Back finishes the activity.
        clock.get().onBackPressed();
        assertTrue(clock.get().isFinishing());
    }
}
