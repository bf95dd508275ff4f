package in.renvavex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Host activity for the web app; it adds the FocusTimer plugin.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register before super.onCreate() so the bridge picks the plugin up
        // when it loads.
        registerPlugin(FocusTimerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
