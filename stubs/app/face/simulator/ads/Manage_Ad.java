/*
 * Stand-in for the ad service, which this project does not rebuild. It shows no ad: it only keeps
 * the flags that the activities set through it. One instance serves the running application.
 */
package app.face.simulator.ads;

import android.content.Context;

public class Manage_Ad {

	private static Manage_Ad instance;

	private final Context application;
	public boolean started;
	public boolean background;
	public boolean showAds;

	private Manage_Ad(Context application) {
		this.application = application;
	}

	public static Manage_Ad getAdInstanceManage_Ad(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.application != application) {
			instance = new Manage_Ad(application);
		}
		return instance;
	}

	public void start_advertisement() {
		started = true;
	}

	public void stopAdsNow() {
		started = false;
	}

	public void isBackground(boolean background) {
		this.background = background;
	}

	public void showAds(boolean showAds) {
		this.showAds = showAds;
	}

	public void showAdvertisementNow() {
	}
}
