package com.pelteria.app.huge80sclock;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: `mvn -q test -Dtest=Launch` starts the clock from the launcher intent, and
 * `mvn -q test -Dtest=Launch#dream` starts the screensaver as the system starts a dream. Each
 * lets the clock tick for a few seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void clock() throws Exception {
        ActivityController<? extends Activity> clock = Device.launch();
        for (int second = 1; second <= 3; second++) {
            // A real second for the ticker, then half a second on the looper for what it posted.
            Thread.sleep(1000);
            Device.later(500);
            System.out.println("== clock screen after " + second + " s ==");
            System.out.print(Device.screen(clock.get().getWindow().getDecorView()));
        }
        // A dialog has its own window, so it is not part of the activity's decor view and is
        // printed separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog on top ==");
            System.out.print(Device.screen(dialog.getWindow().getDecorView()));
        }
        clock.pause().stop().destroy();
    }

    @Test
    public void dream() throws Exception {
        ClockSaver dream = Device.dream();
        for (int second = 1; second <= 3; second++) {
            Thread.sleep(1000);
            Device.later(500);
            System.out.println("== screensaver after " + second + " s ==");
            System.out.print(Device.screen(dream.getWindow().getDecorView()));
        }
        // Waking ends the dream so its ticker stops after the run.
        Device.wake(dream);
    }
}
