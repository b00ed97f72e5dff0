// Stand-in for the outside library ru.prpaha.utilcommons (served by no registry): the member FileToNet calls.
package ru.prpaha.utilcommons;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
