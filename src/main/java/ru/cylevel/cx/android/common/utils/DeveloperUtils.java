/*
 * Holds developer flags and Android release checks that compare Build.VERSION.SDK_INT with version
 * codes; CxAsyncTask uses isLessHONEYCOMB to choose how to start tasks.
 */
package ru.cylevel.cx.android.common.utils;

import android.os.Build;

public class DeveloperUtils {

	/**
	 * A compile-time constant set to false; DEBUG_UI and DEBUG_SERVICE copy it, so both are false
	 * as well.
	 */
	public static final boolean DEVELOPER_MODE = false;
	public static final boolean DEBUG_UI = DEVELOPER_MODE;
	public static final boolean DEBUG_SERVICE = DEVELOPER_MODE;

	public static boolean isLessHONEYCOMB() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isLessGINGERBREAD() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isGINGERBREAD() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isGINGERBREAD_MR1() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	@SuppressWarnings("deprecation")
	public static boolean isLessFROYO() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}

}
