/*
 * Builds a PDF from the app's stored page photos and lets the user name it and choose where it
 * goes. onCreate reads preferences and proposes the first unused numbered name. The Make button
 * checks orientation, overwrite and write access, then DoMakeThread runs WritePDF on a worker
 * thread and DoAfter back on the UI thread, which emails or shows the result before the activity
 * closes. WritePDF writes the PDF text by hand through WritePDFLine, which keeps the running byte
 * count PDFSize and records each object's start in xref, so WriteXRef can emit the cross-reference
 * table last. Each photo becomes a page whose JPEG bytes are copied straight into an image stream,
 * optionally converted to grey first and deleted afterwards.
 */
package com.tellelia.scan2pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The PDF counters xref, CurrentObjNo and PDFSize are reset at the start of each WritePDF call and
 * then used only by the worker thread while it runs.
 */
public class makePDF extends Activity 
{	
	private Button	 BtnCancel;
	private Button	 BtnMake;
	private CheckBox CHBdel;
	private CheckBox CHBView;
	private CheckBox CHBEmail;
	private CheckBox CHBMono;
	private TextView LblPath;
	private EditText EditFile;
	private makePDF me;
	String PDFFile;
	String PDFFolder;
	/**
	 * Object start offsets indexed by object number; index 0 stays unused for the free entry. With
	 * six fixed objects and four per page, the highest index is 4 × pages + 5, so at most 248
	 * pages fit.
	 */
	private int[] xref = new int[1000];
	/**
	 * Number of the last object started; the next object header is written as CurrentObjNo + 1.
	 */
	private int CurrentObjNo;
	private static final String RETCHAR = "\r\n";
	/**
	 * Bytes written so far, which is the offset the next line will start at.
	 */
	private int PDFSize;
	/**
	 * False selects Letter size (612 x 792 points) instead of A4.
	 */
	boolean IsA4;
	boolean IsLite;
	/**
	 * True when the external folder could not be created, so the PDF goes under the app's private
	 * data directory instead.
	 */
	boolean IsPhone;
    /**
     * Captured in onCreate and compared when Make is pressed.
     */
    private int initialOrientation = Configuration.ORIENTATION_UNDEFINED;	

	ProgressDialog myProgressDialog = null;
	AlertDialog.Builder alertOverwrite;
	
