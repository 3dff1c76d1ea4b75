/*
 * Launches MainActivity under Robolectric and checks that it ends on the no-action-bar app theme
 * and that its bridge holds the two secure plugins by name.
 */
package build.nexushub.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchMovesToTheAppThemeAndRegistersBothPlugins() {
        // setup() runs onCreate, which is where the bridge is built; before that getBridge()
        // returns null.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(R.style.AppTheme_NoActionBar, activity.getThemeResId());
        assertTrue(activity.getBridge().getPlugin("SecureSession") instanceof SecureSessionPlugin);
        assertTrue(activity.getBridge().getPlugin("SecureDrafts") instanceof SecureDraftsPlugin);
    }
}
