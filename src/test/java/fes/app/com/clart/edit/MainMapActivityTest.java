package fes.app.com.clart.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMapActivityTest {

    private Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainMapActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainMapActivity.class, launcher).setup().get();
    }

    @Test
    public void unregisteredStartOpensRegistration() {
        Activity map = launch();
        assertTrue(map.isFinishing());
        assertEquals(User_Registration.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }
}
