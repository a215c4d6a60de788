/*
 * Runs a full-screen landscape camera screen that captures one page photo and stores it as a JPEG
 * with a thumbnail in the app's files directory. The surface callbacks own the camera: it is
 * opened when the surface appears, configured and previewed when the surface changes, and released
 * when the surface goes away. A click autofocuses until focus succeeds and then shoots. The
 * picture callback decodes the photo, can threshold it to black and white, can rotate it, records
 * its size in shared preferences under the file name, writes the files and closes the activity.
 * The static helpers save or rotate stored images using the same naming and size-preference
 * scheme.
 */
package com.tellelia.scan2pdf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class CameraApi extends Activity implements SurfaceHolder.Callback {
    
	/**
	 * Set in surfaceCreated and cleared to null in surfaceDestroyed, so it is only usable while
	 * the preview surface exists.
	 */
	Camera mCamera;
	ImageView lblProcess;
    /**
     * True from startPreview in surfaceChanged until surfaceDestroyed, so a repeated
     * surfaceChanged stops the running preview before reconfiguring.
     */
    boolean mPreviewRunning = false;
    /**
     * Pads the file index to at least three digits: 7 becomes "007", while 1000 stays "1000".
     */
    DecimalFormat d3 = new DecimalFormat ("000");
    
    private ImageButton button;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    

    
    @Override
    public void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        
        setContentView(R.layout.camera3);
        
        mSurfaceView = (SurfaceView) findViewById(R.id.surface3);
        
        button = (ImageButton) findViewById(R.id.BtnPhoto3);
        lblProcess = (ImageView) findViewById(R.id.ivProcess);
        lblProcess.setVisibility(View.GONE);
        
        
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        // Push-buffer type lets the camera draw preview frames straight into the surface on older
        // platform versions.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	                
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Since isDroid is false, a click always autofocuses first, and TakePhoto runs
                // from the focus callback.
                boolean isDroid = false;
                // Disabling the button blocks repeat clicks, and it also makes the space key
                // ignore presses while a capture is pending.
                button.setEnabled(false);
                if (isDroid) {
                    TakePhoto();
                } else {
                    mCamera.autoFocus(mAutoFocusCallback);
                }
            }
        });
        
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    
    	
    }
    

    
    /**
     * Sleeps and requests collection between large bitmap steps to free memory before the next
     * allocation; an interrupt is only printed.
     */
    static void garbage() {
    	//Try and force the garbage collector to run
    	try {
    		Thread.sleep(10);
			System.gc();
			Thread.sleep(10);
			System.gc();
			Thread.sleep(10);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
	/**
	 * Stores a bitmap as the next numbered page. It bumps main.LastIndex, records "widthxheight"
	 * under the file name, writes the full JPEG at quality 80 and writes a thumbnail at one fifth
	 * size. Failures, including Errors, are only printed, and the caller's bitmap is not recycled
	 * here.
	 */
	static void SaveBitmap (Bitmap bm) {	
		
		
		DecimalFormat d3 = new DecimalFormat ("000");
		
		Bitmap thumb = null;
		
		try {
			String FName = "pic_" + d3.format(++main.LastIndex) + ".jpg";
			String Thumbname = "thumb_" + d3.format(main.LastIndex) + ".jpg";
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.me.getBaseContext());
			
			//Write the width and height to the preferences
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(FName, bm.getWidth() + "x" + bm.getHeight());
			Log.v("Photo",bm.getWidth() + "x" + bm.getHeight());
			ed.commit();
			
			//Write the main image to the FS
			FileOutputStream out = new FileOutputStream(main.me.getFilesDir() + "/" + FName);
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			
			//Make the thumbnail and write to FS
			thumb = Bitmap.createScaledBitmap(bm,(int) (Math.round(bm.getWidth() * .2)) , (int) (Math.round(bm.getHeight() * .2)), true);
			FileOutputStream out_thumb = new FileOutputStream(main.me.getFilesDir() + "/" + Thumbname);
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out_thumb);
			out_thumb.close();
			
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (thumb != null) try {
			thumb.recycle();
		} catch (Exception e) {}
		
	}
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result=true;
        
        
        // The space key takes a picture right away, without autofocus. Like a click it disables the
        // button, and while the button is disabled or no camera is open it does nothing.
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            if (mCamera != null && button.isEnabled()) {
                button.setEnabled(false);
                mCamera.takePicture(null, null, mPictureCallback);
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
        	// Back goes to the default handling, which finishes the activity; other keys return
        	// false so they pass on unhandled.
        	result=super.onKeyDown(keyCode, event);
        }
        else {
            result=false;
        }
        return result;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the first back-facing camera; it is configured and previewed later in
        // surfaceChanged.
        mCamera = Camera.open();
    }
    
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	
    	// Reads the quality choice (default Q2) and whether rotation is disabled, both used to
    	// pick the picture size below.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String PrefQual = prefs.getString("PrefQual", "Q2");
		boolean oldstyle = prefs.getBoolean("PrefNoRotate", false);
		Log.v("QUAL",PrefQual);
	
        if (mPreviewRunning) {
            mCamera.stopPreview();
        }
        
        Camera.Parameters params = mCamera.getParameters();
        
        // Each parameter change sits in its own try, so a value the driver rejects is skipped
        // without stopping the rest of the setup; parameters are read back afterwards to reflect
        // what was applied.
        try {
			params.setPreviewSize(width, height);
			mCamera.setParameters(params);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        params = mCamera.getParameters();
        // This is the picture size the camera reports before this method changes it; its
        // orientation decides below whether the requested size is laid out landscape or portrait.
        Camera.Size size = params.getPictureSize();
        
        
        Log.v("Size1", size.width + "x" + size.height);
        
        int PicHeight = main.Q2_size;
        if (PrefQual.equals("Q3")) PicHeight=main.Q3_size;
        if (PrefQual.equals("Q1")) PicHeight=main.Q1_size;
        // Pictures keep a 3:4 ratio, so a quality height of 1600 gives a width of 1200.
        int PicWidth = (int) (PicHeight * 0.75);
        Log.v("PicWidth", "" + PicWidth);
    
        Log.v("w_h", width + "_" + height);
        
       	boolean doRotate = false;
        
        if ((main.me.AlwaysRotate==true) || (main.me.AutoRotate && width>height)) doRotate=true;
        // doRotate is set true here whatever the check above found, so the rotation parameter is
        // requested on every surface change.
        doRotate = true;
       
        if (doRotate == true) {
        	
        	// Asks the driver through the raw "rotation" key to rotate the JPEG by 90 degrees.
        	params.set("rotation", 90);
            Log.v("Rotate", "YES");
        	
            try {
            	mCamera.setParameters(params);
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            params = mCamera.getParameters();
        }
        
        
        Log.v("NaturalPic",size.width + "x" + size.height);
        
        try {
        	// With a landscape native size and rotation not disabled, the long side goes to the
        	// width (for example 1600x1200); otherwise the picture is requested portrait
        	// (1200x1600).
        	if ((size.width >= size.height) && (oldstyle==false)) {
        		params.setPictureSize(Math.max(PicWidth, PicHeight), Math.min(PicHeight, PicWidth));
        	} else {
        		params.setPictureSize(Math.min(PicWidth, PicHeight), Math.max(PicHeight, PicWidth));
        	}
        	mCamera.setParameters(params);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        params = mCamera.getParameters();

        try {
        	params.set("whitebalance", "fluorescent");
        	mCamera.setParameters(params);
        } catch (Exception e) {
        	e.printStackTrace();
        }

   		params = mCamera.getParameters();
   	  
        try {
            // The preview must be attached to the holder before startPreview.
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        mCamera.startPreview();
        // Starts one focus pass with no callback so the preview is already focused before the user
        // shoots.
        mCamera.autoFocus(null);
        mPreviewRunning = true;
        
        
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops and releases the camera, then nulls mCamera so the space key check skips it.
        mCamera.stopPreview();
        mPreviewRunning = false;
        mCamera.release();
        mCamera = null;
    }
    
    /**
     * On a failed focus it restarts autofocus with itself, so it keeps retrying until focus
     * succeeds; the button stays disabled meanwhile.
     */
    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if(success){
					TakePhoto();
				}else{
					camera.autoFocus(mAutoFocusCallback);
				}
			}
    };
    
    /**
     * Shows the progress image and hides the button before shooting. If takePicture throws, a
     * toast suggests changing the scan quality and the screen stays open with the button hidden.
     */
    void TakePhoto() {
    	lblProcess.setVisibility(View.VISIBLE);
    	button.setVisibility(View.INVISIBLE);
    	button.invalidate();
        try {
        	mCamera.takePicture(null, null, mPictureCallback);
        } catch (Exception e) {
        	e.printStackTrace();
        	Toast t = Toast.makeText(getApplicationContext(),"Problem: " + e.getMessage() + " - please change the scan quality.",Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }
    
    /**
     * Receives the JPEG bytes and finishes the activity at the end whether saving worked or not,
     * so each visit to this screen takes one photo.
     */
    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
         
        @Override
        public void onPictureTaken(byte[] imageData, Camera c) {
        	
        	Bitmap thumb = null;
        	String Mess = "";
        	
			try {
				// The index is incremented before any work, so a failed capture still uses up a
				// number.
				String FName = "pic_" + d3.format(++main.LastIndex) + ".jpg";
				String Thumbname = "thumb_" + d3.format(main.LastIndex) + ".jpg";
			
				try {
		    	
			    	garbage();
						
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					String PrefQual = prefs.getString("PrefQual", "Q2");
					boolean oldstyle = prefs.getBoolean("PrefNoRotate", false);
					int JQual = 70;
			        // JPEG quality is 70 unless the preference is Q1, which uses 80.
			        if ("Q1".equals(PrefQual)) JQual = 80;         
					
			        Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			        Log.v("SIZE1", bm.getWidth() + "x" + bm.getHeight());
			        
			        //Try to convert to mono
			 		if (ChoosePhoto.Mono == true) try {
			 			Bitmap grayscaleBitmap = Bitmap.createBitmap(bm.getWidth(),
		                        bm.getHeight(), Bitmap.Config.RGB_565);
		                Canvas canvas = new Canvas(grayscaleBitmap);
		                Paint paint = new Paint();
		                ColorMatrix cm = CameraApi.NewsetContrast();
		                ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
		                paint.setColorFilter(cmcf);
		                canvas.drawBitmap(bm, 0, 0, paint);
		                bm = grayscaleBitmap;
			 		} catch (Error e) {
			 			e.printStackTrace();
			 		}
			        
			        // A landscape bitmap is turned 90 degrees. If it is wider than 1200, it is
			        // also scaled so that its former width, now its height, becomes 1200:
			        // 2048x1536 turns into 900x1200.
			        if (oldstyle==false)
			            if (main.me.AutoRotate == true)
			                if (bm.getWidth()>bm.getHeight()) {
			                	try {
			                		Matrix matrix=new Matrix();
			                		matrix.reset();
			                		
			                		float scale = 1200 / (float) bm.getWidth();
			                		Log.v("Matrix", "Scale: " + scale);
					                matrix.setRotate(90f);
					            
					                if (bm.getWidth()>1200) matrix.postScale(scale, scale);
					                  bm=Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),matrix,true);
			                	} catch (Exception e) {
			                		e.printStackTrace();
			                	}
			                		 
			           }
					     
			 		
			 		try {
			 			// The size is stored after any rotation and scaling, so it matches the
			 			// file written next.
			 			SharedPreferences.Editor ed = prefs.edit();
						ed.putString(FName, bm.getWidth() + "x" + bm.getHeight());
						ed.commit();
			 		} catch (Exception e) {
	            		Toast t = Toast.makeText(CameraApi.this.getApplicationContext(),"Problem writing data: " + e.getMessage() ,Toast.LENGTH_LONG);
	                    t.setGravity(Gravity.CENTER, 0, 0);
	                    t.show();
	            	}	
			 		
			 		Log.v("SIZE2", bm.getWidth() + "x" + bm.getHeight());
			        
			        
		        	FileOutputStream out = new FileOutputStream(getFilesDir() + "/" + FName);
			        bm.compress(Bitmap.CompressFormat.JPEG, JQual, out);
			        out.close();
			
			     
		            
		            try {
			        	garbage();
			        	thumb = Bitmap.createScaledBitmap(bm,(int) (Math.round(bm.getWidth() * .2)) , (int) (Math.round(bm.getHeight() * .2)), true);
		            	FileOutputStream out_thumb = new FileOutputStream(getFilesDir() + "/" + Thumbname);
		            	
		            	thumb.compress(Bitmap.CompressFormat.JPEG, 85, out_thumb);
		            	out_thumb.close();
			        } catch (Error e) {
		            	e.printStackTrace();
		            }
		           
		        	try {
		        		garbage();
			            // Both bitmaps are recycled once written, and then main.me.GetPhotos is
			            // called; failures in this cleanup are ignored.
			            if (bm!=null) bm.recycle();
			            if (thumb!=null) thumb.recycle();
			            main.me.GetPhotos();
		        	} catch (Exception e) {}
		            
				} catch (Error e) {
		        	
		        	// An Error such as running out of memory turns auto-rotation off, both in
		        	// main.me and in the PrefNoRotate preference, so later captures skip the
		        	// rotate step.
		        	Mess = e.getMessage();
					try {
						main.me.AutoRotate=false;
	            		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	            		SharedPreferences.Editor ed = prefs.edit();
	    				ed.putBoolean("PrefNoRotate", true);
	    				ed.commit();
	            	} catch (Exception e2) {Mess += ", " + e2.getMessage();}
		        	
		        	e.printStackTrace();
		        	Toast t = Toast.makeText(CameraApi.this.getApplicationContext(),"Problem: " + e.getMessage() + ", please retry." ,Toast.LENGTH_LONG);
		            t.setGravity(Gravity.CENTER, 0, 0);
		            t.show();
		        	
		        }
			} catch (Exception e) {
				e.printStackTrace();
				Toast t = Toast.makeText(CameraApi.this.getApplicationContext(),"Problem: " + e.getMessage() + ", please retry." ,Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
	        
	        finish();
            
        }
    };
    
    
    //Grayscale functions
    private static ColorMatrix NewsetContrast() {
		
		// Each output colour channel is 10*(R+G+B) - 3500, clamped to 0..255. A pixel whose
		// channels sum to 350 or less becomes black, one summing to 376 or more becomes white, and
		// only the narrow band between stays gray; alpha is kept.
		float scale = 10.0f;
		float translate = -3500.0f;
		
		ColorMatrix cm = new ColorMatrix();
	    float[] array = { scale,scale,scale,0,translate,
	                      scale,scale,scale,0,translate,
	                      scale,scale,scale,0,translate,
	                         0,   0,   0,1,0};
	    cm.set(array);
	    
	    return cm;
	}
    
    /**
     * Reloads a stored image, rotates it by turnBy degrees, can record its new size under the file
     * name, and overwrites the file at quality 85. Exceptions show a toast yet still return true;
     * only an Error leads to false.
     */
    public static boolean RotateImage(String FName, int turnBy, boolean writeSize) {
    	
    	try {
    		garbage();
			try {
					
				FileInputStream inputStream = new FileInputStream(main.me.getFilesDir() + "/" + FName);
				Bitmap bm= BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			     
				Matrix matrix=new Matrix();
			    matrix.reset();
			    matrix.setRotate(turnBy);
			      
			    // Turning by 90 or 270 swaps the sides, which is why the stored size may need
			    // rewriting.
			    bm=Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),matrix,true);
			     
			    if (writeSize==true) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.me.getBaseContext());
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString(FName, bm.getWidth() + "x" + bm.getHeight());
					ed.commit();
			    }
			     
				garbage();
				FileOutputStream out = new FileOutputStream(main.me.getFilesDir() + "/" + FName);
				bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
				out.close();
					 
				} catch (Exception e) {
					garbage();
					e.printStackTrace();
					Toast t = Toast.makeText(main.me.getApplicationContext(),"Problem: " + e.getMessage() + "." ,Toast.LENGTH_LONG);
			        t.setGravity(Gravity.CENTER, 0, 0);
			        t.show();
				}
				
				garbage();
			    return true;
		} catch (Error e) {
        	garbage();
        	e.printStackTrace();
        	Toast t = Toast.makeText(main.me.getApplicationContext(),"Problem: " + e.getMessage() + "." ,Toast.LENGTH_LONG);
	        t.setGravity(Gravity.CENTER, 0, 0);
	        t.show();
		}
		
        return false;
        
        
    }
    
}
