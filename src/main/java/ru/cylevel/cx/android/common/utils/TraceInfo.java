/*
 * Plain public static fields with default values, written by registration code and read by the
 * crash handler; nothing here synchronizes or validates them.
 */
package ru.cylevel.cx.android.common.utils;

/**
 * Process-wide data for crash reports. LogAndExceptionHandler.register fills it in, and
 * DefaultExceptionHandler names and heads each .stacktrace file with it.
 */
public class TraceInfo {
	public static final String TraceVersion = "1.0";

	/**
	 * Until register has read the package info, crash files are named "unknown-<number>".
	 */
	public static String APP_VERSION = "unknown";
	public static String APP_PACKAGE = "unknown";
	/**
	 * The application's files directory, where the .stacktrace files are written and searched.
	 */
	public static String FILES_PATH = null;
	/**
	 * PHONE_MODEL and ANDROID_VERSION keep "unknown" until register sets them.
	 */
	public static String PHONE_MODEL = "unknown";
	public static String ANDROID_VERSION = "unknown";
	public static String URL = null;
}