	String LocalFolder; //where the images are stored
	String SDCard;
	
	
    protected void onCreate(Bundle savedInstanceState) 
	{
	   super.onCreate(savedInstanceState);
	   me = this;
	   IsLite = getIntent().getBooleanExtra("IsLite", true);	   
	   // Parent of the files directory with a trailing slash; photos are found under LocalFolder +
	   // "files/".
	   LocalFolder = getFilesDir().getParent() + "/";
	   SDCard = Environment.getExternalStorageDirectory().getPath() + "/";
	   setContentView(R.layout.make);
       initialOrientation = getResources().getConfiguration().orientation;	   
	   findViews();
	   SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	   PDFFolder = prefs.getString("PrefLoc", "PDF");
	   // Strips one separator from each end, e.g. "/Docs/" becomes "Docs", so later joins add
	   // exactly one slash.
	   if (PDFFolder.endsWith("\\") || PDFFolder.endsWith("/"))
		   PDFFolder = PDFFolder.substring(0, PDFFolder.length()-1);
	   if (PDFFolder.startsWith("\\") || PDFFolder.startsWith("/"))
		   PDFFolder = PDFFolder.substring(1);
	   // Any page-size value other than "A4" selects Letter.
	   IsA4 = prefs.getString("PrefPageSize", "A4").equals("A4");	   
	   CHBdel.setChecked(prefs.getBoolean("PrefDelAfter", true));
	   CHBView.setChecked(prefs.getBoolean("PrefViewAfter", false));
	   CHBEmail.setChecked(prefs.getBoolean("PrefEmailAfter", false));
	   setupAlerts();
	   setFileName();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	/**
	 * Probes a folder by creating a file named from the current time in milliseconds and deleting
	 * it again; any exception counts as not writable.
	 */
	boolean IsWritable(String Folder)
	{
		boolean Good = false;
		try
		{
			String RandName = (new Date()).getTime() + ".tmp";
			File f = new File(Folder + "/" +  RandName);
			Log.v("Writable", "Testing " + Folder + "/" + RandName);
			f.createNewFile();
			Good = f.exists();
			if (Good)
				f.delete();
		}
		catch (Exception e)
		{
			Good = false;
		}
		return Good;
	}
	
	private void setFileName() 
	{
			String DefaultFileName = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("PrefFile", "PDF_");
			if (DefaultFileName.toLowerCase().endsWith(".pdf"))
				DefaultFileName = DefaultFileName.substring(0, DefaultFileName.length() - 4);
			String Path = SDCard + PDFFolder + "/";
			File f = new File(Path);  
			f.mkdirs();
			// If mkdirs leaves the folder missing, external storage is treated as unusable.
			IsPhone = !f.exists();
			if (IsPhone)
			{
				LblPath.setText(R.string.Phone_text);
				Path = LocalFolder + "PDF/";
			}
			else
				LblPath.setText("/SDCard/" + PDFFolder);
			// Numbering starts at 1, padded to three digits: with PDF_001.pdf and PDF_002.pdf
			// present the field gets PDF_003, shown without the extension.
			int i = 0;
			NumberFormat ThreeDec = new DecimalFormat("000");		
			//first numbered file name that is not taken yet
			do
			{
				i ++;			
			}
			while (FileStuff.fileExists(Path + DefaultFileName + ThreeDec.format(i) + ".pdf"));
			EditFile.setText(DefaultFileName + ThreeDec.format(i));
			// Selecting the text lets typing replace the proposed name at once.
			EditFile.selectAll();			
	}

	void findViews()
	{
		LblPath = (TextView) findViewById(R.id.lblPath);
		EditFile = (EditText)findViewById(R.id.editFile);
		BtnCancel = (Button)findViewById(R.id.BtnCancel);
		BtnMake = (Button)findViewById(R.id.BtnMake);
		CHBdel = (CheckBox)findViewById(R.id.CHBDel);
		CHBView = (CheckBox)findViewById(R.id.chbView);
		CHBEmail = (CheckBox)findViewById(R.id.chbEmail);
		CHBMono = (CheckBox)findViewById(R.id.CHBMono); 
		 
		
		BtnCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				me.finish();
			}
		});
		
		BtnMake.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				// A PDF is built only while the screen keeps the orientation it had in onCreate.
				if (getResources().getConfiguration().orientation == initialOrientation)
				{
					String FName = EditFile.getText().toString();
					// The extension is compared case-insensitively, so "Scan.PDF" is left as it
					// is.
					if (!FName.toLowerCase().endsWith(".pdf"))
						FName += ".pdf";
					String WriteFolder = SDCard + PDFFolder;
					if (IsPhone)
						WriteFolder = LocalFolder + "PDF";
					PDFFile = WriteFolder + "/" + FName;
			  	 	Log.v("FileName", PDFFile);
					File f = new File(WriteFolder);  
					f.mkdirs();
				   	// An existing file opens the overwrite dialog, whose Yes button starts
				   	// DoMakeThread without the write probe below.
				   	if (FileStuff.fileExists(PDFFile))
				   		alertOverwrite.show();
				   	else
				   	{
						if (!IsWritable(WriteFolder))
						{
				        	new AlertDialog.Builder(makePDF.this)
		   	    	        .setTitle("Make PDF...")
		   	    	        .setMessage("Unable to write to " + WriteFolder)
		   	    	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		   	    	            public void onClick(DialogInterface dialog, int whichButton) 
		   	    				{
		   	    	            }
		   	    	        }).show();				    		
						}
						else
				   			DoMakeThread();
				   	}
				}
				else
				{
					String Mess = "Please return the screen to the portrait orientation.";
					// Any initial orientation other than landscape asks for portrait.
					if (initialOrientation == Configuration.ORIENTATION_LANDSCAPE)
						Mess = "Please return the screen to the landscape orientation.";
		        	new AlertDialog.Builder(makePDF.this)
   	    	        .setTitle("Make PDF...")
   	    	        .setMessage(Mess)
   	    	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
   	    	            public void onClick(DialogInterface dialog, int whichButton) 
   	    				{
   	    	            }
   	    	        }).show();				    		
				}				
			}
		});
	}

	private void DoMakeThread()
	{
		myProgressDialog = ProgressDialog.show(me, "PDF", "Generating PDF file...\n\nPlease do not change orientation or close keyboard", true);
		BtnMake.setEnabled(false);
		// When pages are deleted after the build, the main screen's preview and buttons are reset
		// first through its static instance.
		if (CHBdel.isChecked())
		{
			 main.me.PreviewImage.setImageResource(R.drawable.nopages);
			 main.me.spinner.setVisibility(View.INVISIBLE);
			 main.me.LblPages.setText("No pages");
			 main.me.BtnMakePDF.setEnabled(false);
			 main.me.BtnDel1.setEnabled(false);
			 main.me.BtnDelAll.setEnabled(false);
			 main.me.BtnView.setEnabled(false);
			 main.me.BtnRotate.setEnabled(false);
		}
		
		Thread thread = new  Thread() 
		{
		    public void  run () 
		    {
		    	try
		    	{
		    		WritePDF(PDFFile);
		    	}
		    	catch (Exception e)
		    	{
		    		// On failure the error text stays visible for five seconds before the dialog
		    		// closes and the follow-up steps still run. The dialog's views belong to the UI
		    		// thread, so the text is set there.
		    		runOnUiThread(new Runnable()
		    		{
		    			public void run ()
		    			{
		    				myProgressDialog.setMessage(e.getMessage());
		    			}
		    		});
		    		try 
					{
						sleep(5000);
					} 
					catch (InterruptedException e1) 
					{
						e1.printStackTrace();
					}		    		
		    	}
				// Runs after success or after the five-second error pause; DoAfter is posted to
				// the UI thread because it starts activities and finishes this one.
				myProgressDialog.dismiss();
				runOnUiThread(new Runnable()                 
				{
					public  void  run () 
					{
						DoAfter();
					}
				});
		    }
		};
		thread.start();
	}

	/**
	 * Email runs first, then the viewer, each in its own try so a failure in one does not skip the
	 * other; the finally block closes this screen in every case.
	 */
	public void DoAfter()
	{
   	try
   	{
   		if (CHBEmail.isChecked())
   		{
   			try
   			{
   				SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
   				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
   				String FName = new File(PDFFile).getName();
   				String Subject = prefs.getString("PrefEmailSubject", "");
   				String Recipient = prefs.getString("PrefEmailRecipient", "");
   				// An empty subject preference gives e.g. "Sending PDF_003.pdf".
   				if ("".equals(Subject))
   					Subject = "Sending " + FName;
   				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject);
   				// The recipient is set only when configured, otherwise the mail app asks for one.
   				if (!"".equals(Recipient))
   					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {	Recipient });
   				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + PDFFile));
   				// "V1" in any letter case selects the mail MIME type; any other value sends as
   				// plain text, which changes which apps the chooser lists.
   				if (prefs.getString("PrefEmail", "V1").equalsIgnoreCase("V1"))
   					emailIntent.setType("message/rfc822");
   				else 
   					emailIntent.setType("text/plain");
   				Log.v("Email", "To " + Recipient);
   				startActivity(Intent.createChooser(emailIntent, "Email"));
   			}
   			catch (Error e)
   			{
   				ShowMess("Email error", e.toString());
   			}
   			catch (Exception e)
   			{
   				ShowMess("Email problem", e.toString());
   			}
   		}	        
        
	        if (CHBView.isChecked())
	        {
		   		try
		   		{
		   			Intent i = new Intent(getApplicationContext(), viewPDF.class);
		        	i.putExtra("FName", PDFFile);
		        	startActivity(i);
		   		}
		   		catch (Exception e)
		   		{
		   			e.printStackTrace();
		   		}
	        }
   	}
	finally
   	{
   		finish();
   	}
	}

	void ShowMess(String Title, String Mess)
	{
    	new AlertDialog.Builder(this)
	        .setTitle(Title)
	        .setMessage(Mess)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
	            public void onClick(DialogInterface dialog, int whichButton) 
				{
	            }
	        })
	        .show();		
	}	
	
	/**
	 * Objects 1 to 4 are catalog, info, page tree and font; page i then uses 4i+1 (page), 4i+2
	 * (content), 4i+3 (image), 4i+4 (outline entry), and the outline root comes last.
	 */
	public void WritePDF(String FName) throws IOException
    {			
		// Clearing the counters lets a second build in the same activity start from object 1 at
		// offset 0.
		for (int i =0; i < 1000; i++)
			xref[i] = 0;
		CurrentObjNo = 0;
		PDFSize = 0;
		int Pages = main.Photos.length;
		// A4 size in points; Letter replaces it below.
		int PDFWidth = 595;
		int PDFHeight = 841;
		
		if(!IsA4)
		{
			PDFWidth = 612;
			PDFHeight = 792;
		}
		Log.v("FileName2", FName);
		FileOutputStream writer = new FileOutputStream(FName);
		WritePDFLine(writer, "%PDF-1.2 ");
		WritePDFLine(writer, "1 0 obj", true); //catalog
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Type /Catalog");
		// Outline root number after the four fixed objects and four per page, e.g. 3 pages give
		// 17.
		int OutLinesObj = (main.Photos.length * 4) + 5; 
		WritePDFLine(writer, "/Outlines " + OutLinesObj + " 0 R");
		WritePDFLine(writer, "/Pages 3 0 R");
		WritePDFLine(writer, "/PageMode /UseOutlines");
		WritePDFLine(writer, "/PageLayout /OneColumn");
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "endobj");
		WritePDFLine(writer, "2 0 obj", true); //Info
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Producer (Acmesoft Scan2PDF Mobile)");
		WritePDFLine(writer, "/Author ()");
		SimpleDateFormat  dfrmt = new SimpleDateFormat ("yyyyMMddHHmmss");
		String NowDate = dfrmt.format(new Date());
		WritePDFLine(writer, "/CreationDate (D:" + NowDate + ")");
		WritePDFLine(writer, "/Creator (www.acmesoft.example)");
		WritePDFLine(writer, "/Keywords ()");
		WritePDFLine(writer, "/Subject ()");
		WritePDFLine(writer, "/Title ()");
		WritePDFLine(writer, "/ModDate (D:" + NowDate + ")");
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "endobj");
		WritePDFLine(writer, "3 0 obj", true); //Pages
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Type /Pages");
		// Page objects are 4i+1, so 3 pages give "5 0 R 9 0 R 13 0 R".
		String KidsPages = "5 0 R ";
		int i;
		for (i = 2; i <= Pages; i ++)
			KidsPages += (i * 4 + 1) + " 0 R ";
		WritePDFLine(writer, "/Kids [" + KidsPages + "]");
		WritePDFLine(writer, "/Count " + Pages);
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "endobj");

		//Fonts
		WritePDFLine(writer, "4 0 obj", true);
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Type /Font");
		WritePDFLine(writer, "/Subtype /Type1");
		WritePDFLine(writer, "/Encoding /WinAnsiEncoding");
		WritePDFLine(writer, "/FirstChar 32");
		WritePDFLine(writer, "/LastChar 255");
		WritePDFLine(writer, "/BaseFont /Helvetica-Bold");
		WritePDFLine(writer, "/Name /F0");
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "endobj");
		NumberFormat ThreeDec = new DecimalFormat("000");	
		//each page uses four objects: page, content stream, image, outline entry
		for (i = 1; i <= Pages; i ++)
		{
			// A photo wider than tall gets a landscape page with width and height swapped; a
			// square photo stays portrait.
			Rect PageSize = GetPictureSize(main.Photos[i - 1]);
			int W = PageSize.right;
			int H = PageSize.bottom;
			int PageWidth = PDFWidth;
			if (W > H)
				PageWidth = PDFHeight; 
			int PageHeight = PDFHeight;
			if (W > H)
				PageHeight = PDFWidth; 
			// CurrentObjNo + 1 is evaluated before the header increments it, so page 1 is object
			// 5, its Contents reference 6 and its image reference 7.
			WritePDFLine(writer, (CurrentObjNo + 1) + " 0 obj", true); //Page x
			WritePDFLine(writer, "<<");
			WritePDFLine(writer, "/Type /Page");
			WritePDFLine(writer, "/Parent 3 0 R");
			WritePDFLine(writer, "/MediaBox [0 0 " + PageWidth + " " + PageHeight + " ]");
			WritePDFLine(writer, "/Resources <<");
			// Every page points at the one shared font object 4.
			WritePDFLine(writer, "/Font <<" + RETCHAR + "/F0 4 0 R" + RETCHAR + ">>");
			WritePDFLine(writer, "/XObject <<" + RETCHAR + "/Page" + ThreeDec.format(i) + " " + (CurrentObjNo + 2) + " 0 R" + RETCHAR + ">>");
			WritePDFLine(writer, "/ProcSet [/PDF /Text /ImageC ]");
			WritePDFLine(writer, ">>");
			WritePDFLine(writer, "/Contents " + (CurrentObjNo + 1) + " 0 R");
			WritePDFLine(writer, ">>");
			WritePDFLine(writer, "endobj");
			WritePDFLine(writer, (CurrentObjNo + 1) + " 0 obj", true); //content stream
			int BoxWidth;
			int BoxHeight;
			int BorderX;
			int BorderY;
			// Fits the photo inside the page keeping its ratio: a 1200x1600 photo on A4 has 0.75 >
			// 0.7075, so BorderX 0, PicHeight 1600 × 595 / 1200 = 793 and BorderY (841 - 793) / 2
			// = 24.
			if (((float) W / H) > ((float) PageWidth / PageHeight))
			{
				BorderX = 0;
				int PicHeight = H * PageWidth / W;
				BorderY = (PageHeight - PicHeight) / 2;
			}
			else
			{
				BorderY = 0;
				int PicWidth = W * PageHeight / H;
				BorderX = (PageWidth - PicWidth) / 2;
			}
			// The cm matrix stretches the unit-square image to BoxWidth x BoxHeight and shifts it
			// by the borders, e.g. 595 0 0 793 0 24.
			BoxWidth = PageWidth - BorderX * 2;
			BoxHeight = PageHeight - BorderY * 2;
			String vbLf = "\n";
			String CommandStr = "/F0 10 Tf" + vbLf + "q" + vbLf +
					BoxWidth + " 0 0 " + BoxHeight + " " + BorderX + " " + BorderY + " cm" + vbLf +
					"/Page" + ThreeDec.format(i) + " Do Q" + vbLf;
			// Lite builds add two text lines at fixed page coordinates, a 32-point one in dark red
			// and a 16-point one in blue.
			if (IsLite)
			{
				CommandStr += vbLf + "BT" + "/F0 32 Tf" + vbLf + "0.5 0 0 rg" + vbLf + "1 0 0 1 190 500 Tm (Scan2PDF) Tj" + vbLf + "ET" + vbLf;
				CommandStr += vbLf + "BT" + "/F0 16 Tf" + vbLf + "0 0 1 rg" + vbLf + "1 0 0 1 190 470 Tm (www.acmesoft.example) Tj" + vbLf + "ET" + vbLf;
			}			
			WritePDFLine(writer, "<<");
			// The length counts only CommandStr; the CRLF that WritePDFLine appends sits between
			// data and endstream, outside the counted bytes.
			WritePDFLine(writer, "/Length " + CommandStr.length());
			WritePDFLine(writer, "/Filter []");
			WritePDFLine(writer, ">>");
			WritePDFLine(writer, "stream");
			WritePDFLine(writer, CommandStr);
			WritePDFLine(writer, "endstream");
			WritePDFLine(writer, "endobj");

			// WritePicture starts the next object, which is the 4i+3 image already referenced in
			// the page's XObject entry.
			WritePicture(writer, main.Photos[i - 1], i, PageSize, CHBMono.isChecked());
			WritePDFLine(writer, (CurrentObjNo + 1) + " 0 obj", true); //outline entry
			WritePDFLine(writer, "<<");
			WritePDFLine(writer, "/Count 0");
			WritePDFLine(writer, "/Title (Page " + i + ")");
			// After the outline header CurrentObjNo is 4i+4, so Dest points at page 4i+1, Prev at
			// 4i and Next at 4i+8; page 2 gives 9, 8 and 16.
			WritePDFLine(writer, "/Dest [" + (CurrentObjNo - 3) + " 0 R /XYZ 0 " + PageHeight + " 1 ]");
			if (i > 1)
				WritePDFLine(writer, "/Prev " + (CurrentObjNo - 4) + " 0 R");
			if (i < Pages)
				WritePDFLine(writer, "/Next " + (CurrentObjNo + 4) + " 0 R");
			WritePDFLine(writer, ">>");
			WritePDFLine(writer, "endobj");
		}
		// First is page 1's outline entry 8 and Last is 4 × pages + 4, the entry just before this
		// root.
		WritePDFLine(writer, (CurrentObjNo + 1) + " 0 obj", true); //Outlines
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Type /Outlines");
		WritePDFLine(writer, "/Count " + Pages);
		WritePDFLine(writer, "/First 8 0 R");
		WritePDFLine(writer, "/Last " + (CurrentObjNo - 1) + " 0 R");
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "endobj");
		
		WriteXRef(writer);
		writer.flush();
		writer.close();
    }

	private void WriteXRef(FileOutputStream writer) throws IOException
	{
		// The increment turns the last object number into the entry count including object 0: 3
		// pages end at object 17, giving "0 18" and /Size 18.
		CurrentObjNo ++;
		// startxref must give the offset of the "xref" keyword, which is the current byte count.
		int StartXRef = PDFSize;
		WritePDFLine(writer, "xref");
		WritePDFLine(writer, "0 " + CurrentObjNo);
		// Each entry is 18 characters plus CRLF, the fixed 20-byte entry length the xref format
		// requires.
		WritePDFLine(writer, "0000000000 65535 f");
		for (int i = 1; i < CurrentObjNo; i ++)
			WritePDFLine(writer, new DecimalFormat("0000000000").format(xref[i]) + " 00000 n");
		WritePDFLine(writer, "trailer");
		WritePDFLine(writer, "<<");
		WritePDFLine(writer, "/Size " + CurrentObjNo);
		WritePDFLine(writer, "/Root 1 0 R");
		WritePDFLine(writer, "/Info 2 0 R");
		WritePDFLine(writer, ">>");
		WritePDFLine(writer, "startxref");
		WritePDFLine(writer, "" + StartXRef);
		WritePDFLine(writer, "%%EOF");		
		WritePDFLine(writer, "");
		return;
	}
	
	/**
	 * Scales each colour channel about mid-grey and leaves alpha alone: contrast 0.7 gives scale
	 * 1.7 and translate -89.25, so 127.5 stays 127.5 while 200 becomes 250.75.
	 */
	private static ColorMatrix setContrast(float contrast) {
        float scale = contrast + 1.f;
        float translate = (-.5f * scale + .5f) * 255.f;
        ColorMatrix cm = new ColorMatrix();
        cm.set(new float[] { 
                scale, 0, 0, 0, translate, 
                0, scale, 0, 0, translate, 
                0, 0, scale, 0, translate, 
                0, 0, 0, 1, 0});
        return cm;
    }

	
	/**
	 * Writes page PageNo's image object, then removes any temporary grey copy and, if delete-after
	 * is checked, the photo and its thumbnail.
	 */
	private void WritePicture(FileOutputStream writer, String FName, int PageNo, Rect picsize, boolean mono) throws IOException
	{
		NumberFormat ThreeDec = new DecimalFormat("000");	
		WritePDFLine(writer, (CurrentObjNo + 1) + " 0 obj", true); //pic object
		WritePDFLine(writer, "<<");
		if (mono)
		{
			//write a grayscale, higher contrast copy next to the original
			try
			{
				// openFileInput and openFileOutput use the app's files directory, the same folder
				// as LocalFolder + "files/".
				FileInputStream buf = openFileInput(FName);
				Bitmap bm = BitmapFactory.decodeStream(buf);
				buf.close();
				Bitmap grayscaleBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
				Bitmap.Config.RGB_565);
				Canvas c1 = new Canvas(grayscaleBitmap);
			    Paint p = new Paint();
			    
			    ColorMatrix cm = setContrast(.7f);
			    cm.setSaturation(0);
			    ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
			    p.setColorFilter(cmcf);

				c1.drawBitmap(bm,0.0f,0.0f,p); 
				FileOutputStream out = openFileOutput(FName + ".2", MODE_PRIVATE);
				grayscaleBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
				bm.recycle();
				grayscaleBitmap.recycle();
				FName = FName + ".2";
			}
			catch (Error e)
			{
				// Only Errors are caught here; one thrown before the rename leaves FName naming
				// the original colour photo, which is then embedded.
				e.printStackTrace();
			}
		}
			
		File f = new File(LocalFolder + "files/" + FName);
		long FSize;
		// The stored file's bytes are copied unchanged under /DCTDecode, so each photo is expected
		// to be a JPEG; /Length is its size on disk.
		if (f.exists())
		{
			FSize = f.length();
			WritePDFLine(writer, "/Length " + FSize);
			WritePDFLine(writer, "/Path " + f.getAbsolutePath());
			WritePDFLine(writer, "/Type /XObject");
			WritePDFLine(writer, "/Subtype /Image");
			WritePDFLine(writer, "/Width " + picsize.right);
			WritePDFLine(writer, "/Height " + picsize.bottom);
			WritePDFLine(writer, "/ColorSpace /DeviceRGB");
			WritePDFLine(writer, "/BitsPerComponent 8");
			WritePDFLine(writer, "/Filter /DCTDecode");
			WritePDFLine(writer, "/Name /Page" + ThreeDec.format(PageNo));
			WritePDFLine(writer, ">>");
			WritePDFLine(writer, "stream");
			//copy in picture
			int bytesRead = 0;
			byte[] buffer = new byte[4096];
			try
			{
				FileInputStream from = openFileInput(FName);
				while  ((bytesRead = from.read(buffer)) != -1)
				{
					writer.write(buffer, 0, bytesRead);
				}
				from.close();		
				// The image bytes bypass WritePDFLine, so PDFSize is advanced here to keep later
				// object offsets right.
				PDFSize += FSize;
			}
			catch(Exception e)
			{
				WritePDFLine(writer, "--Error");
			}
			// The leading CRLF ends the binary data before the endstream keyword.
			WritePDFLine(writer, RETCHAR + "endstream");
			WritePDFLine(writer, "endobj");
		}
		else
			WritePDFLine(writer, "unable to find " + FName + " (" + f.getAbsolutePath() + ")");
		// The grey copy is removed and the name restored so the delete-after step below hits the
		// original photo.
		if (FName.endsWith(".2"))
		{
			f.delete();
			FName = FName.substring(0, FName.length() - 2);
			f = new File(LocalFolder + "files/" + FName);
		}
		if (CHBdel.isChecked())
		{
			f.delete();
			// The thumbnail name is "thumb" followed by the photo name from its fourth character
			// on.
			new File(LocalFolder + "files/thumb" + FName.substring(3)).delete();
		}
	}
	
	/**
	 * Size comes from a "WxH" preference stored under the photo's name, e.g. "1200x1600", else
	 * from decoding the file, else from the quality preference.
	 */
	private Rect GetPictureSize(String FName)
	{
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String s = prefs.getString(FName, "");
		String Q = prefs.getString("PrefQual", "Q1");
		Integer W = 0;
		Integer H = 0;
      	if (s.contains("x"))
	    {
			String[] ss = s.split("x");
			W = Integer.parseInt(ss[0]);
			H = Integer.parseInt(ss[1]);
	    }
	    File f = new File(getFilesDir() + "/" + FName);
	    if (f.exists() && (W == 0 || H == 0))
	    {
		    try
		    {
			    try
			    {
			          FileInputStream buf2 = new FileInputStream(getFilesDir() + "/" + FName);
			          Bitmap bm = BitmapFactory.decodeStream(buf2);
			          buf2.close();
			          W = bm.getWidth();
			          H = bm.getHeight();
			          bm.recycle();
			    }
			    catch (Exception e)
			    {
			    	e.printStackTrace();
			    }
		    }
		    catch (Error e)
		    {
		    	e.printStackTrace();
		    }
	    }
		
		if (W == 0 || H == 0)
		{
			if ("Q1".equals(Q))
				H = main.Q1_size;
			else if ("Q2".equals(Q))
				H = main.Q2_size;
			else
				H = main.Q3_size;
			// Fallback assumes a 3:4 portrait photo, e.g. height 1600 gives width 1200.
			W = (int) (H * .75);
		}
		return new Rect(0,0,W,H);
	}
	
	/**
	 * The offset is recorded before the header is written, so xref[n] points at the start of "n 0
	 * obj".
	 */
	public void WritePDFLine(FileOutputStream writer, String what, boolean IsObject) throws IOException
	{
		//remember the offset of each new object for the xref table
		if (IsObject)
			xref[++ CurrentObjNo] = PDFSize;
		WritePDFLine(writer, what);
	}
	
	public void WritePDFLine(FileOutputStream writer, String what) throws IOException
	{
		what += RETCHAR; 
		writer.write(what.getBytes());
		// Adds the character count, which equals the bytes written when each character encodes to
		// one byte.
		PDFSize += what.length();
	}
	
	/**
	 * Built once in onCreate and shown by Make when the file exists; Yes overwrites by starting
	 * the build, Cancel leaves the form open.
	 */
	private void setupAlerts()
	{
        alertOverwrite = new AlertDialog.Builder(this)
        .setTitle("Make PDF...")
        .setMessage("This file exists, do you want to overwrite?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dialog, int whichButton) 
			{
				DoMakeThread();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dialog, int whichButton) 
			{
				return;
            }
        })
        ;
	}
}
