/*
 * Checks the app's launch entry, so it starts the app through its launcher intent and not by
 * naming the class. The intent must point at MainActivity. Since nothing has been accepted yet,
 * that first launch must show the main screen with the privacy dialog on top of it.
 */
package app.projection.face.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Starts the app as the launcher does: a first launch shows the privacy dialog. */
	@Test
	public void launcherOpensMainActivityWithPrivacyDialog() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("app.projection.face.simulator");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertTrue(activity.findViewById(R.id.button_start).isShown());
		// getLatestDialog returns the most recent dialog shown, so this is the privacy dialog
		// opened during setup.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
