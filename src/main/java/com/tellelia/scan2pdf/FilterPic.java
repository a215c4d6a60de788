/*
 * Accepts only regular files whose lowercased name matches the pic_ three-digit jpg pattern, so
 * folders are always rejected.
 */
package com.tellelia.scan2pdf;

import java.io.File;
import java.io.FileFilter;

public class FilterPic implements FileFilter
{
	String regex="pic_[0-9][0-9][0-9].jpg"; 
	
	@Override
	public boolean accept(File pathname)
	{
		if (pathname.isFile()) return pathname.getName().toLowerCase().matches(regex);
		return(false);
	}

	public String getDescription()
	{
		return("Filters out any file without a .jpg extension. Folder names are not filtered.");
	}
}
