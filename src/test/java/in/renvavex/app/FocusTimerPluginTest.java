/*
 * Checks the FocusTimer plugin end to end through AppDriver. Each test launches a fresh activity,
 * calls start, pause or stop as the page would, and then reads the reply text, the service field
 * and the posted notification. The timing tests mix the looper clock, moved by advance(), with
 * real sleeps, because the countdown reads the system clock.
 */
package in.renvavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.BitmapDrawable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 5: the page's FocusTimer calls through the bridge, and the service's notification. */
@RunWith(RobolectricTestRunner.class)
public class FocusTimerPluginTest {
    /**
     * 3000 s is 50 minutes planned, and 1500 s left shows as 25:00.
     */
    private static final String MATHS = "{\"subject\":\"Maths\",\"totalSeconds\":3000,\"remainingSeconds\":1500}";

    private AppDriver app;

    @Before
    public void launch() {
        app = new AppDriver();
    }

    @Test
    public void startShowsTheLiveSessionFromAForegroundService() throws Exception {
        assertTrue(app.call("start", MATHS).contains("\"data\":{\"ok\":true}"));

        FocusTimerService service = app.service.get();
        assertEquals(FocusTimerService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.getForegroundServiceType());
        Notification n = app.notification();
        assertEquals("renvavex_live_focus", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                service.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals("Maths", n.extras.getString(Notification.EXTRA_TITLE));
        // The remaining clock comes first, then the planned length.
        assertEquals("25:00 · 50 min", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String today = new SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(new Date());
        assertEquals(today, n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Maths\n25:00 remaining of 50 min\n" + today, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1500, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(3000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        // A countdown chronometer ends at "when": now plus 1500 s, or 1,500,000 ms, with 1 s of
        // slack.
        assertEquals(System.currentTimeMillis() + 1_500_000L, n.when, 1000);
        assertEquals(R.drawable.ic_stat_focus, n.getSmallIcon().getResId());
        assertTrue(service.getDrawable(R.drawable.ic_stat_focus) instanceof BitmapDrawable);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // With an empty subject, the title falls back to a fixed label.
        app.call("start", "{\"subject\":\"\",\"totalSeconds\":3000,\"remainingSeconds\":1500}");
        assertEquals("Focus session", app.notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void startWithNothingLeftIsRefusedAndStartsNoService() throws Exception {
        String reply = app.call("start", "{\"subject\":\"Maths\",\"totalSeconds\":3000,\"remainingSeconds\":0}");

        assertTrue(reply, reply.contains("\"data\":{\"ok\":false,\"reason\":\"nothing left to count down\"}"));
        // No start intent reached the service, so AppDriver never created one.
        assertNull(app.service);
        assertNull(app.notification());
    }

    @Test
    public void countdownRepublishesEachSecondAndEndsWhenTimeIsUp() throws Exception {
        app.call("start", MATHS);
        app.advance(1);
        // The system clock moved on by a few milliseconds meanwhile.
        String text = app.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // A few milliseconds gone means 1499.x s left, which the clock shows as 24:5x.
        assertTrue(text, text.matches("24:5\\d · 50 min"));

        app.call("start", "{\"subject\":\"Maths\",\"totalSeconds\":3000,\"remainingSeconds\":1}");
        // The service counts off the system clock, which the looper's clock does not move.
        Thread.sleep(1000);
        // One real second has used up the single second left, and this tick lets the service
        // notice that, clear the notification and stop.
        app.advance(1);
        assertNull(app.notification());
        assertNull(app.service);
    }

    @Test
    public void pauseLeavesAStaticPausedEntryAfterTheServiceStops() throws Exception {
        app.call("start", MATHS);
        assertTrue(app.call("pause", "{}").contains("\"success\":true"));

        // The service stopped itself during the pause call, and AppDriver then destroyed it.
        assertNull(app.service);
        Notification n = app.notification();
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Between start and pause the clock may have crossed a second boundary, so both 25:00 and
        // 24:5x are accepted.
        assertTrue(text, text.matches("Paused · (25:00|24:5\\d) · 50 min"));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        // With no session running, pause only stops the service.
        app.call("pause", "{}");
        assertNull(app.service);
        assertNotNull(app.notification());
    }

    @Test
    public void stopRemovesTheNotificationAndStopsTheService() throws Exception {
        app.call("start", MATHS);
        assertTrue(app.call("stop", "{}").contains("\"success\":true"));
        assertNull(app.notification());
        assertNull(app.service);

        // A paused entry goes too.
        app.call("start", MATHS);
        app.call("pause", "{}");
        // Stop runs while no service is alive and must still clear the leftover paused entry.
        app.call("stop", "{}");
        assertNull(app.notification());
        assertNull(app.service);
    }
}
