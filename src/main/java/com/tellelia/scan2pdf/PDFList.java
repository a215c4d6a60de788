/*
 * Lists the PDF files from two places, two lines per file: a folder on external storage named by
 * the PrefLoc preference, and a PDF folder beside the app's files directory. Each folder is read
 * and sorted on its own, with SD entries first and local ones marked by a trailing "*".
 * Long-pressing a row runs onCreateContextMenu, which turns the row back into a full path in
 * SelectedFile. onContextItemSelected then views, emails, deletes or moves that file, so it
 * depends on that call order. Deleting or moving rebuilds the list through FillList.
 */
package com.tellelia.scan2pdf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class PDFList extends ListActivity
{
	private static final int VIEW_ITEM_ID=1;

	/**
	 * Holds one map per row, keyed "line1" for the name and "line2" for the date and size;
	 * FillList rebuilds it.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	int j=0;
	String SDFolder, LocalFolder;
	PDFList me;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		me=this;

		setContentView(R.layout.pdflist); 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
        // One leading and one trailing slash are trimmed, so "/PDF/" becomes "PDF" and the path
        // built below has no doubled separators.
        String PDFFolder=prefs.getString("PrefLoc", "PDF");
        if (PDFFolder.endsWith("\\") || PDFFolder.endsWith("/")) PDFFolder=PDFFolder.substring(0,PDFFolder.length()-1);
        if (PDFFolder.startsWith("\\") || PDFFolder.startsWith("/")) PDFFolder=PDFFolder.substring(1);
        
        SDFolder=Environment.getExternalStorageDirectory().getPath()+"/"+PDFFolder+"/";
        // The local folder is PDF inside the parent of the app's files directory.
        LocalFolder=getFilesDir().getParent()+"/PDF/";
        FillList();
		registerForContextMenu(getListView());
	}
	
	// Full path of the file chosen via the context menu
	public String SelectedFile;

	public void FillList()
	{
		// A fresh list is made each time, so refreshing after a delete or move does not duplicate
		// rows.
		list=new ArrayList<HashMap<String, String>>();

		ListFolder(SDFolder,false);
		ListFolder(LocalFolder,true);
		SimpleAdapter notes = new SimpleAdapter(this,list, R.layout.main_item_two_line_row, new String[] { "line1", "line2" }, new int[] { R.id.text1, R.id.text2 });
		setListAdapter(notes);
	}

	public void ListFolder(String Folder, boolean isLocal)
	{
		Log.v("Path",Folder);
		File Dir=new File(Folder);
		if (Dir.exists())
		{
			// listFiles returns null if the path is not a readable directory; then nothing is listed.
			File[] file=Dir.listFiles();
			if (file != null && file.length>0)
			{
				// The PDFs are counted first so the array below holds exactly them; other files
				// are skipped.
				int pdfCount=0;
				for(File F : file)
					if (F.getName().toLowerCase().endsWith(".pdf")) 
						pdfCount++;
			
				String files[]=new String[pdfCount];
				int i=0;
				
				// Entries are "modified|name|details" so sorting orders them by date
				for(File F : file)
				{
					if (F.getName().toLowerCase().endsWith(".pdf")) 
					{
						// Zero padding to twelve digits makes shorter timestamps compare correctly
						// as text, e.g. 5000 becomes 000000005000.
						files[i]=new DecimalFormat("000000000000").format(F.lastModified())+"|";
						files[i]+=F.getName()+"|"+new Date(F.lastModified()).toLocaleString()+" "+StrSize(F.length());
						i++;
					}
				}

				RevStrComp rsc= new RevStrComp();
				Arrays.sort(files, rsc);
				for(String s : files)
				{
					// split takes a regex, so the pipe is put in a character class to match it
					// literally; row[0] is the timestamp and is dropped.
					String[] row=s.split("[|]");
					HashMap<String, String> item = new HashMap<String, String>();
					// The star is how onCreateContextMenu later tells a local file from an SD one.
					if (isLocal) row[1]+="*";
					item.put( "line1", row[1]);
					item.put( "line2", row[2]);
					list.add( item );
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// These ids must match the ones onCreateContextMenu adds; id 4 is the Cancel entry, which
		// does nothing.
		final int DELETE_ITEM_ID=3;
		final int EMAIL_ITEM_ID = 2;
		final int MOVE_ITEM_ID=5;
	    int id=item.getItemId();
	    Log.e("MENU",item.getTitle()+"");
	    Toast.makeText(this,item.getTitle()+" "+id,Toast.LENGTH_SHORT);
	    switch (item.getItemId()) 
	    {
	    	case MOVE_ITEM_ID:
	    		File f=new File(SelectedFile);
	    		// A move never overwrites a file of the same name on the SD card; the user is only
	    		// told that it exists.
	    		if (new File(SDFolder+f.getName()).exists())
	    		{
		    		new AlertDialog.Builder(this)
	                .setTitle("Move PDF...")
	                .setMessage("Unable to move, file exists on SD card already.")
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) { } })
	                .show();
	    		}
	    		else
	    		{
		    		new AlertDialog.Builder(this)
	                .setTitle("Move PDF...")
	                .setMessage("Move to SD Card?")
	                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) { 
	                    	//Copy file from local to SDFolder
	            			try {
	            				File f=new File(SelectedFile);
		                		// The local file is deleted only after the copy returns; if the
		                		// copy throws, the catch skips both the delete and the refresh.
		                		FileStuff.FileCopy(SelectedFile, SDFolder+f.getName()); 
		                		f.delete();
		                		FillList(); 
		            		} catch (Exception ex) {
		            			ex.printStackTrace();
		            		}
	                    } })
	                .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) { } })
	                .show();
	    		}
	    		Toast.makeText(me, "PDF moved to SD Card", Toast.LENGTH_SHORT);
	    		break;

	    case DELETE_ITEM_ID:
    		new AlertDialog.Builder(this)
            .setTitle("Delete PDF...")
            .setMessage("Are you sure you want to delete this PDF file?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) { new File(SelectedFile).delete(); FillList(); }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) { /* User clicked Cancel */ }
            })
            .show();
	    	break;

	    // The viewer gets the full path in the "FName" extra.
	    case VIEW_ITEM_ID:
			Intent i = new Intent(getApplicationContext(), viewPDF.class);	
			i.putExtra("FName", SelectedFile);
			startActivity(i);
	    	break;

		case EMAIL_ITEM_ID:
	    Intent emailIntent = new Intent(Intent.ACTION_SEND);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
		File F=new File(SelectedFile);
        String FName=F.getName();
        String Subject=prefs.getString("PrefEmailSubject", "");
        // An empty subject preference falls back to "Sending " plus the file name, e.g. "Sending
        // scan.pdf".
        if ("".equals(Subject)) Subject="Sending "+FName;
        String Recipient=prefs.getString("PrefEmailRecipient", "");
        // EXTRA_EMAIL is set only when a recipient is configured; otherwise no address is filled
        // in.
        if (!"".equals(Recipient)) emailIntent .putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ Recipient });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
        // The attachment is passed as a file: URI built from the full path.
        emailIntent.putExtra(Intent.EXTRA_STREAM,  Uri.parse("file://" + SelectedFile));
        // The default "V1" uses the message/rfc822 type, which mainly mail apps accept; any other
        // value sends as plain text.
        if (prefs.getString("PrefEmail", "V1").equalsIgnoreCase("V1"))
        	emailIntent.setType("message/rfc822");
        else
        	emailIntent.setType("text/plain");

	    startActivity(Intent.createChooser(emailIntent, "Email"));
	    break;

	    case 4:
	    	break;
	    }
	    
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		final int DELETE_ITEM_ID=3;
		final int EMAIL_ITEM_ID = 2;
		final int MOVE_ITEM_ID=5;
		AdapterView.AdapterContextMenuInfo info;
		// Get the info on which item was selected
		try {
			// If the menu info is not an adapter's, the method returns before adding any items.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e("MENU", "bad menuInfo", e);
			return;
		}

		// Retrieve the item that was clicked on
		long id=getListAdapter().getItemId(info.position);
		// The adapter's item id is used as the index into list, so the rows and the list entries
		// must stay in the same order.
		HashMap<String, String> item=list.get((int) id);
		SelectedFile=item.get("line1");

		// A trailing "*" marks a file in the phone's local folder
		boolean PhoneFile=SelectedFile.endsWith("*");
		// E.g. "scan.pdf*" becomes LocalFolder plus "scan.pdf", and "scan.pdf" becomes SDFolder
		// plus "scan.pdf".
		if (PhoneFile)
			SelectedFile=LocalFolder+SelectedFile.substring(0,SelectedFile.length()-1);
		else
			SelectedFile=SDFolder+SelectedFile;

		Log.v("Menu",SelectedFile);
		
		// The header shows the row name as listed, star included.
		menu.setHeaderTitle(item.get("line1"));
		
		menu.add(Menu.FIRST, VIEW_ITEM_ID, 0, "View");
		menu.add(Menu.FIRST, EMAIL_ITEM_ID, 0, "Email");
		menu.add(Menu.FIRST, DELETE_ITEM_ID, 0, "Delete...");
		// Moving is offered only for local files while the SD folder exists; otherwise a Cancel
		// entry with id 4 takes its place.
		if (PhoneFile && (new File(SDFolder)).exists())
			menu.add(Menu.FIRST, MOVE_ITEM_ID, 0, "Move to SD Card");
		else
			menu.add(Menu.FIRST, 4, 0, "Cancel");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Unlike FileStuff.StrSize, this takes a long and shows one decimal for MB, e.g. 2097152 gives
	 * "2.0 MB" and 1536 gives "1 kb" after integer division.
	 */
	String StrSize(long size)
	{
		return size > 1048576L ? new DecimalFormat("0.0").format(size / 1048576.0) + " MB" :
			   size > 1024L ? new DecimalFormat("0").format(size / 1024L) + " kb" :
			   size + " bytes";
	}
}
