/*
 * Home screen that opens the face projection screen or help, shares a store link through a
 * chooser, and holds back ad start-up behind a privacy policy dialog. Acceptance is stored as the
 * "accepted" boolean in the "privacypolicy" preferences; until it is true the dialog opens on
 * every creation and onCreate does not start ads. Back presses open an exit confirmation dialog
 * instead of leaving at once.
 */
package app.projection.face.simulator;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.face.simulator.ads.Manage_Ad;
import app.face.simulator.ads.Splash;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Button startP=(Button)findViewById(R.id.button_start);
	 	Button share=(Button)findViewById(R.id._share);
	 	Button help=(Button)findViewById(R.id._help);
	 	
	 	startP.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, FaceProjectionActivity.class);
				startActivity(intent);		
			}});
	 	
	 	help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, Help.class);
				startActivity(intent);		
			}});
	 	
	 	share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String urlString="https://play.google.com/store/apps/details?id=app.projection.face.simulator";
				Intent shareintent = new Intent(Intent.ACTION_SEND);
				shareintent.setType("text/plain");
				shareintent.putExtra(Intent.EXTRA_TEXT,"Hey checkout '"+getResources().getString(R.string.app_name)+"' here \n"+urlString);
				startActivity(Intent.createChooser(shareintent, "Select"));
			}});
	 	
	 	FrameLayout privacy=(FrameLayout)findViewById(R.id.privacyframe);				
	 	privacy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPrivacyDialog();
			}
		});
	 	// Before acceptance the dialog's accept button starts ads; after acceptance they start
	 	// here, together with Splash's ShowInterstitalBegining.
	 	if(!isPrivacyChecked()){
		showPrivacyDialog();
		}else{
			Manage_Ad.getAdInstanceManage_Ad(MainActivity.this).start_advertisement();
			new Splash().ShowInterstitalBegining(MainActivity.this);
		}
	}

	@Override
	protected void onResume() {
		Manage_Ad.getAdInstanceManage_Ad(MainActivity.this).isBackground(false);
		Manage_Ad.getAdInstanceManage_Ad(MainActivity.this).showAds(true);
 		Manage_Ad.getAdInstanceManage_Ad(MainActivity.this).showAdvertisementNow();
 		// Adcounter runs on every resume, including returns from the other screens.
 		new Splash().Adcounter(MainActivity.this);
 		
 		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Manage_Ad.getAdInstanceManage_Ad(MainActivity.this).isBackground(true);
		Manage_Ad.getAdInstanceManage_Ad(MainActivity.this).showAds(false);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Ads are stopped when the home screen is destroyed.
		Manage_Ad.getAdInstanceManage_Ad(MainActivity.this).stopAdsNow();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {

		// Exit confirmation. The exit button finishes the activity, while the exit_cancel button
		// only closes the dialog.
		final Dialog dialog = new Dialog(this, R.style.customDialog);
		dialog.setContentView(R.layout.exitdialog);
		TextView body = (TextView) dialog.findViewById(R.id.body);
		body.setText("Are you sure you want to exit this application ?");

		Button exit = (Button) dialog.findViewById(R.id.exit);
		exit.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				finish();
				dialog.dismiss();
			}
		});

		Button rate=(Button) dialog.findViewById(R.id.rateus);
		rate.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {

				// Opens the store page with whatever handles ACTION_VIEW; the exit dialog stays
				// open behind it.
				Intent in = new Intent(Intent.ACTION_VIEW);
				in.setData(Uri.parse("https://play.google.com/store/apps/details?id=app.projection.face.simulator"));
				startActivity(in);
			}
		});

		Button cancel = (Button) dialog.findViewById(R.id.exit_cancel);
		cancel.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	/**
	 * Non-cancelable dialog showing the bundled privacypolicy.html; opened from the privacy frame
	 * after acceptance, its button reads "Back" and only closes it.
	 */
	private void showPrivacyDialog() {
		final Dialog mdialog = new Dialog(this);
		mdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mdialog.setContentView(R.layout.privacy_dialog);

		mdialog.setCanceledOnTouchOutside(false);
		mdialog.setCancelable(false);

		WebView wv = (WebView) mdialog.findViewById(R.id.privacyweb);
		wv.loadUrl("file:///android_asset/privacypolicy.html");
		Button acceptButton = (Button) mdialog.findViewById(R.id.privacyaccept);
		if (isPrivacyChecked())
			acceptButton.setText("Back");
		final ScrollView sv = (ScrollView) mdialog.findViewById(R.id.privacy_scroll);

		Handler handler = new Handler();
		// After 1000 ms scrolls to y = top + 20, e.g. a scroll view at top 0 moves 20 px down.
		handler.postDelayed(new Runnable() {

			public void run() {
				sv.smoothScrollTo(0, sv.getTop() + 20);
			}
		}, 1000);

		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ads start only on the first acceptance; later openings just store the flag again
				// and close.
				if(!isPrivacyChecked()){
				Manage_Ad.getAdInstanceManage_Ad(MainActivity.this).start_advertisement();
				new Splash().ShowInterstitalBegining(MainActivity.this);
				}
				setPrivacyChecked();
				mdialog.dismiss();
			}
		});

		mdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface d) {
				// Every dismissal, whether after the first accept or a later "Back", asks the ad
				// manager to show now.
				Manage_Ad.getAdInstanceManage_Ad(MainActivity.this).showAdvertisementNow();
			}
		});

		//show the exit dialog when the back button of the phone is pressed
		mdialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back is consumed on both down and up, so it never closes the dialog; only the up
				// event opens the exit confirmation.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP)
						onBackPressed();
					return true;
				} else {
					return false;
				}
			}
		});

		// Width fills the screen and height is 35% of the display, e.g. 1920 px gives 672 px; the
		// attributes are applied after show, once the window exists.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mdialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = (int) (getWindowManager()
				.getDefaultDisplay().getHeight() * 0.35f);
		mdialog.show();
		mdialog.getWindow().setAttributes(lp);

		mdialog.show();
	}
	
	/**
	 * Returns the stored flag; when the key is missing it writes false so the key exists, and
	 * returns false.
	 */
	private boolean isPrivacyChecked() {
		boolean accepted = false;
		String ACCEPTED = "accepted";

		SharedPreferences sp = getSharedPreferences("privacypolicy", MODE_PRIVATE);

		if (sp.contains(ACCEPTED)) {
			accepted = sp.getBoolean(ACCEPTED, false);
		} else {
			Editor edit = sp.edit();
			edit.putBoolean(ACCEPTED, false);
			edit.commit();
		}

		return accepted;
	}

	private void setPrivacyChecked() {
		String ACCEPTED = "accepted";

		SharedPreferences sp = getSharedPreferences("privacypolicy", MODE_PRIVATE);

		Editor edit = sp.edit();
		edit.putBoolean(ACCEPTED, true);
		// commit writes synchronously, so the next isPrivacyChecked call already reads true.
		edit.commit();
	}
}
