/*
 * Tests the two camera activities, CameraApi and CameraApiTest, against a shadow camera that
 * returns a prepared JPEG. shoot plays the device's side: it raises a fake surface, presses the
 * shutter button and reports successful focus. If the screen hid the view it also drops the
 * surface, then idles so the posted picture callback runs. Tests check that a 1600x1200 shot is
 * saved upright at 900x1200 with a 180x240 thumbnail, and that PrefNoRotate keeps it at 1600x1200.
 * They also check that mono scans go through ChoosePhoto, and that space shoots only once per
 * surface.
 */
package com.tellelia.scan2pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The camera screens shoot and save a page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanTest.JpegCamera.class)
public class ScanTest extends AppTestBase {

	/**
	 * The camera device's part, as a phone's camera behaves: parameters are handed out as copies and
	 * a size the camera does not offer is refused; takePicture is refused unless the preview runs,
	 * stops it, and hands over a real JPEG later, unless the camera was released by then.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Set by each test before shooting; every picture taken delivers these bytes.
		 */
		static byte[] shot;
		@RealObject Camera real;

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters held = super.getParameters();
			// These are the only picture sizes offered; setParameters rejects any other.
			held.set("picture-size-values", "800x600,1280x960,1600x1200");
			// A fresh Parameters built from the flattened values, so a change reaches the camera
			// only through setParameters.
			Camera.Parameters p = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, real));
			p.unflatten(held.flatten());
			return p;
		}

		@Implementation
		protected void setParameters(Camera.Parameters p) {
			// A size not on the offered lists fails here, as on a device.
			if (!p.getSupportedPreviewSizes().contains(p.getPreviewSize()) || !p.getSupportedPictureSizes().contains(p.getPictureSize()))
				throw new RuntimeException("setParameters failed");
			super.setParameters(p);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (!isPreviewing())
				throw new RuntimeException("takePicture failed");
			// Stopping the preview makes a second takePicture without a restarted preview throw.
			stopPreview();
			// The picture arrives in a posted task that runs at the next idle, and is skipped if
			// the camera was released by then.
			new Handler(Looper.getMainLooper()).post(() -> {
				if (!isReleased())
					jpeg.onPictureTaken(shot, real);
			});
		}
	}

	static ShadowSurfaceView.FakeSurfaceHolder surfaceUp(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		// The surface reports a 1280x720 RGB_565 size, as a phone screen would.
		holder.emitSurfaceChanged(PixelFormat.RGB_565, 1280, 720);
		return holder;
	}

	static void surfaceGone(ShadowSurfaceView.FakeSurfaceHolder holder) {
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceDestroyed(holder);
	}

	/** Plays the phone: surface up, shutter pressed, focus found, picture delivered. */
	static void shoot(Activity cam, int surface, int button) {
		SurfaceView view = cam.findViewById(surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = surfaceUp(view);
		click(cam, button);
		// Reads the camera field of whichever of the two screens is being driven.
		Camera camera = cam instanceof CameraApi ? ((CameraApi) cam).mCamera : ((CameraApiTest) cam).mCamera;
		// Successful focus is what lets the screen go on to take the picture.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// A view that is hidden loses its surface.
		if (view.getVisibility() != View.VISIBLE)
			surfaceGone(holder);
		idle();
		// Saving the picture finishes the camera screen.
		assertTrue(cam.isFinishing());
	}

	void assertUprightPage(main m) {
		assertEquals("900x1200", size(file("pic_001.jpg")));
		assertEquals("180x240", size(file("thumb_001.jpg")));
		assertEquals("900x1200", prefs().getString("pic_001.jpg", ""));
		assertTrue(text(m, R.id.lblPages).startsWith("1 page, "));
	}

	@Test
	public void scanSavesAnUprightPage() {
		JpegCamera.shot = jpeg(1600, 1200);
		main m = startMain();
		click(m, R.id.BtnScan);
		shoot(start(CameraApi.class, started(m, CameraApi.class)), R.id.surface3, R.id.BtnPhoto3);
		assertUprightPage(m);

		prefs().edit().putBoolean("PrefNoRotate", true).commit();
		click(m, R.id.BtnScan);
		shoot(start(CameraApi.class, started(m, CameraApi.class)), R.id.surface3, R.id.BtnPhoto3);
		// With PrefNoRotate the shot keeps its landscape size and is saved as page 2.
		assertEquals("1600x1200", size(file("pic_002.jpg")));
	}

	@Test
	public void sampleCameraScreenSavesAPage() {
		JpegCamera.shot = jpeg(1600, 1200);
		main m = startMain();
		shoot(start(CameraApiTest.class, new Intent(ctx, CameraApiTest.class)), R.id.surface, R.id.BtnPhoto);
		assertUprightPage(m);
	}

	@Test
	public void monoScanAsksThenSavesBlackAndWhite() {
		JpegCamera.shot = jpeg(1600, 1200);
		prefs().edit().putBoolean("PrefMonoScan", true).commit();
		main m = startMain();
		click(m, R.id.BtnScan);
		ChoosePhoto cp = start(ChoosePhoto.class, started(m, ChoosePhoto.class));
		click(cp, R.id.BtnChooseCancel);
		assertTrue(cp.isFinishing());

		click(m, R.id.BtnScan);
		cp = start(ChoosePhoto.class, started(m, ChoosePhoto.class));
		// Checking this box makes the third Scan below go straight to CameraApi without asking
		// again.
		click(cp, R.id.CHBAlwaysChoose);
		click(cp, R.id.BtnChooseMono);
		shoot(start(CameraApi.class, started(cp, CameraApi.class)), R.id.surface3, R.id.BtnPhoto3);
		// Turned upright, the red left half is on top and the light right half below.
		Bitmap page = BitmapFactory.decodeFile(file("pic_001.jpg").getPath());
		// (450, 300) lies in the top half of the upright page and (450, 900) in the bottom half.
		int top = page.getPixel(450, 300), bottom = page.getPixel(450, 900);
		// The top must be near black and the bottom near white.
		assertTrue(Color.red(top) < 16 && Color.green(top) < 16 && Color.blue(top) < 16);
		assertTrue(Color.red(bottom) > 240 && Color.green(bottom) > 240 && Color.blue(bottom) > 240);

		click(m, R.id.BtnScan);
		started(m, CameraApi.class);
	}

	@Test
	public void spaceShootsOnceAndNotWithoutASurface() {
		JpegCamera.shot = jpeg(1600, 1200);
		startMain();
		Activity[] screens = { start(CameraApi.class, new Intent(ctx, CameraApi.class)), start(CameraApiTest.class, new Intent(ctx, CameraApiTest.class)) };
		int[] surfaces = { R.id.surface3, R.id.surface };
		KeyEvent space = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
		for (int i = 0; i < 2; i++) {
			ShadowSurfaceView.FakeSurfaceHolder holder = surfaceUp(screens[i].findViewById(surfaces[i]));
			// The second press must not take another picture. After the surface is destroyed, the
			// third press must not shoot at all.
			screens[i].onKeyDown(KeyEvent.KEYCODE_SPACE, space);
			screens[i].onKeyDown(KeyEvent.KEYCODE_SPACE, space);
			idle();
			assertTrue(screens[i].isFinishing());
			surfaceGone(holder);
			screens[i].onKeyDown(KeyEvent.KEYCODE_SPACE, space);
		}
		// One page was saved per screen, so the index reaches 2.
		assertEquals(2, main.LastIndex);
	}
}
