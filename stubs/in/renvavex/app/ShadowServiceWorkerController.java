/*
 * Gives Capacitor a controller whose settings are null, unlike Android's real one, and which
 * ignores any client set.
 */
package in.renvavex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView's service worker controller, which Robolectric has no WebView
 * provider for (its getInstance() throws there). This Robolectric shadow hands Capacitor a
 * controller that does nothing. Named in src/test/resources/robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
