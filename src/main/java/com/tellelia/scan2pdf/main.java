/*
 * Keeps the scanned pages of a document as image files in the app's private files directory, and
 * lets the user browse, preview, rotate, delete and import them before opening the PDF builder.
 * GetPhotos lists the files into the static Photos array and the spinner. A spinner selection
 * calls UpdatePhoto, which sets CurrentFile and CurrentIndex and shows that page's thumbnail.
 * Every change (import, rotate, delete one, delete all) ends with GetPhotos, so the list, page
 * count and button states stay in step with the files. Lite mode comes from preferences and the
 * package name, with an optional online code check run by ReadSettings.
 */
package com.tellelia.scan2pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class main extends Activity {

	/**
	 * Sorted names of the page image files in the app's files directory, rebuilt by GetPhotos;
	 * spinner position n maps to Photos[n].
	 */
	public static String Photos[] = new String[0];
	/**
	 * Highest three-digit page number found at characters 4 to 6 of any page file name, e.g. 1 for
	 * "pic_001.jpg"; it is 0 when no name has one.
	 */
	public static int LastIndex = 0;
	/**
	 * Target edge lengths in pixels; onActivityResult scales imported images so their short side
	 * is Q2_size.
	 */
	public static int Q1_size = 1536, Q2_size = 1024, Q3_size = 768;
	/**
	 * Set to the most recently created instance in onCreate.
	 */
	public static main me = null;

	Button BtnScan, BtnMakePDF, BtnDel1, BtnDelAll, BtnView, BtnPDFs, BtnRotate;
	Spinner spinner;
	ImageView PreviewImage;
	TextView LblPages;
	private AlertDialog.Builder alertDelPage, alertDelAll;

	/**
	 * Request code passed with the gallery pick and matched in onActivityResult.
	 */
	final int CHOOSE_AN_IMAGE_REQUEST = 2910; // import
	/**
	 * Name of the page chosen by UpdatePhoto; the view and rotate buttons act on this file.
	 */
	String CurrentFile = "";
	int CurrentIndex = 0;
	Boolean AutoRotate = true, AlwaysRotate = false, IsLite = true;
	String Code = "", RegMess = "";
	Boolean IsCat = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Settings are read before the package-name check is applied again to the IsLite value
		// ReadSettings produced.
		ReadSettings(false);
		IsLite = IsLite
				&& ((getPackageName().equalsIgnoreCase("com.tellelia.scan2pdf"))
				|| (getPackageName()
						.equalsIgnoreCase("com.tellelia.scan2pdf20")));

		// Views must be looked up before listeners are attached and before GetPhotos, which fills
		// the spinner and enables buttons.
		findViews();
		setListeners();
		setupAlerts();

		main.me = this;
		GetPhotos();
		// In lite mode a background thread waits one second and then opens the LiteAlert screen;
		// any failure there is ignored.
		if (IsLite)
			new Thread() {
				public void run() {
					try {
						sleep(1000);
						Intent i = new Intent(getApplicationContext(),
								LiteAlert.class);
						startActivity(i);
					} catch (Exception e) {
					}
				}
			}.start();
	}

	/**
	 * Loads IsLite and the stored activation code from the default preferences; with checkCode set
	 * it may also verify the code online.
	 */
	void ReadSettings(boolean checkCode) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		try {
			AutoRotate = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Lite mode holds when PrefAll has not been saved and the package name matches one of the
		// two listed names, ignoring case.
		IsLite = (!(prefs.getBoolean("PrefAll", false))
				&& ((getPackageName().equalsIgnoreCase("com.tellelia.scan2pdf")) || (getPackageName()
				.equalsIgnoreCase("com.tellelia.scan2pdf20"))));
		Code = prefs.getString("PrefCode", "");
		// Only codes longer than four characters are checked, and only while in lite mode; the
		// request runs off the UI thread because it is network I/O.
		if (checkCode && IsLite && Code.length() > 4) {
			new Thread() {
				public void run() {
					try {
						// The code is uppercased and URL-encoded into the query string.
						URL url = new URL(
								"http://www.activation.example/s2_mob.php?s="
										+ URLEncoder.encode(Code.toUpperCase(), "UTF-8")
										+ "&a=b&t=android");
						URLConnection urlConn = url.openConnection();
						InputStream is = urlConn.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						ByteArrayBuffer baf = new ByteArrayBuffer(50);
						int current = 0;
						// Reads the whole reply one byte at a time into a growable buffer.
						while ((current = bis.read()) != -1)
							baf.append((byte) current);

						String myString = new String(baf.toByteArray());
						SharedPreferences.Editor ed = prefs.edit();
						// A reply containing >OK< unlocks the full version for later runs by
						// saving PrefAll; any other reply removes the stored code so it is not
						// sent again.
						if (myString.contains(">OK<")) {
							IsLite = false;
							ed.putBoolean("PrefAll", true);
							RegMess = "Activaton code accepted!";
						} else {
							RegMess = "Activation code invalid.";
							ed.remove("PrefCode");
						}
						ed.commit();
					} catch (Exception e) {
						// On a connection or I/O failure the preferences are left unchanged, so
						// the same code is tried on a later check.
						RegMess = "Connection failed.";
						e.printStackTrace();
					}
					// Toasts must be shown from the UI thread, so the message is posted back to
					// it.
					runOnUiThread(new Runnable() {
						public void run() {

							Toast t = Toast.makeText(getApplicationContext(),
									RegMess, Toast.LENGTH_SHORT);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});
				}
			}.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Returns the decimal hashCode of the lowercased path with one trailing slash removed, so
	 * "/sdcard/DCIM/" and "/sdcard/dcim" give the same id. The path must not be empty, since
	 * charAt(-1) throws.
	 */
	public static String getBucketId(String path) {
		String mPath = path.toLowerCase();
		if (mPath.charAt(mPath.length() - 1) == '/') {
			mPath = mPath.substring(0, mPath.length() - 1);
		}
		return Integer.toString(mPath.hashCode());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_imp:
			startActivityForResult((new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI)),
					CHOOSE_AN_IMAGE_REQUEST);

			break;
		case R.id.menu_pdfs:
			ChoosePhoto.DontChoose = false;
			startActivity(new Intent(getApplicationContext(), PDFList.class));
			break;
		case R.id.menu_sets:
			ChoosePhoto.DontChoose = false;
			startActivity(new Intent(getApplicationContext(), Preferences.class));
			break;
		case R.id.menu_help:
			startActivity(new Intent(getApplicationContext(), help.class));
			break;
		case R.id.menu_exit:
			ChoosePhoto.DontChoose = false;
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful gallery pick is handled; the page list is refreshed even when the
		// import itself failed.
		if (requestCode == CHOOSE_AN_IMAGE_REQUEST
				&& resultCode == RESULT_OK) {
			try {
				Uri selectedImage = data.getData();
				String[] filePathColumn = {
					MediaStore.Images.Media.DATA
				};

				// Resolves the picked content URI to a file path through the media store's DATA
				// column.
				Cursor cursor = managedQuery(selectedImage,
						filePathColumn, null, null, null);
				int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
				cursor.moveToNext();
				// gc
				CameraApi.garbage();
				String filePath = cursor.getString(columnIndex);
				Bitmap bm = BitmapFactory.decodeFile(filePath);

				// Forces a 3:4 page. A portrait source becomes 1024 x 1365 (1024 / 0.75,
				// truncated); a wider-than-tall source becomes 1365 x 1024. The source's own
				// aspect ratio is not kept.
				double w = Q2_size;
				double h = w / 0.75;

				if (bm.getWidth() > bm.getHeight()) {
					h = Q2_size;
					w = h / 0.75;
				}
				CameraApi.garbage();
				bm = Bitmap.createScaledBitmap(bm, (int) w, (int) h, false);
				Log.v("Photo", bm.getWidth() + "x" + bm.getHeight());

				CameraApi.SaveBitmap(bm);
				bm.recycle(); // gc
				CameraApi.garbage();
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			GetPhotos();
		}
		Log.v("Photo", "Fone: " + resultCode);
	}

	void findViews() {
		BtnScan = (Button) findViewById(R.id.BtnScan);
		spinner = (Spinner) findViewById(R.id.Spinner1);
		BtnMakePDF = (Button) findViewById(R.id.BtnMakePDF);
		BtnDel1 = (Button) findViewById(R.id.BtnDel);
		BtnView = (Button) findViewById(R.id.BtnView);
		BtnRotate = (Button) findViewById(R.id.BtnRotate);
		BtnDelAll = (Button) findViewById(R.id.BtnDelAll);
		BtnPDFs = (Button) findViewById(R.id.BtnPDFs);
		PreviewImage = (ImageView) findViewById(R.id.ImageView01);
		LblPages = (TextView) findViewById(R.id.lblPages);
	}

	void setListeners() {
		// With mono scanning off, ChoosePhoto.Mono is cleared. With it on and DontChoose not set,
		// the user goes to ChoosePhoto first; otherwise straight to CameraApi.
		BtnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				if (!prefs.getBoolean("PrefMonoScan", false))
					ChoosePhoto.Mono = false;
				boolean AskScanMono = prefs.getBoolean(
						"PrefMonoScan", false)
						&& !ChoosePhoto.DontChoose;
				if (AskScanMono) {
					startActivity(new Intent(getApplicationContext(),
							ChoosePhoto.class));

				} else
					startActivity(new Intent(getApplicationContext(),
							CameraApi.class));
			}
		});

		BtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						ShowPic.class);
				i.putExtra("FName", CurrentFile);

				CameraApi.garbage();

				startActivity(i);
			}
		});
		BtnMakePDF.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						makePDF.class);
				// The lite flag travels with the intent so makePDF sees the current mode.
				i.putExtra("IsLite", IsLite);

				CameraApi.garbage();

				startActivity(i);
			}
		});

		BtnDel1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDelPage.show();
			}
		});

		BtnDelAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDelAll.show();
			}
		});

		BtnRotate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				new AlertDialog.Builder(main.this)
						.setTitle("Rotate page...")
						.setMessage(
								"Select to rotate left (anti-clockwise) or right (clockwise).")
						.setPositiveButton("Left",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The thumbnail name replaces the first three characters
										// of the page name with "thumb", e.g. "pic_001.jpg"
										// becomes "thumb_001.jpg".
										String FName = "thumb"
												+ CurrentFile.substring(3);
										// The thumbnail is rotated only when rotating the full
										// page reports success, keeping the two in step; -90 is
										// the left (anti-clockwise) turn.
										if (CameraApi.RotateImage(CurrentFile,
												-90, true))
											CameraApi.RotateImage(FName, -90,
													false);

										// Reloads the preview at the same index, then rebuilds the
										// list so sizes and buttons reflect the rotated file.
										UpdatePhoto(CurrentIndex);
										GetPhotos();
									}
								})
						.setNeutralButton("Right",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String FName = "thumb"
												+ CurrentFile.substring(3);
										if (CameraApi.RotateImage(CurrentFile,
												90, true))
											CameraApi.RotateImage(FName, 90,
													false);
										UpdatePhoto(CurrentIndex);
										GetPhotos();
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		});

		BtnPDFs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChoosePhoto.DontChoose = false;
				startActivity(new Intent(getApplicationContext(), PDFList.class));
			}
		});

		// Selecting an entry shows that page; spinner positions and Photos indexes line up because
		// GetPhotos builds both.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View v,
					int position, long id) {
				main.this.UpdatePhoto(position);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	};

	/**
	 * Rebuilds Photos, the spinner labels and the size summary from the files FilterPic accepts in
	 * the files directory, then enables or disables the page buttons. Any exception is logged and
	 * can leave the screen partly updated.
	 */
	public void GetPhotos() {
		try {
			int TotalSize = 0;
			LastIndex = 0;
			// The old count is kept to tell whether pages were added since the last refresh.
			int LastCount = Photos.length;
			Photos = new String[0];
			String Pages[] = new String[0];
			String LocalFolder = getFilesDir() + "/";
			File LocalFile = new File(LocalFolder);
			FileFilter FF = new FilterPic();
			Log.v("Hello",LocalFolder);
			if (LocalFile.isDirectory()) {
				File[] file=LocalFile.listFiles(FF);
					Log.v("PAGES", Integer.toString(file.length));
					Photos = new String[file.length];
					Pages = new String[file.length];

					int i =0;
					for (File f : file) {
						Log.v("FILE", f.getName());
						TotalSize += f.length();
						Photos[i] = f.getName();
						Pages[i] = "Page " + (i + 1);
						// Names too short or not numeric at characters 4 to 6 are skipped and
						// leave LastIndex as it was.
						try {
							int ThisIndex = Integer.parseInt(f.getName()
									.substring(4, 7));
							if (ThisIndex > LastIndex)
								LastIndex = ThisIndex;
						} catch (Exception e) {
						}
						i++;
					}
			
			}
			// Sorting puts zero-padded names in page order; the labels need no sort because they
			// are just Page 1 to n.
			Arrays.sort(Photos);

			boolean HasPages = (Photos.length > 0);

			if (HasPages) {
				// Keeps the current selection, clamped to the new last index. When the count grew,
				// e.g. from 3 to 4 pages, it jumps to the new last page at index 3.
				int iJumpTo = Math.min(spinner.getSelectedItemPosition(),
						Pages.length - 1);
				if (LastCount < Pages.length)
					iJumpTo = Math.max(Pages.length - 1, 0);

				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
						this,
						android.R.layout.simple_spinner_item, Pages);
				spinner.setAdapter(spinnerArrayAdapter);
				// setAdapter resets the selection to the first entry, so only later positions need
				// setting; this also skips -1 when nothing was selected.
				if (iJumpTo > 0)
					spinner.setSelection(iJumpTo);
				spinner.setVisibility(View.VISIBLE);

				LblPages.setVisibility(View.VISIBLE);
				// The total is the int sum of all page file lengths, formatted by
				// FileStuff.StrSize.
				if (Photos.length == 1)
					LblPages.setText("1 page, "
							+ FileStuff.StrSize(TotalSize));
				else
					LblPages.setText(Photos.length + " pages, "
							+ FileStuff.StrSize(TotalSize));
			} else {
				spinner.setVisibility(View.INVISIBLE);
				LblPages.setVisibility(View.INVISIBLE);
				LblPages.setText("No pages");

				PreviewImage.setImageResource(R.drawable.nopages);
				Log.v("Photos", "spinner hide");
			}
			BtnMakePDF.setEnabled(HasPages);
			BtnDel1.setEnabled(HasPages);
			BtnDelAll.setEnabled(HasPages);
			BtnView.setEnabled(HasPages);
			BtnRotate.setEnabled(HasPages);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows page ShowIndex in the preview, preferring its thumbnail and falling back to the full
	 * image when no thumbnail file exists; an out-of-range index is only logged.
	 */
	void UpdatePhoto(int ShowIndex) {
		if (ShowIndex >= 0 && ShowIndex < Photos.length) {
			CurrentIndex = ShowIndex;
			try {
				CurrentFile = Photos[ShowIndex];
				String FName = "thumb" + CurrentFile.substring(3);

				if (!new File(getFilesDir() + "/" + FName).exists())
					FName = CurrentFile;
				Log.v("Update photo", FName);
				try {

					FileInputStream stream = new FileInputStream(getFilesDir()
							+ "/" + FName);
					Bitmap bm = BitmapFactory.decodeStream(stream);
					stream.close();

					PreviewImage.setImageBitmap(bm);
				} catch (Error e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else
			Log.v("Update photo", "No Photo: " + ShowIndex);
	}

	/**
	 * Deletes every listed page with its thumbnail; a missing thumbnail is ignored, and a failed
	 * page delete is only logged.
	 */
	public void DeleteAll() {
		PreviewImage.setImageResource(R.drawable.nopages);
		for (String CF : Photos) {
			deleteFile("thumb" + CF.substring(3));
			if (!deleteFile(CF))
				Log.v("Failed Delete", CF);
		}
		GetPhotos();
	}

	/**
	 * Both confirmation dialogs are built once here; the delete buttons show them on each click.
	 */
	private void setupAlerts() {
		alertDelAll = new AlertDialog.Builder(this).setTitle("Delete All...")
				.setMessage("Do you want to delete ALL pages?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DeleteAll();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alertDelPage = new AlertDialog.Builder(this).setTitle("Delete Page...")
				.setMessage("Do you want to delete this page?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Deletes the page selected in the spinner when Yes is pressed, with its
						// thumbnail, then refreshes the list.
						String CF = Photos[spinner.getSelectedItemPosition()];
						deleteFile("thumb" + CF.substring(3));
						deleteFile(CF);
						GetPhotos();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
	}
}
