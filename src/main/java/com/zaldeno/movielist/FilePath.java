/*
 * Static helpers that split a path into name and extension, create the directories leading to a
 * file, and check that each level of a path exists.
 */
package com.zaldeno.movielist;

import java.io.File;

public class FilePath {
	public static final String PERIOD = ".";
	public static final String PERIOD_EXPR = "[.]";
	public static final String SEPARATOR = File.separator;

	public static String getExtension(String filePath) {
		if (filePath == null) return "";

		String extension = "";

		File file = new File(filePath);
		if (file.isDirectory()) return extension;

		// Splits on literal periods, so movie.part1.mkv gives mkv, while a name with no period
		// gives an empty string.
		String[] split = file.getName().split(PERIOD_EXPR);
		if (split.length < 2)
			return extension;
		else
			return split[split.length - 1];
	}

	public static String getDotExtension(String filePath) {
		String extension = "";
		if (filePath == null) return extension;

		extension = getExtension(filePath);
		if (!extension.equals("")) extension = PERIOD + extension;
		return extension;
	}
	
	public static String getNameOnly(String filePath) {
		String nameOnly = "";
		if (filePath == null) return nameOnly;

		File file = new File(filePath);
		nameOnly = file.getName();
		String ext = getExtension(filePath);
		// Cuts the name just before the dot of its extension; e.g. for movie.mkv, lastIndexOf
		// gives 6, minus one is 5, leaving movie.
		if (!ext.equals("")) nameOnly = nameOnly.substring(0, nameOnly.lastIndexOf(ext)-1);
		return nameOnly;
	}

	public static void createPathDirectories(String filePath) {
		if (filePath == null) return;

		File file = new File(filePath);
		String[] split = file.getAbsolutePath().split(SEPARATOR);
		String path = "";

		// Unless the path is an existing directory, its last part is taken as a file name and not
		// created.
		int count = file.isDirectory() ? split.length : split.length - 1;

		for (int i = 0; i < count; i++) {
			path = path.concat(SEPARATOR + split[i]);
			File dir = new File(path);
			dir.mkdir();
		}
	}

	public static boolean isValid(String path) {
		boolean result = false;
		if (path == null) return result;

		// Every cumulative prefix built from the split parts must exist, else false.
		String[] split = path.split(SEPARATOR);
		String tmp = "";

		for (int i = 0; i < split.length; i++) {
			tmp = tmp.concat(SEPARATOR + split[i]);
			if (!new File(tmp).exists()) return result;
		}
		return true;
	}
}
