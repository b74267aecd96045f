/*
 * Robolectric tests of the settings screen, reached as a user reaches it: through the clock's
 * settings button, by way of Device.openSettings. open stores the disclaimer keys and the test's
 * preferences before opening. Tests tap rows, dialogs and links, then check the stored keys and
 * the visible summaries and boxes, so each handler must write its key and refresh its row at once.
 * The default Locale is captured and restored around the digit test. @After pauses, stops and
 * destroys the controller unless a test has already done so and cleared it.
 */
package com.pelteria.app.huge80sclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;
import com.pelteria.app.clock.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Captured before any test changes the default locale.
     */
    private final Locale locale = Locale.getDefault();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Device.context());
    private ActivityController<? extends Activity> settings;

    @After
    public void closeSettings() {
        Locale.setDefault(locale);
        if (settings != null) {
            settings.pause().stop().destroy();
        }
    }

    /** Stores the given settings, then opens the settings screen from the clock. */
    private void open(Object... stored) throws Exception {
        // Stored before the test's own keys so that a test can override them.
        Device.store("firstrun", false, "DisclaimerDialog", true);
        Device.store(stored);
        // openSettings launches the clock, taps its settings button, runs 1000 ms of looper time,
        // destroys the clock and then starts the recorded intent.
        settings = Device.openSettings();
    }

    private View view(int id) {
        return settings.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    private String string(int id) {
        return settings.get().getString(id);
    }

    private ShadowActivity screen() {
        return shadowOf(settings.get());
    }

    /** Taps a row, then the choice in the dialog it opens, then OK. */
    private void choose(int row, int choice, int ok) {
        // The dialog must be showing after the row tap and closed after OK. The choice is tapped
        // before OK.
        view(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(choice).performClick();
        dialog.findViewById(ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void opensWithStoredValues() throws Exception {
        // The stored values include show_alarm 1 (icon only), color 3 (blue), font 4 (ubuntu),
        // orPref 0 (portrait) and dateStyle 2 (month first), as the summaries below check.
        open("show_alarm", 1, "color", 3, "font", 4, "orPref", 0, "dateStyle", 2, "night", true,
                "date", false, "day", false, "blink", true, "format", false, "zeroH", false,
                "status", true, "pref", true, "five", true, "second", true);
        assertEquals(string(R.string.settingsTitle),
                ((AppCompatActivity) settings.get()).getSupportActionBar().getTitle().toString());
        assertEquals(string(R.string.onlyIconShown), text(R.id.alarmShownSummary));
        assertEquals(string(R.string.blue), text(R.id.coloreSummary));
        assertEquals(string(R.string.font_ubuntu), text(R.id.fontSummary));
        assertEquals(string(R.string.portrait), text(R.id.orientazioneSummary));
        assertEquals(string(R.string.mmddyyyy), text(R.id.dateStyleSummary));
        assertEquals(string(R.string.night_summary_activated), text(R.id.notteSummary));
        assertTrue(checked(R.id.notteSwitch));
        assertFalse(checked(R.id.datacheck));
        assertFalse(checked(R.id.giornocheck));
        assertEquals(string(R.string.separator_blinking), text(R.id.separatoreSummary));
        assertTrue(checked(R.id.separatoreSwitch));
        // With format and zeroH both false, the samples read "1:00 PM" and "8:30".
        assertEquals("1:00 PM", text(R.id.formatoSummary));
        assertFalse(checked(R.id.formatoSwitch));
        assertEquals("8:30", text(R.id.zeroSummary));
        assertFalse(checked(R.id.zeroSwitch));
        // status true leaves this box unchecked, because the box shows the inverse.
        assertFalse(checked(R.id.statuscheck));
        assertTrue(checked(R.id.prefcheck));
        assertTrue(checked(R.id.fivecheck));
        assertTrue(checked(R.id.secondcheck));
        // With no alarm set, the alarm row shows the off text.
        assertEquals(string(R.string.set_alarm_off), text(R.id.svegliaSummary));
    }

    @Test
    public void choiceDialogsStoreAtOnce() throws Exception {
        open();
        choose(R.id.alarmShownLayout, R.id.noAlarmShown, R.id.okAlarm);
        // A choice is stored as soon as OK is pressed: no alarm shown is 2, and green is 1.
        assertEquals(2, prefs.getInt("show_alarm", 0));
        assertEquals(string(R.string.noAlarmShown), text(R.id.alarmShownSummary));

        choose(R.id.coloreLayout, R.id.green, R.id.okColor);
        assertEquals(1, prefs.getInt("color", 0));
        assertEquals(string(R.string.green), text(R.id.coloreSummary));

        // Set to 0.5 so the test can see that choosing font 2 writes 1 to it.
        prefs.edit().putFloat("fixFont2", 0.5f).commit();
        choose(R.id.fontLayout, R.id.font_thick, R.id.okFont);
        assertEquals(2, prefs.getInt("font", 0));
        assertEquals(1f, prefs.getFloat("fixFont2", 0), 0);
        assertEquals(string(R.string.font_thick), text(R.id.fontSummary));

        choose(R.id.orientazioneLayout, R.id.landscape, R.id.okOrientation);
        // The fallback of 2 would fail the check if nothing were written. Landscape stores 1.
        assertEquals(1, prefs.getInt("orPref", 2));
        assertEquals(string(R.string.landscape), text(R.id.orientazioneSummary));

        choose(R.id.dateStyleLayout, R.id.ddmmyyyy, R.id.okDateStyle);
        assertEquals(1, prefs.getInt("dateStyle", 0));
        assertEquals(string(R.string.ddmmyyyy), text(R.id.dateStyleSummary));
    }

    @Test
    public void customColorStoredFromThePicker() throws Exception {
        open();
        view(R.id.coloreLayout).performClick();
        Dialog colors = ShadowDialog.getLatestDialog();
        // Tapping the custom choice stores color 7 at once. customColor is written only when the
        // picker's OK is pressed.
        colors.findViewById(R.id.customColor).performClick();
        assertEquals(7, prefs.getInt("color", 0));
        assertEquals(string(R.string.customColor), text(R.id.coloreSummary));
        assertFalse(prefs.contains("customColor"));

        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(colors, picker);
        // With the picker left untouched, OK stores Color.RED.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(Color.RED, prefs.getInt("customColor", 0));
    }

    @Test
    public void togglesFlipTheirKeyAndBoxBothWays() throws Exception {
        // Every key starts false, so each first tap turns it on.
        open("second", false, "date", false, "day", false, "pref", false, "five", false, "blink", false,
                "status", false);
        // Each row pairs a tappable layout with its box, in the same order as keys.
        int[][] rows = {
                {R.id.secondLayout, R.id.secondcheck}, {R.id.dataLayout, R.id.datacheck},
                {R.id.giornoLayout, R.id.giornocheck}, {R.id.prefLayout, R.id.prefcheck},
                {R.id.fiveLayout, R.id.fivecheck}, {R.id.separatoreLayout, R.id.separatoreSwitch}};
        String[] keys = {"second", "date", "day", "pref", "five", "blink"};
        for (int i = 0; i < rows.length; i++) {
            view(rows[i][0]).performClick();
            // One tap sets both the key and the box, and a second tap clears both.
            assertTrue(keys[i], prefs.getBoolean(keys[i], false) && checked(rows[i][1]));
            view(rows[i][0]).performClick();
            assertFalse(keys[i], prefs.getBoolean(keys[i], true) || checked(rows[i][1]));
        }
        // The blink row ended off after its second tap.
        assertEquals(string(R.string.separator_not_blinking), text(R.id.separatoreSummary));

        // The status box shows the inverse: checked while the bar is hidden.
        assertTrue(checked(R.id.statuscheck));
        view(R.id.statusLayout).performClick();
        assertTrue(prefs.getBoolean("status", false));
        assertFalse(checked(R.id.statuscheck));
    }

    @Test
    public void formatAndLeadingZeroSamples() throws Exception {
        // format and zeroH both true give the samples "13:00" and "08:30".
        open("format", true, "zeroH", true);
        assertEquals("13:00", text(R.id.formatoSummary));
        assertEquals("08:30", text(R.id.zeroSummary));

        view(R.id.formatoLayout).performClick();
        // The format sample follows the zero setting: turning 12-hour on with the zero still on
        // gives "01:00 PM".
        assertFalse(prefs.getBoolean("format", true));
        assertEquals("01:00 PM", text(R.id.formatoSummary));

        view(R.id.zeroLayout).performClick();
        // Turning the zero off updates both samples, so the format row reads "1:00 PM".
        assertFalse(prefs.getBoolean("zeroH", true));
        assertFalse(checked(R.id.zeroSwitch));
        assertEquals("8:30", text(R.id.zeroSummary));
        assertEquals("1:00 PM", text(R.id.formatoSummary));

        view(R.id.formatoLayout).performClick();
        assertTrue(prefs.getBoolean("format", false) && checked(R.id.formatoSwitch));
        assertEquals("13:00", text(R.id.formatoSummary));
    }

    @Test
    public void nightWarningOnlyWhenTurningOnUntilTicked() throws Exception {
        open("night", false);
        // Captured so the test can see that the tap creates a new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        view(R.id.notteLayout).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotSame(before, warning);
        assertTrue(warning.isShowing());
        // The key and the switch turn on at once, while the warning is still showing.
        assertTrue(prefs.getBoolean("night", false) && checked(R.id.notteSwitch));
        ((CompoundButton) warning.findViewById(R.id.notteCheckBox)).setChecked(true);
        // With its box ticked, OK means the warning does not open again on later turn-ons.
        warning.findViewById(R.id.okNotteDialog).performClick();
        assertFalse(warning.isShowing());

        view(R.id.notteLayout).performClick();
        // Turning night off shows no warning and switches the summary to the deactivated text.
        assertFalse(prefs.getBoolean("night", true) || checked(R.id.notteSwitch));
        assertEquals(string(R.string.night_summary_deactivated), text(R.id.notteSummary));
        view(R.id.notteLayout).performClick();
        assertTrue(prefs.getBoolean("night", false));
        assertSame(warning, ShadowDialog.getLatestDialog());
    }

    @Test
    public void westernDigitsRowOnlyForOtherDigits() throws Exception {
        open();
        // Under the default locale the digits are already 0-9, so the row is hidden.
        assertEquals(View.GONE, view(R.id.numeriLayout).getVisibility());
        settings.pause().stop().destroy();

        // A locale whose default digits are not 0-9, as the final check confirms.
        Locale.setDefault(new Locale("ar", "EG"));
        open("numeri", false);
        assertEquals(View.VISIBLE, view(R.id.numeriLayout).getVisibility());
        view(R.id.numeriLayout).performClick();
        assertTrue(prefs.getBoolean("numeri", false) && checked(R.id.numeriSwitch));
        // With numeri on, the sample is in 0-9 as "dd:dd". Turned off, it holds no 0-9 at all.
        assertTrue(text(R.id.numeriSummary).matches("[0-9]{2}:[0-9]{2}"));
        view(R.id.numeriLayout).performClick();
        assertFalse(prefs.getBoolean("numeri", true));
        assertFalse(text(R.id.numeriSummary).matches(".*[0-9].*"));
    }

    @Test
    public void alarmRows() throws Exception {
        // "format" never stored: 24-hour, as on the clock.
        open("zeroH", true);
        // alarmSet stays false until an alarm is read back from the clock app.
        assertFalse(prefs.getBoolean("alarmSet", true));
        view(R.id.svegliaLayout).performClick();
        androidx.appcompat.app.AlertDialog noClock = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Without a clock app, the dialog's positive button starts a store page as a plain
        // activity, not for result.
        noClock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("market://details?id=com.google.android.deskclock", screen().getNextStartedActivity().getDataString());

        Device.installClockApp();
        view(R.id.svegliaLayout).performClick();
        // With a clock app installed, the row starts ACTION_SHOW_ALARMS for result with request
        // code 5.
        ShadowActivity.IntentForResult shown = screen().getNextStartedActivityForResult();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shown.intent.getAction());
        assertEquals(5, shown.requestCode);

        // Back from the clock app with an alarm set an hour ahead; five then shows it 5 minutes later.
        long alarm = Device.realTime() + 3600000;
        Device.setAlarm(alarm);
        // Handing back RESULT_OK makes the screen read the new alarm, show it as HH:mm and store
        // alarmSet true.
        screen().receiveResult(shown.intent, Activity.RESULT_OK, null);
        assertEquals(String.format(string(R.string.set_alarm_on), new SimpleDateFormat("HH:mm", Locale.US).format(new Date(alarm))),
                text(R.id.svegliaSummary));
        assertTrue(prefs.getBoolean("alarmSet", false));
        // zeroH was stored true, so this tap turns it off, while the format sample stays 24-hour.
        // Next, 12-hour is turned on, then five. The summary then shows the alarm plus 300000 ms
        // as h:mm:a.
        view(R.id.zeroLayout).performClick();
        assertEquals("13:00", text(R.id.formatoSummary));
        view(R.id.formatoLayout).performClick();
        view(R.id.fiveLayout).performClick();
        assertEquals(String.format(string(R.string.set_alarm_on), new SimpleDateFormat("h:mm:a", Locale.US).format(new Date(alarm + 300000))),
                text(R.id.svegliaSummary));
    }

    @Test
    public void screensaverRowWarnsThenOpensDreamSettings() throws Exception {
        open();
        // The first tap shows a warning. Ticking its box and pressing OK opens the system's dream
        // settings.
        view(R.id.daydream).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        ((CompoundButton) warning.findViewById(R.id.notteCheckBox)).setChecked(true);
        warning.findViewById(R.id.okNotteDialog).performClick();
        assertFalse(warning.isShowing());
        assertEquals(Settings.ACTION_DREAM_SETTINGS, screen().getNextStartedActivity().getAction());

        view(R.id.daydream).performClick();
        // With the box ticked before, the next tap opens the dream settings without a new warning.
        assertSame(warning, ShadowDialog.getLatestDialog());
        assertEquals(Settings.ACTION_DREAM_SETTINGS, screen().getNextStartedActivity().getAction());

        // With activity checks on, a start that nothing can handle fails. The row then shows an
        // AlertDialog with the noDayDream message.
        shadowOf(settings.get().getApplication()).checkActivities(true);
        view(R.id.daydream).performClick();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(string(R.string.noDayDream), shadowOf(error).getMessage().toString());
    }

    @Test
    public void linksOpenTheirPages() throws Exception {
        open();
        view(R.id.privacy).performClick();
        assertEquals("https://www.iubenda.com/privacy-policy/00000000", screen().getNextStartedActivity().getDataString());
        view(R.id.cookie).performClick();
        assertEquals("https://www.iubenda.com/privacy-policy/00000000/cookie-policy",
                screen().getNextStartedActivity().getDataString());
        view(R.id.proVersion).performClick();
        // The pro link first tries a market-scheme intent.
        assertEquals("market://details?id=com.pelteria.app.huge80sclockPro", screen().getNextStartedActivity().getDataString());
        // Without a store app the web page opens in a browser.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(Device.context().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(Device.context().getPackageManager()).addIntentFilterForActivity(browser, web);
        // Now only a browser handles the https scheme and nothing handles the market scheme, so
        // the tap falls back to the web page.
        shadowOf(settings.get().getApplication()).checkActivities(true);
        view(R.id.proVersion).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.pelteria.app.huge80sclockPro",
                screen().getNextStartedActivity().getDataString());

        TextView credits = (TextView) view(R.id.credits);
        Spanned text = (Spanned) credits.getText();
        assertTrue(text.getSpans(0, text.length(), URLSpan.class).length > 0);
        // The credits hold URL spans and a LinkMovementMethod, which makes those spans tappable.
        assertTrue(credits.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void listKeepsRoomForTheBannerUntilTheAdLoads() throws Exception {
        open();
        RelativeLayout.LayoutParams list = (RelativeLayout.LayoutParams) view(R.id.scrollSettings).getLayoutParams();
        // Before the banner is placed, the list keeps a bottom margin equal to the smart banner's
        // height and has no ABOVE rule.
        assertEquals(AdSize.SMART_BANNER.getHeightInPixels(settings.get()), list.bottomMargin);
        assertEquals(0, list.getRules()[RelativeLayout.ABOVE]);
        Device.later(1000);
        // After 1000 ms of looper time, the list is anchored above adView with a margin of 8.
        assertEquals(R.id.adView, list.getRules()[RelativeLayout.ABOVE]);
        assertEquals(8, list.bottomMargin);
    }

    @Test
    public void bannerDestroyedWithTheScreen() throws Exception {
        open();
        RelativeLayout.LayoutParams list = (RelativeLayout.LayoutParams) view(R.id.scrollSettings).getLayoutParams();
        settings.pause().stop().destroy();
        settings = null;
        Device.later(1000);
        // Destroying the screen before the 1000 ms pass leaves the list without an ABOVE rule, so
        // no later callback changes the layout.
        assertEquals(0, list.getRules()[RelativeLayout.ABOVE]);
    }
}
