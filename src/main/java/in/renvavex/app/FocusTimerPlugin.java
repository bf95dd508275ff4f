package in.renvavex.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge from the web app to the native live-focus notification.
 *
 * This plugin hands the live session to {@link FocusTimerService}, which
 * counts down off the system clock with a native chronometer.
 *
 * Registered explicitly in {@link MainActivity}. Every method resolves rather
 * than rejects; failures to start are reported through the "ok" and "reason"
 * fields.
 */
@CapacitorPlugin(name = "FocusTimer")
public class FocusTimerPlugin extends Plugin {

    /**
     * Zero or negative remaining time is refused before any service is started, and reported as
     * ok=false rather than as a rejection.
     */
    @PluginMethod
    public void start(PluginCall call) {
        String subject = call.getString("subject", "");
        int totalSeconds = call.getInt("totalSeconds", 0);
        int remainingSeconds = call.getInt("remainingSeconds", 0);
        JSObject out = new JSObject();

        if (remainingSeconds <= 0) {
            out.put("ok", false);
            out.put("reason", "nothing left to count down");
            call.resolve(out);
            return;
        }

        try {
            // Exceptions thrown while starting the service are caught, so the call always
            // resolves.
            FocusTimerService.start(getContext(), subject, totalSeconds, remainingSeconds);
            out.put("ok", true);
        } catch (Exception e) {
            out.put("ok", false);
            // String.valueOf turns a null message into the text "null", so reason is always a
            // string.
            out.put("reason", String.valueOf(e.getMessage()));
        }
        call.resolve(out);
    }

    @PluginMethod
    public void pause(PluginCall call) {
        try {
            FocusTimerService.pause(getContext());
        } catch (Exception ignored) {
            // Best-effort; failures are ignored.
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            FocusTimerService.stop(getContext());
        } catch (Exception ignored) {
            // Best-effort; failures are ignored.
        }
        call.resolve();
    }
}
