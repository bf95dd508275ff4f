/*
 * Drives the app for tests without a device. The constructor must come first, since Capacitor
 * checks the WebView version while MainActivity is being built. call() posts one bridge message
 * and waits for the reply with the matching callback id. Before returning, it runs every service
 * start the app asked for, so tests can read the service and notification state straight after a
 * call. The service field is shared with the tests: it stays null while no FocusTimerService is
 * alive, and both call() and advance() clear it once the service has stopped itself.
 */
package in.renvavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part and Android's around the app: launches MainActivity, posts
 * FocusTimer calls to Capacitor's bridge as the page's bridge script does, and runs
 * FocusTimerService on each intent that the app starts, as Android would.
 */
final class AppDriver {
    final MainActivity activity;
    ServiceController<FocusTimerService> service;
    /**
     * Increases by one on every call, so each reply can be told apart from earlier ones. It is
     * also passed on as the service's start id.
     */
    private int callbackId;

    AppDriver() {
        // Robolectric has no WebView provider; Capacitor checks its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends FocusTimer.method(options) and returns the reply that the WebView is asked to run. */
    String call(String method, String options) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        String id = String.valueOf(++callbackId);
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"FocusTimer\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // The plugin runs on Capacitor's own thread; its reply is posted to the main looper.
        for (int i = 0; i < 1000; i++) {
            // Polls up to 1000 times with a 10 ms sleep between tries, about ten seconds in all,
            // before failing.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // The last evaluated script may still be an earlier call's reply, so only a reply that
            // carries this call's id ends the wait.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The plugin's start or stop requests are queued by Robolectric, not run, until
                // they are taken here.
                deliverStartedServices();
                return js;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to FocusTimer." + method);
    }

    /** Lets the main looper's clock run on by the given seconds. */
    void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Ticks during the idle period may make the service stop itself, and this call turns that
        // into a null service field.
        destroyIfStopped();
    }

    /** The FocusTimer notification as the status bar holds it, or null. */
    Notification notification() {
        return shadowOf(activity.getSystemService(NotificationManager.class))
                .getNotification(FocusTimerService.NOTIFICATION_ID);
    }

    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only the first queued intent creates the service. Later ones go to the same
            // instance, as onStartCommand calls to a running service do.
            if (service == null) service = Robolectric.buildService(FocusTimerService.class, intent).create();
            service.withIntent(intent).startCommand(0, callbackId);
            destroyIfStopped();
        }
    }

    private void destroyIfStopped() {
        // The shadow records a stopSelf call; without this check a stopped service would still
        // look alive to the tests.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }
}
