/*
 * Covers the main screen: the privacy dialog and its stored acceptance, the start, help and share
 * buttons, and the exit dialog. Each test launches through the launcher intent. Tests that don't
 * check the privacy flow write the accepted flag first, so no dialog appears. Ad startup is seen
 * through the started flag on the shared Manage_Ad instance.
 */
package app.projection.face.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.face.simulator.ads.Manage_Ad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The same store address is expected in the share text and in the rating intent.
	 */
	private static final String STORE_LINK =
			"https://play.google.com/store/apps/details?id=app.projection.face.simulator";
	private static final String EXIT_QUESTION = "Are you sure you want to exit this application ?";

	private static SharedPreferences privacy() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("privacypolicy", Context.MODE_PRIVATE);
	}

	private static MainActivity launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("app.projection.face.simulator");
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private static MainActivity launchAccepted() {
		// commit writes the flag at once, so the activity's onCreate already sees it accepted and
		// skips the dialog.
		privacy().edit().putBoolean("accepted", true).commit();
		return launch();
	}

	private static Manage_Ad ads(MainActivity activity) {
		// The stub keeps one instance per application context, so this is the same object the
		// activity set flags on.
		return Manage_Ad.getAdInstanceManage_Ad(activity);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void privacyPolicyIsAcceptedOnceAndReopensFromItsFrame() throws Exception {
		MainActivity activity = launch();
		Dialog policy = ShadowDialog.getLatestDialog();
		assertTrue(policy.isShowing());
		WebView page = (WebView) policy.findViewById(R.id.privacyweb);
		assertEquals("file:///android_asset/privacypolicy.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset fails if the page the dialog loads is not packaged.
		activity.getAssets().open("privacypolicy.html").close();
		// Ads stay off until the policy is accepted.
		assertFalse(ads(activity).started);

		// Accepting stores the flag, starts ads and dismisses the dialog.
		policy.findViewById(R.id.privacyaccept).performClick();
		assertTrue(privacy().getBoolean("accepted", false));
		assertTrue(ads(activity).started);
		assertFalse(policy.isShowing());

		// The flag is reset so the next check can show that reopening the policy does not start
		// ads again.
		ads(activity).started = false;
		activity.findViewById(R.id.privacyframe).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		// When reopened from its frame, the dialog's accept button reads Back and only closes it.
		assertEquals("Back", text(again, R.id.privacyaccept));
		again.findViewById(R.id.privacyaccept).performClick();
		assertFalse(again.isShowing());
		assertFalse(ads(activity).started);
	}

	@Test
	public void laterLaunchStartsAdsWithoutPrivacyDialog() {
		MainActivity activity = launchAccepted();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(ads(activity).started);
	}

	@Test
	public void backKeyInPrivacyDialogOpensExitDialog() {
		launch();
		Dialog policy = ShadowDialog.getLatestDialog();
		// A full press is sent, with key down then key up, as a device would send it.
		policy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		policy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(EXIT_QUESTION, text(ShadowDialog.getLatestDialog(), R.id.body));
		// The exit dialog opens over the privacy dialog, which stays showing.
		assertTrue(policy.isShowing());
	}

	@Test
	public void startOpensCameraScreen() {
		MainActivity activity = launchAccepted();
		activity.findViewById(R.id.button_start).performClick();
		assertEquals(FaceProjectionActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpOpensHelpScreenWithHelpText() {
		MainActivity activity = launchAccepted();
		activity.findViewById(R.id._help).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Help.class.getName(), started.getComponent().getClassName());

		Help help = Robolectric.buildActivity(Help.class, started).setup().get();
		// The help screen shows its text as the first child of the content frame.
		TextView shown = (TextView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getString(R.string.help), shown.getText().toString());
	}

	@Test
	public void shareOffersAppNameAndStoreLink() {
		MainActivity activity = launchAccepted();
		activity.findViewById(R.id._share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		// The chooser carries the real share intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains(activity.getString(R.string.app_name)));
		assertTrue(text.contains(STORE_LINK));
	}

	@Test
	public void exitDialogCancelsRatesAndExits() {
		MainActivity activity = launchAccepted();
		// Back does not finish at once; it opens the exit dialog.
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(EXIT_QUESTION, text(dialog, R.id.body));
		dialog.findViewById(R.id.exit_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancelling closes the dialog and keeps the activity running.
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.rateus).performClick();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rate us opens the store page as a view intent.
		assertEquals(STORE_LINK, rate.getDataString());

		((Button) dialog.findViewById(R.id.exit)).performClick();
		// The exit button finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
