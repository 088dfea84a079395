/*
 * Finds, reads and writes cache files in the app's private storage, each named by a sanitized
 * "address_login." prefix, a millisecond timestamp and the ".cxcache" suffix.
 * getCachedDataFileName picks a fresh file for a primary or fallback address and can purge expired
 * ones. The read and write helpers run a caller's action on the opened stream and only log I/O
 * errors, so callers see null or nothing written.
 */
package ru.cylevel.cx.android.common.service;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.Func1;
import ru.cylevel.cx.utils.ItemSelector;

public class CachedDataUtils {
	
	/**
	 * 48 * 3600 * 1000 = 172,800,000 ms, which still fits in an int.
	 */
	public static final int CACHE_FILE_LIFE_TIME = 48 * 3600 * 1000; // 48 hours
	public static final String CACHE_FILE_END = ".cxcache";
	public static final int CACHE_FILE_END_LENGTH = CACHE_FILE_END.length();
	public static final String BAD_DATA_FILE_END = ".cxbaddata";
	
	/**
	 * Returns null when no fresh file matches; address2_ is tried only when address1_ finds
	 * nothing, and both lookups and the purge use one file list taken at the start.
	 */
	public static String getCachedDataFileName(Context owner_, String address1_, String address2_, String login_, boolean removeOldFiles_) {
		String fs1 = getFileNameStart(address1_, login_);
		String fs2 = null;
		if (address2_ != null)
			fs2 = getFileNameStart(address2_, login_);
		List<String> files = getCacheFiles(owner_);
		Date d = getCacheFilesDeadline();
		String fName = getFirstFile(files, fs1, d);
		if (fName == null && fs2 != null)
			fName = getFirstFile(files, fs2, d);
		if (removeOldFiles_)
		{
			// Errors are logged and swallowed so a failed purge never loses the lookup result;
			// this also covers a null file list, which deleteOldFiles cannot iterate.
			try {
				deleteOldFiles(owner_, files, getCacheFilesDeadline());
			} catch (Throwable e) {
				CxLog.w(e, "Error while deleting expired cache files");
			}
		}
		return fName;		
	}

	private static List<String> getCacheFiles(Context owner_) {
		// Gives null, not an empty list, when the app has no files at all.
		String[] all = owner_.fileList();
		return all == null || all.length == 0 ? null : CxCollections.select(all, new ItemSelector<String>() {

			@Override
			public boolean allow(String item_) {
				return item_ != null && item_.endsWith(CACHE_FILE_END);
			}
		});
	}

	public static Date getCacheFilesDeadline() {
		return new Date(new Date().getTime() - CACHE_FILE_LIFE_TIME);
	}
	
	public static <TResult> TResult readFromFile(Context owner_, String fileName_, final BinaryRWHelper.ReadAction<TResult> action_)
	{
		return readFromFile(owner_, fileName_, new Func1<FileInputStream, TResult>() {

			@Override
			public TResult perform(FileInputStream fis_) {
				TResult res = null;
				try {
					res = BinaryRWHelper.read(fis_, action_);
				} catch (IOException e1) {
					CxLog.w(e1, "Unable to read ServiceContent data");
				}
				return res;
			}
		});
	}
	
	/**
	 * A null name, a missing file or any I/O error gives null; the stream is closed before
	 * returning.
	 */
	public static <TResult> TResult readFromFile(Context owner_, String fileName_, Func1<FileInputStream, TResult> action_)
	{
		if (fileName_ != null)
		{
			TResult res = null;
			FileInputStream fis = null;
			try{
				// closing errors also drop the result
				try{
					fis = owner_.openFileInput(fileName_);
					CxLog.w("Reading from cache file " + fileName_);
					res = action_.perform(fis);
				}
				finally
				{
					if (fis != null)
						fis.close();
				}
				return res;
			}
			catch(FileNotFoundException e1)
			{
				CxLog.w("File not found: " + fileName_);
			}
			catch(IOException e2)
			{
				CxLog.w(e2, "Unable to read ServiceContent data");
			}
		}
		return null;
	}

	public static void writeToFile(Context owner_, String fileName_, final BinaryRWHelper.WriteAction action_)
	{
		writeToFile(owner_, fileName_, new Action1<FileOutputStream>() {

			@Override
			public void perform(FileOutputStream fos_) {
				try {
					BinaryRWHelper.write(fos_, action_);
				} catch (IOException e1) {
					CxLog.w(e1, "Unable to read ServiceContent data");
				}
			}
		});
	}
	
	/**
	 * MODE_PRIVATE replaces an existing file of that name; a null name writes nothing, and
	 * failures are only logged, so callers cannot tell a write failed.
	 */
	public static void writeToFile(Context owner_, String fileName_, Action1<FileOutputStream> action_)
	{
		if (fileName_ != null)
		{
			FileOutputStream fos = null;
			CxLog.w("Writing to cache file " + fileName_);
			try{
				try{
					fos = owner_.openFileOutput(fileName_, Context.MODE_PRIVATE);
					action_.perform(fos);
				}
				finally
				{
					if (fos != null)
						fos.close();
				}
			}
			catch(FileNotFoundException e1)
			{
				CxLog.w(e1, "Unable to write ServiceContent data");
			}
			catch(IOException e2)
			{
				CxLog.w(e2, "Unable to write ServiceContent data");
			}
		}
	}
	
	/**
	 * Префикс для файла - строится по адресу и логину.
	 * @param storageName_
	 * @param login_
	 */
	public static String getFileNameStart(String storageName_, String login_)
	{
		return (storageName_ + "_" + login_)
			.replace('.', '_')
			.replaceAll("[^a-zA-Z0-9.-]", "_")
			+ ".";
	}

	public static long getFileTime(String fileName_)
	{
		// Takes the text between the first dot and the ".cxcache" suffix, so "a_b.12345.cxcache"
		// gives 12345; a non-numeric middle throws NumberFormatException.
		String ts = fileName_.substring(fileName_.indexOf(".") + 1, fileName_.length() - CACHE_FILE_END_LENGTH);
		return Long.parseLong(ts);
	}
	
	/**
	 * Returns the first match in list order stamped strictly after laterThan_, or null for a null
	 * list or no match.
	 */
	public static String getFirstFile(List<String> files_, String fileNameStart_, Date laterThan_)
	{
		if (files_ == null)
			return null;
		long lT = laterThan_.getTime();
		for (String fileName : files_)
		{
			if (fileName.startsWith(fileNameStart_))
			{
				long fdate = getFileTime(fileName);
				if (fdate > lT)
					return fileName;
				else
					CxLog.w("Skipping cache file {0} because its older then {1}", fileName, laterThan_);
			}
		}
		return null;
	}
	
	public static void deleteOldFiles(Context owner_, List<String> files_, Date laterThan_)
	{
		long lT = laterThan_.getTime();
		// Checks every file regardless of prefix and deletes those stamped at or before the
		// deadline.
		for (String fileName : files_)
		{
			long fdate = getFileTime(fileName);
			if (fdate <= lT)
			{
				CxLog.w("Deleting cache file {0} because its older then {1}", fileName, laterThan_);
				owner_.deleteFile(fileName);
			}
		}
	}
	
	public static String getBadDataFileName(String cachedDataFileName_) {
		// Replaces the last eight characters, taken to be ".cxcache", so "a_b.12345.cxcache"
		// becomes "a_b.12345.cxbaddata".
		return cachedDataFileName_.substring(0, cachedDataFileName_.length() - CACHE_FILE_END_LENGTH) + BAD_DATA_FILE_END;
	}
}
