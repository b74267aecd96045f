package com.pelteria.app.huge80sclock;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.pelteria.app.clock.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<? extends Activity> clock;

    @After
    public void stopClock() {
        clock.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) clock.get().findViewById(id)).getText().toString();
    }

    /** The time in the given pattern, at the moment given and a second later (a tick may fall between). */
    private static List<String> either(String pattern, Date when) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        return Arrays.asList(format.format(when), format.format(new Date(when.getTime() + 1000)));
    }

    @Test
    public void launcherShowsCurrentHourAndMinutes() throws Exception {
        Date start = new Date();
        clock = Device.launch();
        Device.until(() -> !text(R.id.timeM).isEmpty());
        // The first run follows the system clock: 12-hour without a leading zero here.
        assertTrue(either("h", start).contains(text(R.id.timeH)));
        assertTrue(either("mm", start).contains(text(R.id.timeM)));
    }
}
