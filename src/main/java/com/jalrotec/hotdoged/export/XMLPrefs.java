package com.jalrotec.hotdoged.export;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Shared preference files of the application.
 */
public class XMLPrefs {

	/**
	 * Names (not paths) of the .xml files in dir; an empty array when dir is missing.
	 */
	public static String[] getPrefsFileNames(String dir) {
		String[] names = new File(dir).list(new FilenameFilter() {
			@Override
			public boolean accept(File d, String name) {
				return name.endsWith(".xml");
			}
		});
		return names == null ? new String[0] : names;
	}
}
