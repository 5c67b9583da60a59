/*
 * Shows a portrait camera preview with the camera's own face detection running, draws a box over
 * each detected face on a transparent view stacked above the preview, and takes a photo only while
 * the last detection reported a face. The three surface callbacks own the camera: surfaceCreated
 * opens it, surfaceChanged starts preview and detection, and surfaceDestroyed releases it, while
 * the switch button reopens the other camera in between. The detection listener shares
 * detectedFaces and isface with the drawing view and the shutter button. A captured JPEG, or an
 * image picked from the gallery, is decoded downsampled by its longest side divided by 300 and
 * shown pulsing in the photo_set ImageView.
 */
package app.projection.face.simulator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Face;
import android.hardware.Camera.FaceDetectionListener;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.face.simulator.ads.Manage_Ad;
import app.face.simulator.ads.Splash;

import java.io.IOException;

public class FaceProjectionActivity extends Activity implements SurfaceHolder.Callback {

	DrawingView drawingView;
	Button buttonTakePicture;
	Button switch_cam;
	Button backpress;
	Camera camera;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	/**
	 * Set true by surfaceChanged once preview and detection are running, and cleared in
	 * surfaceChanged's restart and in surfaceDestroyed.
	 */
	boolean previewing = false;
	LayoutInflater controlInflater = null;
	/**
	 * Camera ID given to Camera.open; it starts at CAMERA_FACING_BACK (0) and the switch button
	 * flips it between 0 and 1.
	 */
	int currentCam;
	FaceDetector.Face[] faces;
	/**
	 * Latest non-empty face array from the listener; an empty callback leaves it as it was, and
	 * onDraw reads it only while haveFace is true.
	 */
	Camera.Face[] detectedFaces;
	RectF[] rects;
	Bitmap bitmapPicture;
	Button pic;
	/**
	 * Shutter gate: true exactly when the most recent detection callback carried at least one
	 * face.
	 */
	boolean isface=false;

	final int RESULT_SAVEIMAGE = 0;

