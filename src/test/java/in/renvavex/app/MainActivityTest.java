/*
 * Checks that launching registers the FocusTimer plugin and that a call's reply reaches the page.
 */
package in.renvavex.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersFocusTimerAndAnswersThePage() throws Exception {
        AppDriver app = new AppDriver();

        assertTrue(app.activity.getBridge().getPlugin("FocusTimer").getInstance() instanceof FocusTimerPlugin);
        // Zero seconds left is refused, which gives a quick reply without starting any service.
        String reply = app.call("start", "{\"subject\":\"Maths\",\"totalSeconds\":60,\"remainingSeconds\":0}");
        // Replies are delivered by having the WebView run Capacitor's fromNative with the result.
        assertTrue(reply, reply.startsWith("window.Capacitor.fromNative("));
        assertTrue(reply, reply.contains("\"ok\":false"));
    }
}
