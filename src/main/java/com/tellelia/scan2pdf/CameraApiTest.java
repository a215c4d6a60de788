package com.tellelia.scan2pdf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

/** 
 * Sample code that invokes the android.hardware.Camera API.
 */
public class CameraApiTest extends Activity implements SurfaceHolder.Callback
{
	private static final String TAG = "CameraApiTest";

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private ImageButton button;
	/**
	 * Both mCamera and mPreviewRunning are touched only on the UI thread by the surface callbacks;
	 * surfaceDestroyed clears mCamera, so it is null whenever no surface exists.
	 */
	Camera mCamera;
	boolean mPreviewRunning = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Log.e(TAG, "onCreate");

		// The window format, no-title feature and fullscreen flags must all be set before
		// setContentView, because requestWindowFeature throws once content has been added.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// Landscape is forced so the preview surface keeps one shape; the picture itself is turned
		// by the "rotation" parameter set in surfaceChanged.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.camera);

		mSurfaceView = (SurfaceView) findViewById(R.id.surface);
		button=(ImageButton)findViewById(R.id.BtnPhoto);

		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taking the picture waits for the focus callback; if the surface does not exist
				// yet, mCamera is still null here. The button stays disabled while the picture is taken.
				button.setEnabled(false);
				mCamera.autoFocus(mAutoFocusCallback);
			}
		});
	}	

	/**
	 * Zero-pads to at least three digits, e.g. 7 gives "007" and 42 gives "042", while 1234 stays
	 * "1234", which FilterPic's three-digit pattern then no longer matches.
	 */
	public static String IntToStr(int num)
	{
		String S=""+num;
		while(S.length()<3) S="0"+S;
		return(S);
	}

	Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback()
	{
		@Override
		public void onAutoFocus(boolean success, Camera c) {
			// Fires whether or not focus succeeded, so a picture is always taken after the button
			// is pressed.
			button.setBackgroundResource(R.drawable.camera_process);
			button.invalidate();
			mCamera.takePicture(null, null, mPictureCallback);
			// The background covers the preview; the view stays visible, as hiding it would destroy
			// the surface and release the camera before the picture arrives.
			mSurfaceView.setBackgroundResource(R.drawable.camera_process);
		}
	};

	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera c) 
		{
			boolean processAfter=false;
			try
			{
				// The shared counter is advanced before anything is written, so a failed save
				// still uses up its number; the thumbnail reuses the same value.
				String FName="pic_"+IntToStr(++main.LastIndex)+".jpg";
				String Thumbname="thumb_"+IntToStr(main.LastIndex)+".jpg";

				int JQual=70; int Progress=1;
				try
				{
					// decodeByteArray can return null on unreadable data, and the next line then
					// throws, which the outer catch reports.
					Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
					
					// Landscape frames are turned upright and shrunk by 0.75, e.g. 1600x1200
					// becomes 900x1200; a failure keeps the unrotated bitmap.
					if ((main.me.AutoRotate) && (bm.getWidth() > bm.getHeight())) {
						try {
							Matrix matrix = new Matrix();
							
							matrix.reset();
							matrix.postScale(0.75f, 0.75f);
							matrix.postRotate(90f);
							bm=Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
					Log.v("SIZE1",""+bm.getWidth()+"x"+bm.getHeight());

					// processAfter is fixed false above, so this rescale block never runs.
					if (processAfter)
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
						String PrefQual=prefs.getString("PrefQual","Q2");
						int PicWidth=1024;
						if (PrefQual.equals("Q3")) PicWidth=900;
						if (PrefQual.equals("Q2")) PicWidth=1024;

						// Integer division: 1600/1200 gives 1, not 1.33, before the result is
						// widened to float.
						float ratio=bm.getWidth()/bm.getHeight();

						bm = Bitmap.createScaledBitmap(bm, Math.round(PicWidth), Math.round(PicWidth/ratio), true);
					}
					// Progress records the last finished stage so the error toast can tell where
					// an out-of-memory Error struck.
					Progress=2;

					// The saved dimensions are keyed by the file name in the default preferences,
					// where makePDF reads them.
					PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString(FName,""+bm.getWidth()+"x"+bm.getHeight()).commit();
					Log.v("SIZE2",""+bm.getWidth()+"x"+bm.getHeight());
					FileOutputStream out = openFileOutput(FName, 0);

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					// Only "Q1" raises JPEG quality to 80; every other setting stays at 70.
					if ("Q1".equals(prefs.getString("PrefQual","Q2"))) JQual=80;
					
					bm.compress(Bitmap.CompressFormat.JPEG, JQual, out);
					out.close();
					Progress=3;

					// The thumbnail is one fifth of each side, e.g. 900x1200 gives 180x240.
					Bitmap thumb = Bitmap.createScaledBitmap(bm, (int) Math.round(bm.getWidth()*.2), (int) Math.round(bm.getHeight()*.2), true);

					FileOutputStream out_thumb = openFileOutput(Thumbname, 0);
					thumb.compress(Bitmap.CompressFormat.JPEG, 85, out_thumb);
					out_thumb.close();
					Progress=4;

					try {
						if (bm!=null) bm.recycle();
						if (thumb!=null) thumb.recycle();
						main.me.GetPhotos();
					} catch (Exception ee) {
					}

					Progress=5;
				}
				catch(Error er)
				{
					er.printStackTrace();
					Toast t=Toast.makeText(getApplicationContext(), "Problem ("+Progress+"): "+er.getMessage()+", please reduce quality.", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					t.show();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Toast t=Toast.makeText(getApplicationContext(), "Slight problem: "+e.getMessage(), Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
				t.show();
			}

			// The activity closes after every picture, whether saving succeeded or failed.
			finish();

			Log.e(TAG, "PICTURE CALLBACK: data.length = " + data.length);
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r;

		if (keyCode == KeyEvent.KEYCODE_BACK) { r = super.onKeyDown(keyCode, event); }
		// While the button is disabled a picture is being taken; without a surface there is no camera.
		else if (keyCode == KeyEvent.KEYCODE_SPACE) {
			if (mCamera != null && button.isEnabled()) { button.setEnabled(false); mCamera.takePicture(null, null, mPictureCallback); }
			r = true;
		}
		else	{ r = false; }

		return (r);
	}
	@Override
	protected void onResume()
	{
		Log.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }

	@Override
	protected void onStop()	{
		Log.e(TAG, "onStop");
		super.onStop(); 
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e(TAG, "surfaceCreated");
		// The camera is opened when the surface appears and released in surfaceDestroyed, so each
		// surface holds it exactly once.
		mCamera = Camera.open(); 
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.e(TAG, "surfaceChanged");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
		String PrefQual=prefs.getString("PrefQual","Q2");
		Log.v("QUAL", PrefQual);
		
		// XXX stopPreview() will crash if preview is not running
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}

		Camera.Parameters p = mCamera.getParameters();
		
		// setParameters fails on a preview size the camera does not offer, so only such a size is set.
		for (Camera.Size ps : p.getSupportedPreviewSizes())
			if (ps.width == w && ps.height == h) p.setPreviewSize(w,h);
		int PicWidth=1200;
		if (PrefQual.equals("Q3")) PicWidth=800;
		if (PrefQual.equals("Q1")) PicWidth=1600;
		
		Log.v("PicWidth",""+PicWidth);
		Log.v("w_h",w+"_"+h);
		// This test has an empty body, so the rotate settings change nothing.
		if (!main.me.AlwaysRotate && (!main.me.AutoRotate || w<=h)) { }
		// The picture is always rotated, whatever the rotate settings say
		boolean doRotate=true;

		if (doRotate) {
			p.set("rotation", 90);
			Log.v("Rotate","YES");
		}
		
		Camera.Size s=p.getPictureSize();
		Log.v("NaturalPic",""+s.width+"x"+s.height);
		// The picture keeps the natural size's shape with PicWidth on the short side, e.g. a
		// 2048x1536 natural size with PicWidth 1200 gives 1600x1200. It is set only when the camera
		// offers that size, as setParameters fails on any other.
		int PicW = s.width*PicWidth/Math.min(s.width,s.height), PicH = s.height*PicWidth/Math.min(s.width,s.height);
		for (Camera.Size ps : p.getSupportedPictureSizes())
			if (ps.width == PicW && ps.height == PicH) p.setPictureSize(PicW, PicH);
		
		mCamera.setParameters(p);
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e1) {e1.printStackTrace();}
		mCamera.startPreview();
		// A null callback starts focusing with no follow-up action.
		mCamera.autoFocus(null);

		// Marked only after startPreview, so the next surfaceChanged knows it must stop the
		// preview first.
		mPreviewRunning = true;

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e(TAG, "surfaceDestroyed");
		// Preview must stop before release, and mCamera is cleared so later use fails fast instead
		// of touching a released camera.
		mCamera.stopPreview();
		mPreviewRunning = false;
		mCamera.release();
		mCamera=null;
	}
}
