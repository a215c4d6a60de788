/*
 * Opens a full-screen activity with no title that shows one scrollable image named by the intent's
 * FName extra. A nonzero FOffset extra decodes FSize bytes from that offset; otherwise the whole
 * file is decoded.
 */
package com.tellelia.scan2pdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class ShowPic extends Activity 
{
	ScrollingImageView sv;
	String FName;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent view = getIntent();
		FName = view.getStringExtra("FName");
		long FOffset = view.getLongExtra("FOffset", 0);
		int FSize = view.getIntExtra("FSize", 0);
		
		// A missing FOffset reads as 0, the same as an explicit 0, and both mean the whole file.
		if (FOffset==0)
		{
			sv = new ScrollingImageView(this,FName,100,100);
		}
		else
		{
			sv = new ScrollingImageView(this,FName,100,100,FOffset,FSize);
		}		
		setContentView(sv);
	}
	
	void findViews()
	{
	}
	
	void setListeners()
	{
	}

}
