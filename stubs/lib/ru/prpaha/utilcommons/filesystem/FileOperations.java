// Stand-in for the outside library ru.prpaha.utilcommons (served by no registry): the member FileToNet calls.
package ru.prpaha.utilcommons.filesystem;

import java.text.DecimalFormat;

public class FileOperations {

	private static final String[] UNITS = {"B", "KB", "MB", "GB"};

	/** The size in the largest unit in which it is at least 1 */
	public static String getFileSize(long bytes, DecimalFormat format) {
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return format.format(size) + " " + UNITS[unit];
	}
}
