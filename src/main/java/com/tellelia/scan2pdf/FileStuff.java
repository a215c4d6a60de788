/*
 * Static helpers that format a byte count, copy one file to another and test whether a path
 * exists.
 */
package com.tellelia.scan2pdf;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

class FileStuff {
	/**
	 * Sizes above 1 MB show two decimals, e.g. 3145728 gives "3.00 MB". Above 1 kb, integer
	 * division truncates, so 1536 gives "1 kb". Exactly 1024 stays "1024 bytes".
	 */
	public static String StrSize(int totbytes)
	{
		Log.v("Size", ""+totbytes);
		return totbytes > 1024*1024 ? new DecimalFormat("0.00").format(totbytes / (1024*1024.0f)) + " MB" :
			   totbytes > 1024 ? new DecimalFormat("0").format(totbytes/1024)+" kb" :
			   totbytes + " bytes";
	}

	/**
	 * Both streams are closed on every path, an IOException midway included.
	 */
	public static void FileCopy(String FromFile, String ToFile) throws IOException
	{
		byte[] buffer = new byte[4096]; int bytesRead;
		
		try (FileInputStream from = new FileInputStream(FromFile);
			FileOutputStream writer=new FileOutputStream(ToFile))
		{
			while(true)
			{
				bytesRead=from.read(buffer);
				if (bytesRead==-1) break;
				writer.write(buffer, 0, bytesRead);
			}
		}
	}

	public static boolean fileExists(String FName) {
		File f=new File(FName);
		return(f.exists());
	}
}
