/*
 * Robolectric tests of the screensaver service, run the way the system runs a dream. Each test
 * stores preferences with Device.store, starts ClockSaver through Device.dream and waits for the
 * ticker to repaint the minutes. It then checks the views, the shared preferences the tap handlers
 * write, and the window's system UI flags. The saver field holds the running dream so that the
 * @After method can detach it. A test that wakes the dream itself reassigns the field or sets it
 * to null.
 */
package com.pelteria.app.huge80sclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.pelteria.app.clock.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ClockSaverTest {

    /**
     * This is the same default preferences file Device.store writes, so tests can read back what
     * the saver's buttons store.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Device.context());
    private ClockSaver saver;

    @After
    public void wake() throws Exception {
        // Skipped when the test ended the dream itself or never started one.
        if (saver != null) {
            Device.wake(saver);
        }
    }

    /** Stores the given settings, then starts the screensaver and waits for its first tick. */
    private void dream(Object... stored) throws Exception {
        Device.store(stored);
        saver = Device.dream();
        // Device.dream only idles the looper once after attaching, so the first painted time is
        // waited for separately.
        tick();
    }

    /** Waits for the ticker's next refresh of the screen. */
    private void tick() throws InterruptedException {
        ((TextView) view(R.id.timeM)).setText("");
        // Clearing the minutes first makes the condition hold only after the ticker writes them
        // again. Device.until polls every 20 ms up to 250 times and fails the test if that never
        // happens.
        Device.until(() -> text(R.id.timeM).length() > 0);
    }

    private View view(int id) {
        return saver.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String string(int id) {
        return saver.getString(id);
    }

    /** The turn of the clock inside the RotateLayout once it is laid out. */
    private float angle() {
        // Runs what the main looper has posted for the next 100 ms before the child's rotation is
        // read.
        Device.later(100);
        return ((RotateLayout) view(R.id.SaverLayout)).getChildAt(0).getRotation();
    }

    @Test
    public void dreamShowsTheClockWithStoredSettings() throws Exception {
        // The alarm is ten minutes (600000 ms) ahead in real time, because Robolectric's looper
        // clock does not move on its own.
        long alarm = Device.realTime() + 10 * 60000;
        Device.setAlarm(alarm);
        // format false gives the 12-hour form, zeroH false drops the leading zero, dateStyle 1
        // puts the day first, color 1 is the green 0xFF00FF00 and font 2 is monofonto, as the
        // checks below expect.
        dream("format", false, "zeroH", false, "dateStyle", 1, "color", 1, "font", 2);
        // Device.now gives the value one second before, at and one second after now, so a tick
        // that lands between paint and check still passes.
        assertTrue(Device.now("h").contains(text(R.id.timeH)));
        assertTrue(Device.now("mm").contains(text(R.id.timeM)));
        assertTrue(Device.now("a").contains(text(R.id.ampmView)));
        assertTrue(Device.now("dd.MM.yyyy").contains(text(R.id.date)));
        assertTrue(Device.now("EEE").contains(text(R.id.day)));
        // The saver shows the alarm as "h:mm:a", so an alarm at 15:05 reads "3:05:PM".
        assertEquals(new SimpleDateFormat("h:mm:a", Locale.US).format(new Date(alarm)), text(R.id.alarmSetShow));
        assertEquals(0xFF00FF00, ((TextView) view(R.id.timeH)).getCurrentTextColor());
        assertEquals("monofonto.ttf",
                shadowOf(((TextView) view(R.id.timeH)).getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void layoutAndTurnOnATallScreen() throws Exception {
        // No orientazioneSaver is stored here, and the default screen is taller than it is wide.
        dream("giroTel", 2);
        // The landscape layout, turned a quarter to fit the tall screen, and upside down for 2-3.
        assertEquals(string(R.string.saver_or_orr_cap), text(R.id.saver_orientation));
        // In the landscape layout hours and minutes share one text size. The portrait layout below
        // halves the minutes.
        assertEquals(((TextView) view(R.id.timeH)).getTextSize(), ((TextView) view(R.id.timeM)).getTextSize(), 0.01);
        assertEquals(270f, angle(), 0);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void layoutAndTurnOnAWideScreen() throws Exception {
        // The qualifier gives a 640 by 360 dp screen. There the landscape layout needs no turn.
        dream("orientazioneSaver", true, "giroTel", 1);
        assertEquals(string(R.string.landscape), text(R.id.saver_orientation));
        assertEquals(0f, angle(), 0);
        // Ends the first dream before a second one starts with other settings. @After then wakes
        // only the second.
        Device.wake(saver);

        dream("orientazioneSaver", false, "giroTel", 0);
        // The portrait layout: minutes at half the hour's size, turned a quarter on a wide screen.
        assertEquals(string(R.string.portrait), text(R.id.saver_orientation));
        assertEquals(((TextView) view(R.id.timeH)).getTextSize() / 2, ((TextView) view(R.id.timeM)).getTextSize(), 0.01);
        assertEquals(90f, angle(), 0);
    }

    @Test
    public void rotateButtonSwitchesLayoutAndShowsItsLabel() throws Exception {
        dream("orientazioneSaver", true, "giroTel", 3);
        // The orientation label stays hidden until the rotate button is pressed.
        assertEquals(View.INVISIBLE, view(R.id.saver_orientation).getVisibility());
        // Set to 0.5 so the test can see the rotate button reset it to 1.
        prefs.edit().putFloat("fixFont4", 0.5f).commit();

        // One press switches orientazioneSaver from true to false, moves giroTel from 3 to 0 and
        // writes 1 to fixFont4.
        view(R.id.ruotaSaver).performClick();
        assertFalse(prefs.getBoolean("orientazioneSaver", true));
        assertEquals(0, prefs.getInt("giroTel", -1));
        assertEquals(1f, prefs.getFloat("fixFont4", 0), 0);
        // Waits for a refresh so the new layout and its label are on screen before the checks.
        tick();
        assertEquals(string(R.string.portrait), text(R.id.saver_orientation));
        assertEquals(View.VISIBLE, view(R.id.saver_orientation).getVisibility());
        assertEquals(0f, angle(), 0);
        // After 5000 ms of looper time the label is hidden again.
        Device.later(5000);
        assertEquals(View.INVISIBLE, view(R.id.saver_orientation).getVisibility());

        // A second press turns back to landscape and moves giroTel from 0 to 1.
        view(R.id.ruotaSaver).performClick();
        assertTrue(prefs.getBoolean("orientazioneSaver", false));
        assertEquals(1, prefs.getInt("giroTel", -1));
    }

    @Test
    public void nightButtonDimsAndBrightensBack() throws Exception {
        // With night off the digits are fully opaque and the background eights are faint at 0.1.
        dream("nightSaver", false);
        tick();
        assertEquals(1f, view(R.id.timeH).getAlpha(), 0.001);
        assertEquals(0.1f, view(R.id.backgroundH).getAlpha(), 0.001);

        // Turning night on stores true, shows the moon icon, dims the digits to 0.35 and hides the
        // eights.
        view(R.id.nightSaver).performClick();
        tick();
        assertTrue(prefs.getBoolean("nightSaver", false));
        assertEquals(R.drawable.moon, shadowOf(((ImageView) view(R.id.nightSaver)).getDrawable()).getCreatedFromResId());
        assertEquals(0.35f, view(R.id.timeH).getAlpha(), 0.001);
        assertEquals(0f, view(R.id.backgroundH).getAlpha(), 0.001);

        // A second press stores false and restores the sun icon and full digits.
        view(R.id.nightSaver).performClick();
        tick();
        assertFalse(prefs.getBoolean("nightSaver", true));
        assertEquals(R.drawable.sun, shadowOf(((ImageView) view(R.id.nightSaver)).getDrawable()).getCreatedFromResId());
        assertEquals(1f, view(R.id.timeH).getAlpha(), 0.001);
    }

    @Test
    public void tapShowsTheBarsForFiveSecondsAndWakingEndsTheTicker() throws Exception {
        dream();
        View decor = saver.getWindow().getDecorView();
        // While dreaming, the navigation bar is hidden.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // A tap on the screen shows the bars, and 5000 ms of looper time hides them again.
        view(R.id.allScreen).performClick();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        Device.later(5000);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        // The minutes view is kept here because view() needs the saver field, which is cleared
        // below.
        TextView minutes = (TextView) view(R.id.timeM);
        Device.wake(saver);
        saver = null;
        minutes.setText("");
        // If the ticker were still posting after wake, the 1.5 s of real time plus an idle would
        // fill the minutes again. Empty text shows it stopped.
        Thread.sleep(1500);
        Device.idle();
        assertEquals("", minutes.getText().toString());

        // A window that goes away before dreaming started has no ticker to stop.
        Robolectric.buildService(ClockSaver.class).create().get().onDetachedFromWindow();
    }
}
