/*
 * Shows one decoded image inside an absolute layout and pans it with finger drags. Both
 * constructors open the file and decode either all of it or a byte range of it. They size the
 * image view to the bitmap, or to the passed width and height when no bitmap is decoded, and then
 * create the gesture detector. dispatchTouchEvent sends every touch to that detector, whose
 * onScroll callback keeps the scroll offset inside the image bounds. zoomIn and zoomOut add the
 * image view again at double or half its current size.
 */
package com.tellelia.scan2pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileInputStream;

public class ScrollingImageView extends AbsoluteLayout 
implements GestureDetector.OnGestureListener
{
	private ImageView mImageView;
	private GestureDetector mGestureDetector;
	

	public ScrollingImageView(Context context, String FName, int ImageWidth, int ImageHeight) 
	{
		super(context);
		mImageView = new ImageView(context);
		try
		{
			Bitmap bitmap = null;
			FileInputStream inpt;
			// A name without a slash is opened through main.me.openFileInput; a name containing a
			// slash is opened as a file path.
			if (FName.indexOf("/")<0)
			{
				inpt = main.me.openFileInput(FName);
			}
			else
			{
				inpt=new FileInputStream(FName);
			}
			try
			{
				bitmap = BitmapFactory.decodeStream(inpt);
			}
			catch (Error E)
			{
				E.printStackTrace();
			}
			inpt.close();
			mImageView.setBackgroundDrawable(null);		
			if (null!=bitmap)
			{
				mImageView.setImageBitmap(bitmap);
				// The bitmap's own size replaces the width and height arguments, which only set
				// the layout size when decoding fails.
				ImageWidth = bitmap.getWidth();
				ImageHeight = bitmap.getHeight();
			}
		}
		catch (Exception E)
		{
			E.printStackTrace();
		}
		
		addView(mImageView, new LinearLayout.LayoutParams(
				ImageWidth, ImageHeight));
		mGestureDetector = new GestureDetector(this);
		// Long press is turned off so that a finger held still does not stop the detector from
		// reporting later drags as scrolls.
		mGestureDetector.setIsLongpressEnabled(false);
	}

	public ScrollingImageView(Context context, String FName, int ImageWidth, int ImageHeight, long offset, int len) 
	{
		super(context);
		mImageView = new ImageView(context);
		try
		{
			Bitmap bitmap = null;
			FileInputStream inpt;
			if (FName.indexOf("/")<0)
			{
				inpt = main.me.openFileInput(FName);
			}
			else
			{
				inpt=new FileInputStream(FName);
			}
			// The image is the len bytes starting offset bytes into the file; for example, offset
			// 5000 with len 20000 decodes bytes 5000 through 24999.
			byte[] jpg= new byte[len];
			inpt.skip(offset);
			inpt.read(jpg);
			try
			{
				Log.v("JPG","Unpacking: " + len);
				bitmap = BitmapFactory.decodeByteArray(jpg, 0,len);
				Log.v("JPG","Unpacked.");
			}
			catch (OutOfMemoryError E)
			{
				E.printStackTrace();
			}
			inpt.close();

			mImageView.setBackgroundDrawable(null);		
			mImageView.setImageBitmap(bitmap);			

			ImageWidth = bitmap.getWidth();
			ImageHeight = bitmap.getHeight();
		}
		catch (Exception E)
		{
			E.printStackTrace();
		}
		
		addView(mImageView, new LinearLayout.LayoutParams(
				ImageWidth, ImageHeight));
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(false);
	}

	public boolean onDown(MotionEvent e) 
	{
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, 
			float velocityX, float velocityY) 
	{
		return false;
	}

	public void onLongPress(MotionEvent e) 
	{
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, 
			float distanceX, float distanceY) 
	{
		// maxScrollX is how much wider the image is than this view, e.g. 800 minus 480 gives 320;
		// at zero or less the image fits and nothing scrolls sideways.
		int maxScrollX = mImageView.getWidth() - getWidth();
		if ((getScrollX()>=0) && (getScrollX()<=maxScrollX) && (maxScrollX>0))
		{
			int ScrollX = (int) distanceX;
			// The whole step is taken if it stays inside 0..max; otherwise it is clamped. With max
			// 320 and scrollX 300, a step of 50 becomes 20 and ends at 320. With scrollX 30, a
			// step of -50 becomes -30 and ends at 0.
			if ((getScrollX()+ScrollX>=0) && 
					(Math.abs(ScrollX)+Math.abs(getScrollX()))<=maxScrollX)
			{
				scrollBy(ScrollX, 0);
			} 
			else 
			{
				if (distanceX >= 0)
					scrollBy(maxScrollX - getScrollX(), 0);
				else 
					scrollBy(-Math.min(Math.abs(ScrollX), Math.abs(getScrollX())), 0);
			}
		}

		// Vertical movement uses the same clamping against the image height minus the view height.
		int maxScrollY = mImageView.getHeight() - getHeight();		
		if ((getScrollY()>=0) && (getScrollY()<=maxScrollY) && (maxScrollY>0))
		{
			int ScrollY = (int) distanceY;

			if ((getScrollY()+ScrollY>=0) && 
					(Math.abs(ScrollY)+Math.abs(getScrollY()))<=maxScrollY)
			{
				scrollBy(0, ScrollY);
			} 
			else 
			{
				if (distanceY >= 0)
					scrollBy(0, maxScrollY - getScrollY());
				else 
					scrollBy(0, -Math.min(Math.abs(ScrollY), Math.abs(getScrollY())));
			}
		}

		// The scroll is always reported as consumed, even when the image fits and nothing moves.
		return true;
	}

	public void onShowPress(MotionEvent e) 
	{
	}

	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}

	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		// Every touch goes to the detector and is reported as handled without calling super, so
		// child views never receive touches.
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	public void zoomIn() 
	{
		// Doubles the image view's current size, e.g. 800x600 becomes 1600x1200; adding the view
		// again with new params makes the layout resize it.
		int height = mImageView.getHeight();
		int width = mImageView.getWidth();
		height *= 2;
		width *= 2;
		removeAllViews();
		addView(mImageView, new LinearLayout.LayoutParams(
				width, height));
	}

	public void zoomOut() 
	{
		// The offset goes back to the origin first, because after halving, the old offset could
		// lie beyond the new bounds, and onScroll's range check would then refuse to move.
		scrollTo(0, 0);
		int height = mImageView.getHeight();
		int width = mImageView.getWidth();
		height /= 2;
		width /= 2;
		removeAllViews();
		addView(mImageView, new LinearLayout.LayoutParams(
				width, height));
	}
}
