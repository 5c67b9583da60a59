/*
 * Stand-in for the ad service's interstitials and app slider, which this project does not rebuild.
 * It shows nothing.
 */
package app.face.simulator.ads;

import android.app.Activity;

public class Splash {

	public void Adcounter(Activity activity) {
	}

	public void showAppSlider(Activity activity) {
	}

	public void ShowInterstitalBegining(Activity activity) {
	}
}
