/*
 * Shows the help layout and ties it to the ad helpers: onCreate calls Splash's Adcounter and
 * showAppSlider, and onResume and onPause switch the Manage_Ad instance between foreground and
 * background.
 */
package app.projection.face.simulator;

import android.app.Activity;
import android.os.Bundle;

import app.face.simulator.ads.Manage_Ad;
import app.face.simulator.ads.Splash;

public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		new Splash().Adcounter(Help.this);
		new Splash().showAppSlider(Help.this);
	}

	@Override
	protected void onResume() {
		Manage_Ad.getAdInstanceManage_Ad(Help.this).isBackground(false);
		Manage_Ad.getAdInstanceManage_Ad(Help.this).showAds(true);
 		Manage_Ad.getAdInstanceManage_Ad(Help.this).showAdvertisementNow();

 		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Manage_Ad.getAdInstanceManage_Ad(Help.this).isBackground(true);
		Manage_Ad.getAdInstanceManage_Ad(Help.this).showAds(false);
		super.onPause();
	}
}
