/*
 * Drives the camera screen by hand, since the test has no real surface or camera. The setup opens
 * the screen the way the start button does, and it keeps the preview's surface holder and the
 * callback the activity put on it. Each test calls that callback to stand in for the surface
 * lifecycle. It then feeds faces, pictures, focus results and gallery results through the same
 * listeners a device would use. The checks look at ShadowCamera state, toasts, the thumbnail view
 * and the face overlay.
 */
package app.projection.face.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The camera is Robolectric's ShadowCamera; the surface is SurfaceView's fake holder. */
@RunWith(RobolectricTestRunner.class)
public class FaceProjectionActivityTest {

	private FaceProjectionActivity activity;
	private SurfaceHolder holder;
	private SurfaceHolder.Callback surfaceCallback;

	@Before
	public void openFromStart() {
		// Camera info in ShadowCamera is static and outlives a test, so it is cleared here; each
		// test then starts with no cameras registered and adds only the ones it needs.
		ShadowCamera.clearCameraInfo();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button_start).performClick();
		// Takes the intent that the main screen started for a result, so the camera screen gets
		// the same extras as in the app.
		Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
		activity = Robolectric.buildActivity(FaceProjectionActivity.class, start).setup().get();
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.camerapreview);
		holder = preview.getHolder();
		// Uses the first callback on the fake holder, which is the one the activity registered
		// when it was set up.
		surfaceCallback = shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next();
	}

	/**
	 * The order matters, because surfaceCreated opens the camera and surfaceChanged starts the
	 * preview on it; the 1080 by 1920 size is a portrait surface.
	 */
	private Camera startPreview() {
		surfaceCallback.surfaceCreated(holder);
		surfaceCallback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
		return activity.camera;
	}

	private static boolean detecting(Camera camera) {
		// Reads the camera's private face-detection flag by reflection, so a test can see whether
		// detection is running.
		return ReflectionHelpers.getField(camera, "mFaceDetectionRunning");
	}

	/** Reports faces as the camera does, through the listener registered on it. */
	private static void detect(Camera camera, Camera.Face... faces) {
		// Sends the faces to whatever listener the activity set on the camera; with no faces the
		// listener gets an empty array.
		Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
		listener.onFaceDetection(faces, camera);
	}

	private static Camera.Face face(int left, int top, int right, int bottom) {
		Camera.Face face = new Camera.Face();
		face.rect = new Rect(left, top, right, bottom);
		return face;
	}

	private View overlay() {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Finds the overlay as the last child of the content frame, so this only works while the
		// overlay is added after the screen's layout.
		return content.getChildAt(content.getChildCount() - 1);
	}

	private ImageView photo() {
		return (ImageView) activity.findViewById(R.id.photo_set);
	}

	private static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bitmap is blank and only its size matters to the tests; the JPEG quality has no
		// effect on what they check.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private int shownWidth() {
		return ((BitmapDrawable) photo().getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void previewOpensBackCameraDetectsFacesAndReleasesIt() {
		surfaceCallback.surfaceCreated(holder);
		Camera camera = activity.camera;
		// Creating the surface alone opens camera 0, the back camera, and turns its display 90
		// degrees to suit the portrait screen.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());

		surfaceCallback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
		assertTrue(shadowOf(camera).isPreviewing());
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		assertTrue(detecting(camera));

		// Destroying the surface releases the camera and clears the field, so the next
		// surfaceCreated opens a new camera.
		surfaceCallback.surfaceDestroyed(holder);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(activity.camera);
	}

	@Test
	public void facesAreOutlinedOverTheWholeViewAndHiddenWhenGone() {
		Camera camera = startPreview();
		View overlay = overlay();
		// The overlay gets a 200 by 400 layout by hand, because the test runs no layout pass that
		// would give it a size.
		overlay.layout(0, 0, 200, 400);
		detect(camera, face(-500, -500, 0, 0), face(250, 250, 750, 750));
		assertEquals(View.VISIBLE, overlay.getVisibility());

		Bitmap drawn = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(drawn));
		// -1000..1000 spans 0..200 across and 0..400 down: the first face's top edge is at y 100,
		// the second's at y 250.
		assertEquals(Color.GREEN, drawn.getPixel(75, 100));
		// The first face's bottom edge maps from 0 to y 200. It is drawn green and the second face
		// red, so the outline colour depends on the face's place in the array.
		assertEquals(Color.GREEN, drawn.getPixel(75, 200));
		assertEquals(Color.RED, drawn.getPixel(150, 250));
		// The second face's bottom edge maps from 750 to y 350, and its sides sit at x 125 and
		// 175, so x 150 lies on both of its horizontal edges.
		assertEquals(Color.RED, drawn.getPixel(150, 350));

		// With an empty face array the overlay is hidden rather than drawn with nothing in it.
		detect(camera);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}

	@Test
	public void shutterTakesPictureOnlyWithFaceInView() {
		Camera camera = startPreview();
		Button shutter = (Button) activity.findViewById(R.id.takepicture);
		shutter.performClick();
		// With no face reported yet, the shutter only shows a toast and the thumbnail stays
		// hidden.
		assertEquals("face not detected!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, photo().getVisibility());

		detect(camera, face(-100, -100, 100, 100));
		shutter.performClick();
		assertEquals(View.VISIBLE, photo().getVisibility());
		assertEquals(90f, photo().getRotation(), 0f);
		// After the shot the overlay is hidden, while preview and face detection run again, so the
		// user can go on framing faces.
		assertEquals(View.INVISIBLE, overlay().getVisibility());
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(detecting(camera));

		// ShadowCamera hands over no image bytes; a device's JPEG goes through the same callback.
		activity.myPictureCallback_JPG.onPictureTaken(jpeg(1200, 900), camera);
		// A 1200 by 900 picture is shown 300 pixels wide, which is a quarter of its width.
		assertEquals(300, shownWidth());
	}

	@Test
	public void switchOpensOtherCameraOrSaysThereIsNone() {
		// Only camera 0 is registered, so switching finds no second camera and leaves the back
		// camera open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera back = startPreview();
		activity.findViewById(R.id.switch_cam).performClick();
		assertEquals("secondary camera is not found!", ShadowToast.getTextOfLatestToast());
		assertSame(back, activity.camera);

		// Once camera 1 exists, the switch releases the back camera and opens camera 1 with
		// preview and detection already running.
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		activity.findViewById(R.id.switch_cam).performClick();
		Camera front = activity.camera;
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isPreviewing());
		assertTrue(detecting(front));

		detect(front, face(-100, -100, 100, 100));
		activity.findViewById(R.id.takepicture).performClick();
		// A shot from the front camera turns the thumbnail -90 degrees, the opposite of the back
		// camera's 90.
		assertEquals(-90f, photo().getRotation(), 0f);
	}

	@Test
	public void tappingControlsFocusesWithShutterDisabledUntilDone() {
		Camera camera = startPreview();
		Button shutter = (Button) activity.findViewById(R.id.takepicture);
		activity.findViewById(R.id.main_control).performClick();
		assertFalse(shutter.isEnabled());
		// Tapping the controls area starts autofocus and disables the shutter until focus reports
		// back.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// Focus reports failure here, and the shutter is enabled anyway, so a failed focus does
		// not lock the shutter.
		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		assertTrue(shutter.isEnabled());
	}

	@Test
	public void galleryPictureIsShownAsThumbnail() throws Exception {
		View gallery = activity.findViewById(R.id.button_pic);
		gallery.performClick();
		// Nothing handles ACTION_PICK yet, so the gallery button starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "gallery";
		picker.activityInfo.name = "gallery.Pick";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, picker);
		gallery.performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// filterEquals compares action, data, type, class and categories but not extras.
		assertTrue(pick.filterEquals(request.intent));

		// A cancelled result with no data leaves the thumbnail hidden.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.INVISIBLE, photo().getVisibility());

		// A picture in the media store, as the gallery hands it back.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
		Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The JPEG bytes are written to the new media-store row, so the activity can decode the
		// picture from the returned Uri.
		try (OutputStream out = activity.getContentResolver().openOutputStream(picked)) {
			out.write(jpeg(1200, 900));
		}
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(View.VISIBLE, photo().getVisibility());
		// The picked picture is scaled the same as a camera shot, so 1200 wide becomes 300.
		assertEquals(300, shownWidth());
	}

	@Test
	public void backButtonClosesCameraScreen() {
		activity.findViewById(R.id.button_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
