/*
 * Starts the Capacitor bridge activity after installing the splash screen and registering the two
 * secure storage plugins.
 */
package build.nexushub.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        // Both registrations come before super.onCreate, where the bridge is set up.
        registerPlugin(SecureSessionPlugin.class);
        registerPlugin(SecureDraftsPlugin.class);
        super.onCreate(savedInstanceState);
        if (getBridge() != null) {
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }
    }

}
