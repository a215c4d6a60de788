/*
 * Shows the pictures embedded in a PDF file one page at a time. DecompressFile first scans the
 * file and records where each large stream starts and how long it is. UpdatePhoto then reads
 * exactly those bytes, decodes them as a bitmap and displays a reduced copy. Prev and Next move
 * CurrentPage through the recorded entries, and tapping the picture hands the same offset and size
 * to ShowPic.
 */
package com.tellelia.scan2pdf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class viewPDF extends Activity {
	/**
	 * Full path of the PDF from the intent, its bare file name for the label, and the Pages folder
	 * that DecompressFile empties.
	 */
	String FName, ShortName, LocalFolder;

	/**
	 * Pages counts the image streams found; CurrentPage is 1-based, matching the arrays below,
	 * where index 0 is never filled.
	 */
	int Pages = 0, CurrentPage = 0;
	// As many pictures as makePDF's 1000-entry xref table can hold.
	long JPGLocations[] = new long[1000];
	/**
	 * Byte length of each image stream, taken from its /Length entry.
	 */
	int JPGSizes[] = new int[1000];
	ImageView pic;
	TextView lblView;
	Button BtnPrev, BtnNext;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.viewpdf);

		// The Pages folder sits beside the app's files directory.
		LocalFolder = getFilesDir().getParent() + "/Pages/";
		pic = (ImageView) findViewById(R.id.ViewPic);
		lblView = (TextView) findViewById(R.id.LblView);
		BtnPrev = (Button) findViewById(R.id.BtnViewPrev);
		BtnNext = (Button) findViewById(R.id.BtnViewNext);

		// Tapping the picture opens ShowPic at the current image's offset and size within the PDF.
		pic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ShowPic.class);
				i.putExtra("FName", FName);
				i.putExtra("FOffset", JPGLocations[CurrentPage]);
				i.putExtra("FSize", JPGSizes[CurrentPage]);
				startActivity(i);
			}
		});

		BtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CurrentPage--;
				UpdatePhoto();
			}
		});
		BtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CurrentPage++;
				UpdatePhoto();
			}
		});

		FName = getIntent().getStringExtra("FName");

		try {
			Pages = 0;
			// Starts at 1 because DecompressFile stores the first image at index 1; if scanning
			// throws, no page is shown.
			CurrentPage = 1;

			DecompressFile(FName);

			ShortName = new File(FName).getName();
			UpdatePhoto();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the current image's bytes from the PDF at its recorded offset, decodes them and shows
	 * a quarter-size copy. Prev and Next are enabled only inside 1 to Pages, which keeps
	 * CurrentPage in range.
	 */
	void UpdatePhoto() {
		lblView.setText(ShortName + ", Page " + CurrentPage + "/" + Pages);
		try {
			BtnPrev.setEnabled(CurrentPage > 1);

			BtnNext.setEnabled(CurrentPage < Pages);

			FileInputStream stream;
			stream = new FileInputStream(FName);
			byte Input[] = new byte[JPGSizes[CurrentPage] + 1];
			stream.skip(JPGLocations[CurrentPage]);
			Log.v("Read File1", JPGLocations[CurrentPage] + ", "
					+ JPGSizes[CurrentPage]);
			stream.read(Input);

			boolean reBuild = false;
			if (reBuild) {
				DecimalFormat d3 = new DecimalFormat("000");
				String FName = "pic_" + d3.format(CurrentPage + 1) + ".jpg";

				FileOutputStream out = new FileOutputStream(getFilesDir() + "/"
						+ FName);

				out.write(Input);
				out.close();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());

				SharedPreferences.Editor ed = prefs.edit();
				ed.remove(FName);
				ed.commit();
			}
			stream.close();

			Bitmap bmbig, bmsmall = null;
			try {
				bmbig = BitmapFactory.decodeByteArray(Input, 0,
						JPGSizes[CurrentPage]);

				// Quarter scale keeps memory low; e.g. 1024 x 1365 is shown as 256 x 341. On
				// OutOfMemoryError bmsmall stays null and the picture is cleared.
				bmsmall = Bitmap
						.createScaledBitmap(bmbig, bmbig.getWidth() / 4,
								bmbig.getHeight() / 4, false);
				bmbig.recycle(); // gc
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			pic.setImageBitmap(bmsmall);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read a Line from the File
	 * 
	 * @param f
	 *            file handle
	 * @return trimmed string of line ("EOF" on end of file)
	 * @throws IOException
	 *             on error
	 */
	String ReadLine(FileInputStream f) throws IOException {
		String s = "";
		int LastByte = f.read();
		// Each byte becomes one char, so only single-byte text reads as written, and trim also
		// drops a trailing carriage return. A last line with no newline is reported as EOF.
		while (LastByte >= 0 && LastByte != '\n') {
			s = s + (char) LastByte;
			LastByte = f.read();
		}
		if (LastByte < 0)
			return "EOF";
		else if (s.equals(null))
			return " ";
		else
			return s.trim();
	}

	/**
	 * Scans the PDF text line by line and records, from index 1 up, the offset and length of every
	 * stream longer than 500 bytes, taking these as page images. The Pages folder is wiped and
	 * recreated first.
	 */
	void DecompressFile(String FName) throws IOException {
		String Line;

		long FileSize = new File(FName).length();
		FileInputStream PDF = new FileInputStream(FName);
		deleteDir(new File(LocalFolder));
		Log.v("HELLO", "hi");
		new File(LocalFolder).mkdir();
		Line = ReadLine(PDF);
		int pLength = 0;

		while (!Line.equals("EOF")) {
			if (Line.startsWith("/Length"))
				pLength = Integer.parseInt(Line.substring(8));
			if (Line.startsWith("stream")) {
				if (pLength > 500) {

					Pages += 1;

					// The offset is the file size minus the bytes still available, which is the
					// position just after the stream line.
					JPGLocations[Pages] = FileSize - PDF.available();
					JPGSizes[Pages] = pLength;
					Log.v("JPG", pLength + " at " + JPGLocations[Pages]);

					// Skipping the image data keeps its binary bytes from being read as lines.
					PDF.skip(pLength);
				}
			}
			Line = ReadLine(PDF);
		}
		PDF.close();
	}

	/**
	 * Deletes a file, or a directory after its contents, recursively. It returns false at the
	 * first child that cannot be deleted and leaves the rest in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

}
