/*
 * Prints one session's trace to stdout and asserts nothing. Each step shows the call, its reply,
 * the notification's title and text, and whether the service is alive.
 */
package in.renvavex.app;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (mvn test -Dtest=RunApp): Android launches MainActivity, then the web page
 * runs a focus session through FocusTimer: start, one second of countdown, pause, stop.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        AppDriver app = new AppDriver();
        System.out.println("MainActivity started; plugin \"FocusTimer\" is "
                + app.activity.getBridge().getPlugin("FocusTimer").getInstance().getClass().getSimpleName());
        show(app, "FocusTimer.start({subject: 'Maths', totalSeconds: 3000, remainingSeconds: 1500})",
                app.call("start", "{\"subject\":\"Maths\",\"totalSeconds\":3000,\"remainingSeconds\":1500}"));
        // Moves the countdown on by one looper second, so the next printout shows the republished
        // notification.
        app.advance(1);
        show(app, "one second later", null);
        show(app, "FocusTimer.pause()", app.call("pause", "{}"));
        show(app, "FocusTimer.stop()", app.call("stop", "{}"));
    }

    /**
     * Pass a null reply for steps that are not bridge calls; only the state is printed then.
     */
    private static void show(AppDriver app, String step, String reply) {
        System.out.println("> " + step);
        if (reply != null) System.out.println("  reply: " + reply);
        Notification n = app.notification();
        System.out.println("  notification: " + (n == null ? "none"
                : n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        System.out.println("  service running: " + (app.service != null));
    }
}