	@SuppressLint({ "InflateParams", "InlinedApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.surface_holder);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 

		getWindow().setFormat(PixelFormat.JPEG);

		currentCam = Camera.CameraInfo.CAMERA_FACING_BACK;

		surfaceView = (SurfaceView) findViewById(R.id.camerapreview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push-buffer surface type is what camera preview needed on older Android releases; newer
		// releases set it on their own.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Add DrawingView
		drawingView = new DrawingView(this);
		ViewGroup.LayoutParams layoutParamsDrawing = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT);

		// Added after setContentView, so it lies over the whole layout; it only strokes outlines,
		// leaving the preview visible beneath.
		this.addContentView(drawingView, layoutParamsDrawing);

		buttonTakePicture = (Button) findViewById(R.id.takepicture);

		switch_cam = (Button)findViewById(R.id.switch_cam);
		pic=(Button)findViewById(R.id.button_pic);
		backpress=(Button)findViewById(R.id.button_back);

		buttonTakePicture.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				// takePicture gets shutter, raw and JPEG callbacks in that order; only the JPEG
				// one does any work.
				if(isface)
				camera.takePicture(myShutterCallback, 
						myPictureCallback_RAW, myPictureCallback_JPG);
				else{
					Toast.makeText(getApplicationContext(), "face not detected!", Toast.LENGTH_LONG).show();
				}
			}});
		
		backpress.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}});

		pic.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				dispatchGalleryIntent();
			}
		});

		LinearLayout layoutBackground = (LinearLayout)findViewById(R.id.main_control);
		layoutBackground.setOnClickListener(new LinearLayout.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The shutter stays disabled until myAutoFocusCallback re-enables it, so no
				// picture can be requested while focusing.
				buttonTakePicture.setEnabled(false);
				camera.autoFocus(myAutoFocusCallback);
			}
		});

		switch_cam.setOnClickListener(new Button.OnClickListener(){

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// With a single camera nothing is closed or reopened; a toast reports it instead.
				if(Camera.getNumberOfCameras()>1){
					//release the old camera instance
					//switch camera, from the front and the back and vice versa
					if(previewing){
						camera.stopPreview();
					}
					// A failure while releasing is ignored so the switch still goes on to open the
					// other camera.
					try{
						camera.release();
					}catch(Exception e){}
					
					// Flips between IDs 0 and 1: 0 becomes 1, and any other value becomes 0.
					if (currentCam==0) {
						currentCam=1;
					}else{
						currentCam=0;
					}
					camera = Camera.open(currentCam);
					try {
						// Boxes from the old camera are hidden until the new camera's listener
						// reports faces.
						drawingView.setVisibility(View.INVISIBLE);
						camera.setPreviewDisplay(surfaceHolder);
						camera.setDisplayOrientation(90);
						camera.startPreview();
						camera.startFaceDetection();
						camera.setFaceDetectionListener(faceDetectionListener);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{Toast.makeText(getApplicationContext(), "secondary camera is not found!", Toast.LENGTH_LONG).show();}
			}
		});
		new Splash().showAppSlider(FaceProjectionActivity.this);
	}

	@Override
	protected void onResume() {
		// On resume the Manage_Ad instance is marked foreground, enabled, then asked to show at
		// once; onPause reverses the first two.
		Manage_Ad.getAdInstanceManage_Ad(FaceProjectionActivity.this).isBackground(false);
		Manage_Ad.getAdInstanceManage_Ad(FaceProjectionActivity.this).showAds(true);
 		Manage_Ad.getAdInstanceManage_Ad(FaceProjectionActivity.this).showAdvertisementNow();

 		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Manage_Ad.getAdInstanceManage_Ad(FaceProjectionActivity.this).isBackground(true);
		Manage_Ad.getAdInstanceManage_Ad(FaceProjectionActivity.this).showAds(false);
		super.onPause();
	}
	
	@SuppressLint("NewApi") 
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// Preview and detection are stopped first so the camera can be re-attached to the resized
		// surface.
		if(previewing){
			camera.stopFaceDetection();
			camera.stopPreview();
			previewing = false;
		}

		if (camera != null){
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				camera.setDisplayOrientation(90);
				// startFaceDetection needs a running preview, so it comes after startPreview.
				camera.startFaceDetection();
				camera.setFaceDetectionListener(faceDetectionListener);
				previewing = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi") 
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens only when no camera is held, e.g. on first creation or after surfaceDestroyed
		// nulled it; preview starts later in surfaceChanged, which follows creation.
		if(camera == null){
			camera = Camera.open(currentCam);
			camera.setDisplayOrientation(90);
			camera.setFaceDetectionListener(faceDetectionListener);
		}
	}

	@SuppressLint("NewApi") 
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing gives the camera back when the surface goes away, and nulling it lets
		// surfaceCreated reopen the camera currentCam names.
		if(camera != null){
			camera.stopFaceDetection();
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		previewing = false;
	}

	AutoFocusCallback myAutoFocusCallback = new AutoFocusCallback(){

		@Override
		public void onAutoFocus(boolean success, Camera cam) {
			// Re-enabled whether focusing succeeded or not.
			buttonTakePicture.setEnabled(true);
		}};

		ShutterCallback myShutterCallback = new ShutterCallback(){

			@Override
			public void onShutter() {

			}};

			PictureCallback myPictureCallback_RAW = new PictureCallback(){

				@Override
				public void onPictureTaken(byte[] data, Camera cam) {

				}};

				@SuppressLint("NewApi") 
				PictureCallback myPictureCallback_JPG = new PictureCallback(){

					@Override
					public void onPictureTaken(byte[] data, Camera cam) {
						System.gc();
						// Downsampled decode, e.g. a 3264x2448 JPEG gives inSampleSize 3264/300 =
						// 10.
						Bitmap bitmapPicture = getThumbnailBitmapFromByteArray(data, 300);
						ImageView savedImagePreview = (ImageView)findViewById(R.id.photo_set);
						savedImagePreview.setVisibility(View.VISIBLE);
						// Detection is stopped with the preview and restarted with it below, so the
						// next shot again needs a face in view.
						camera.stopFaceDetection();

						// Pulses between full and 40% opacity every 1.5 s; 100 repeats after the
						// first run make 101 runs, about 150 s.
						AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.4f);
						alphaAnimation.setDuration(1500L);
						alphaAnimation.setRepeatCount(100);
						alphaAnimation.setRepeatMode(AlphaAnimation.RESTART);
						savedImagePreview.startAnimation(alphaAnimation);
						// Camera 0 is turned +90 degrees and the other camera -90, matching the
						// portrait preview for each.
						if (currentCam==0) {
							savedImagePreview.setRotation(90f);
						}else{
							savedImagePreview.setRotation(-90f);
						}
						drawingView.setVisibility(View.INVISIBLE);
						savedImagePreview.setImageBitmap(bitmapPicture);

						// takePicture stops the preview, so it has to be restarted here, and face
						// detection with it.
						camera.startPreview();
						camera.startFaceDetection();
					}};

					/**
					 * Runs for each detection result; an empty array hides the overlay and clears
					 * isface, a non-empty one stores the faces for onDraw, and invalidate()
					 * redraws in both cases so boxes follow the faces.
					 */
					FaceDetectionListener faceDetectionListener=  new FaceDetectionListener() {

						@SuppressLint("NewApi")
						@Override
						public void onFaceDetection(Face[] faces, Camera camera) {
							if (faces.length == 0){
								drawingView.setHaveFace(false);
								drawingView.setVisibility(View.INVISIBLE);
								isface=false;
							} else{
								isface=true;
								drawingView.setHaveFace(true);
								drawingView.setVisibility(View.VISIBLE);

								detectedFaces = faces;
							}
							drawingView.invalidate();
						}
					};

					/**
					 * Full-window overlay that strokes one rectangle per face from detectedFaces,
					 * converted from driver coordinates to view pixels.
					 */
					private class DrawingView extends View{

						/**
						 * Set by the detection listener; when false, onDraw draws no boxes.
						 */
						boolean haveFace;
						Paint drawingPaint;

						public DrawingView(Context context) {
							super(context);
							haveFace = false;
							drawingPaint = new Paint();
							drawingPaint.setColor(Color.CYAN);
							drawingPaint.setStyle(Paint.Style.STROKE);
							drawingPaint.setStrokeWidth(2);
						}

						public void setHaveFace(boolean h){
							haveFace = h;
						}

						@SuppressLint("NewApi") 
						@Override
						protected void onDraw(Canvas canvas) {
							if(haveFace){

								// Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
								// UI coordinates range from (0, 0) to (width, height).

								int vWidth = getWidth();
								int vHeight = getHeight();

								for(int i = 0; i<detectedFaces.length; i++){
									if(i==0) {
										// The first face in the array is outlined green, every
										// other face red.
										drawingPaint.setColor(Color.GREEN);
									}
									else {
										drawingPaint.setColor(Color.RED);
									}

									int l = detectedFaces[i].rect.left;
									int t = detectedFaces[i].rect.top;
									int r = detectedFaces[i].rect.right;
									int b = detectedFaces[i].rect.bottom;
									// Maps driver x in -1000..1000 onto 0..vWidth, multiplying
									// before dividing to keep integer precision: with vWidth 1080,
									// l = -500 gives 500*1080/2000 = 270.
									int left = (l+1000) * vWidth/2000;
									// Vertical mapping spans 2000 units too. With vHeight 1920,
									// -1000..1000 map to 0..1920.
									int top = (t+1000) * vHeight/2000;
									int right = (r+1000) * vWidth/2000;
									int bottom = (b+1000) * vHeight/2000;
									canvas.drawRect(left, top, right, bottom, drawingPaint);
								}
							}else{
								canvas.drawColor(Color.TRANSPARENT);
							}
						}
					}
					/**
					 * Acts only on a successful SELECT_PICTURE result; the picked image replaces
					 * whatever photo_set shows and gets the same pulsing animation as a captured
					 * photo.
					 */
					@Override
					protected void onActivityResult(int requestCode, int resultCode, Intent data) {

						super.onActivityResult(requestCode, resultCode, data);

						if(resultCode == RESULT_OK){

							if(requestCode == SELECT_PICTURE){

								Uri imageUri = data.getData();

								ImageView imageView = (ImageView)findViewById(R.id.photo_set);
								imageView.setVisibility(View.VISIBLE);
								Bitmap photoBitmap = imageFromGallery(imageUri, getContentResolver());
								imageView.setImageBitmap(photoBitmap);
								AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.4f);
								alphaAnimation.setDuration(1500L);
								alphaAnimation.setRepeatCount(100);
								alphaAnimation.setRepeatMode(AlphaAnimation.RESTART);
								imageView.startAnimation(alphaAnimation);
							}
						}
					}

					/**
					 * Request code linking dispatchGalleryIntent's startActivityForResult to
					 * onActivityResult.
					 */
					final static int SELECT_PICTURE = 1;

					/**
					 * Starts an image pick from the external images collection only if some
					 * activity can handle it; otherwise, or on any exception, nothing happens.
					 */
					public void dispatchGalleryIntent() {
						try{
							Intent gotoGallery = new Intent(Intent.ACTION_PICK, 
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							if (gotoGallery.resolveActivity(getPackageManager()) != null) {
								startActivityForResult(gotoGallery, SELECT_PICTURE);
							}
						}catch(Exception e){}
					}

					/**
					 * Resolves the content URI to a file path through the MediaStore DATA column,
					 * then decodes a downsampled bitmap from that path; any failure returns null,
					 * and the cursor is closed on both paths.
					 */
					private Bitmap imageFromGallery(Uri uri, ContentResolver cr){

						Bitmap bm = null;
						Cursor cursor = null;
						try{
							String[] filePathColumn = {MediaStore.Images.Media.DATA};
							cursor = cr.query(uri, filePathColumn, null, null, null);
							// Only the first row is read; a single picked item yields one row.
							cursor.moveToFirst();

							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							String filePath = cursor.getString(columnIndex);
							cursor.close();
							bm =getThumbnailBitmap(filePath, 300);
						}catch(Exception e){
							if(cursor != null) cursor.close();
						}
						return bm;
					}

					private Bitmap getThumbnailBitmap(String path, int thumbnailSize) {
						// BitmapFactory.Options 요소
						// inJustDecodeBounds
						// If set to true, the decoder will return null (no bitmap), 
						// but the out... fields will still be set, allowing the caller
						// to query the bitmap without having to allocate the memory for its pixels.
						BitmapFactory.Options bounds = new BitmapFactory.Options();
						bounds.inJustDecodeBounds = true; // 기본값 : false
						// Bounds-only pass: fills outWidth and outHeight without allocating
						// pixels.
						BitmapFactory.decodeFile(path, bounds);

						int originalSize = (bounds.outHeight > bounds.outWidth) ? 
								bounds.outHeight : bounds.outWidth;

								BitmapFactory.Options opts = new BitmapFactory.Options();
								// Integer division, e.g. a 4000x3000 image gives 4000/300 = 13;
								// images of 300 px or less give 0, which the decoder treats like
								// 1, so they are not shrunk.
								opts.inSampleSize = originalSize/ thumbnailSize;
								Bitmap bm = BitmapFactory.decodeFile(path, opts);

								return bm;
					}

					/**
					 * Same two-pass downsampled decode as getThumbnailBitmap, reading the camera's
					 * JPEG bytes instead of a file.
					 */
					private Bitmap getThumbnailBitmapFromByteArray(byte[] data, int thumbnailSize) {
						// BitmapFactory.Options 요소
						// inJustDecodeBounds
						// If set to true, the decoder will return null (no bitmap), 
						// but the out... fields will still be set, allowing the caller
						// to query the bitmap without having to allocate the memory for its pixels.
						BitmapFactory.Options bounds = new BitmapFactory.Options();
						bounds.inJustDecodeBounds = true; // 기본값 : false
						BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

						int originalSize = (bounds.outHeight > bounds.outWidth) ? 
								bounds.outHeight : bounds.outWidth;

								BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inSampleSize = originalSize/ thumbnailSize;
								Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

								return bm;
					}

					@Override
					public void onBackPressed() {
						super.onBackPressed();
					}
}
