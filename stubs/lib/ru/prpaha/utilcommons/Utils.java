// Stand-in for the outside library ru.prpaha.utilcommons (served by no registry): the member FileToNet calls.
package ru.prpaha.utilcommons;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

	/** The app's version code from its manifest */
	public static int getProgramVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
