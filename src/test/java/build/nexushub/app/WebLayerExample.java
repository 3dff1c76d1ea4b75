package build.nexushub.app;

import androidkeystore.AndroidKeyStoreProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not part of the test run: launches MainActivity as a phone would, then plays the web
 * layer's part, sending each line of the calls file (-Dcalls, default calls.txt), written as
 * "Plugin.method {JSON options}", through the bridge and printing what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayerExample {

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        String generation = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.trim().split("[. ]", 3);
            JSONObject options = new JSONObject(parts.length > 2 ? parts[2] : "{}");
            // As the open form does, a write carries the generation that the last read returned.
            if (parts[1].equals("write") && !options.has("generation") && generation != null) {
                options.put("generation", generation);
            }
            PluginCall call = bridge.call(parts[0], parts[1], options.toString());
            JSObject result = call.getResult();
            if (result != null && result.has("generation")) {
                generation = result.getString("generation");
            }
            System.out.println(line);
            System.out.println("  -> " + (result != null ? result : call.getErrorCode() + ": " + call.getErrorMessage()));
        }
    }
}
