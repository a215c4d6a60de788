/*
 * Shows a choice between colour and mono scanning. Either button records that choice and the
 * checkbox state in static fields, starts the CameraApi activity with the choice in its "IsMono"
 * extra, and closes this screen; Cancel only closes it.
 */
package com.tellelia.scan2pdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class ChoosePhoto extends Activity 
{
	Button BtnCancel, BtnColor,BtnMono;
	CheckBox CHBDontChoose;
	/**
	 * These are static, so the last choice stays readable from other classes after this activity
	 * has finished.
	 */
	static boolean DontChoose, Mono;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choosephoto);
        BtnColor=(Button) findViewById(R.id.BtnChooseColor);
        BtnMono=(Button) findViewById(R.id.BtnChooseMono);
        BtnCancel=(Button) findViewById(R.id.BtnChooseCancel);
        CHBDontChoose=(CheckBox) findViewById(R.id.CHBAlwaysChoose);
        
        BtnCancel.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});

        BtnMono.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				StartCam(true);
			}
		});

        BtnColor.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				StartCam(false);
			}
		});
    }
	
	void StartCam(boolean isMono)
	{
		DontChoose=CHBDontChoose.isChecked(); // Save the checkbox state off
		Mono=isMono;
		Intent i = new Intent(getApplicationContext(), CameraApi.class);	
		i.putExtra("IsMono", isMono);
		startActivity(i);
		// Because this screen finishes here, leaving the camera does not return to this chooser.
		finish();
	}
}
