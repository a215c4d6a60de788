/*
 * Shows the app's usage guide as fixed text that the user can scroll. onCreate builds a padded
 * TextView with sections on scanning, pages, making PDFs, the PDF list and settings. It wraps the
 * TextView in a ScrollView, so text longer than the screen can be scrolled.
 */
package com.tellelia.scan2pdf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class help extends Activity 
{
	/**
	 * Assigned in onCreate and null before it runs.
	 */
	TextView HelpText;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		HelpText = new TextView(this);
		// The 12-pixel padding on all four sides keeps the text off the screen edges.
		HelpText.setPadding(12, 12, 12, 12);
		HelpText.setText("Scanning pages\n"
				+ "Press Scan, hold the phone over the page and press the shutter button: the camera focuses, "
				+ "takes the picture and adds it as the next page. With 'Ask for mono scans' set you are asked "
				+ "for a black and white or a colour scan first. Menu Import adds a picture from the gallery.\n\n"
				+ "Pages\n"
				+ "Choose a page in the list to see it. View shows it at full size (drag to move around), "
				+ "Rotate turns it left or right, Delete removes it and Delete All removes every page.\n\n"
				+ "Making a PDF\n"
				+ "Make PDF writes all pages into one PDF file on the SD card (or in the phone's memory when "
				+ "there is no SD card). You can choose its name, make it black and white, delete the pages "
				+ "afterwards, and mail it or view it when it is done.\n\n"
				+ "PDF files\n"
				+ "PDFs (button or menu) lists your PDF files, newest first; files in the phone's memory are "
				+ "marked with *. Press and hold a file to view, email or delete it, or to move it to the SD card.\n\n"
				+ "Settings\n"
				+ "Menu Settings sets the scan quality, mono scans, turning of landscape shots, the page size "
				+ "(A4 or Letter), the PDF folder and file name, what happens after a PDF is made, the email "
				+ "type, subject and recipient, and the activation code.");
		// The ScrollView becomes the whole content view with the TextView as its only child, which
		// MainTest checks by walking the content frame.
		ScrollView sv = new ScrollView(this);
		sv.addView(HelpText);
		setContentView(sv);
	}
}
