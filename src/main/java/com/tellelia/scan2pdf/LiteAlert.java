/*
 * Shows a notice with two buttons: OK closes it, and the other opens a store search for a package
 * through a market: link.
 */
package com.tellelia.scan2pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class LiteAlert extends Activity 
{
	Button BtnOK, BtnMarket;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.litealert);

        BtnMarket=(Button) findViewById(R.id.btnmarket);
        BtnOK=(Button) findViewById(R.id.btnok);

        BtnOK.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});

        BtnMarket.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// If no installed app handles the market: link, startActivity throws; the
				// exception is only printed, so the notice stays open.
				try {
					String MARKET_URI="market://search?q=pname:com.tellelia.scan2pdf2";
					Uri marketUri = Uri.parse(MARKET_URI);
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					startActivity(marketIntent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
    }
}
