package com.pelteria.app.huge80sclock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelteria.app.clock.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Drives the Robolectric host as a device would: the launcher starts the clock from the
 * manifest's launcher intent, and the system starts the screensaver as a dream.
 */
final class Device {

    /**
     * Robolectric's application stands in for the device context in every helper.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest names for the launcher, as a tap on its icon does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Takes whatever activity the manifest marks for the launcher, so the tests follow a
        // change of the start screen.
        return start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    /** Opens the settings screen with the clock's settings button, then leaves the clock. */
    static ActivityController<? extends Activity> openSettings() throws Exception {
        ActivityController<? extends Activity> clock = launch();
        clock.get().findViewById(R.id.pref2).performClick();
        // Lets a second pass on the main looper so that work the click posted for later runs
        // before the started intent is read.
        later(1000);
        Intent intent = shadowOf(clock.get()).getNextStartedActivity();
        // The clock is finished before the settings screen starts, so only one of them is live.
        clock.pause().stop().destroy();
        return start(intent);
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // The intent must name its component; an implicit intent has none and fails here.
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Installs a clock app that shows the alarm list. */
    static void installClockApp() {
        // A made-up package, only there to give the alarm list a handler.
        ComponentName clockApp = new ComponentName("com.example.clock", "com.example.clock.Alarms");
        IntentFilter showAlarms = new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS);
        showAlarms.addCategory(Intent.CATEGORY_DEFAULT);
        // Both steps are needed: the activity must exist, and the filter lets ACTION_SHOW_ALARMS
        // with the default category resolve to it.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(clockApp);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(clockApp, showAlarms);
    }

    /** Sets the next alarm clock, as a clock app does. */
    static void setAlarm(long triggerTime) {
        // An empty intent is enough, because only the trigger time of the alarm is read back;
        // newer Android requires a mutability flag.
        PendingIntent show = PendingIntent.getActivity(context(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        context().getSystemService(AlarmManager.class)
                .setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, null), show);
    }

    /** Stores settings under their keys, as the settings screen does: key, value, key, value... */
    static void store(Object... settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        // Key, value pairs: an odd count throws on the missing value, and a value other than
        // Boolean or Integer throws on the cast.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putInt((String) settings[i], (Integer) settings[i + 1]);
            }
        }
        // commit writes at once, so the activity started right after sees the values.
        editor.commit();
    }

    /** The time in the given pattern, a second ago, now and a second later (a tick may fall between). */
    static List<String> now(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        Date now = new Date();
        // For example, at 10:59:59.6 with "mm" this gives "59", "59" and "00".
        return Arrays.asList(format.format(new Date(now.getTime() - 1000)), format.format(now),
                format.format(new Date(now.getTime() + 1000)));
    }

    /** The real time: java.util.Date is not on Robolectric's paused clock. */
    static long realTime() {
        return new Date().getTime();
    }

    /** Starts ClockSaver the way the system starts a dream, with a dream manager that shows it. */
    static ClockSaver dream() throws Exception {
        // Only startDreamActivity does anything; every other call returns false or null, so a
        // method returning another primitive type would throw on the null.
        IDreamManager manager = (IDreamManager) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[]{IDreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) {
                        // Builds the dream's window activity from the intent the service hands
                        // over, as the system would.
                        Robolectric.buildActivity(DreamActivity.class, (Intent) args[0]).setup();
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        // Registered under "dreams" so the dream service finds this proxy when it asks for the
        // dream manager.
        ShadowServiceManager.addBinderService("dreams", IDreamManager.class, manager);
        ClockSaver service = Robolectric.buildService(ClockSaver.class).create().get();
        // The binder is a fresh window token, and the callback ignores the started result.
        system(service).attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        // Runs what attaching posted, so the screen exists when the service is returned.
        idle();
        return service;
    }

    /** Ends the dream as the system does when the user wakes the device. */
    static void wake(ClockSaver service) throws Exception {
        system(service).detach();
        idle();
    }

    private static IDreamService system(ClockSaver service) {
        // Binding with the dream interface action returns the stub through which the system drives
        // the dream.
        return IDreamService.Stub.asInterface(service.onBind(new Intent(DreamService.SERVICE_INTERFACE)));
    }

    static void idle() {
        // Runs only what is due now; the looper's paused clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, running what was posted for then. */
    static void later(long millis) {
        // Moves the looper's clock forward, so delayed posts such as five-second timeouts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the ticker's posted work until the condition holds, for 5 seconds at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 250 × 20 ms = 5 s of real time: the sleep lets real time pass for the ticker,
        // and the idle runs what it posted.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("not reached in 5 s", condition.getAsBoolean());
    }

    /** The text of each visible text view under the root, one "id: text" a line. */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        // Hidden or empty text views are left out, so the output lists only what a user would
        // read.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A view without an id prints as ": text".
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            out.append(id).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
