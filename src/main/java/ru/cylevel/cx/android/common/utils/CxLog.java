/*
 * Writes tagged, timestamped log entries to a per-process file in app-private storage, LogUI.log
 * or LogService.log, chosen by initialize, which must run before anything reaches the file. The
 * public w, d and s overloads format text with MessageFormat and filter debug calls against
 * CURRENT_LEVEL. All of them end in internalWrite, which retries the file write and copies the
 * message to logcat on failure. About every 500 writes, manageFiles renames an oversized file to a
 * timestamped archive and trims old archives.
 */
package ru.cylevel.cx.android.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.ItemSelector;

public class CxLog {

	/**
	 * Threshold for d calls: a message is written when CURRENT_LEVEL >= its level. With the
	 * default DL_MEDIUM (20), a DL_HIGH (30) message is dropped and a DL_LOW (10) one is kept.
	 */
	public static int CURRENT_LEVEL = CxLog.DL_MEDIUM;

	public static final int DL_LOW = 10;
	public static final int DL_MEDIUM = 20;
	public static final int DL_HIGH = 30;
	public static final int DL_EXTRA = 40;

	/**
	 * Used as an index into TAGS, like CX_COMMON and CX_DEBUG: 2 selects "CxCrossPlatform" and 3
	 * selects "CxUnhandledException". Callers of s must pass a value from 0 to 3.
	 */
	public static final int SL_CROSSPLATFORM = 2;

	public static final int SL_UNHANDLED_EXCEPTION = 3;

	private static final int MANAGE_FILES_INTERVAL = 500;
	private static final int MAX_LOG_FILES_COUNT_PER_PROCESS = 8;
	private static final boolean WRITE_THREAD_ID = true;

	private static final int CX_COMMON = 0;
	private static final int CX_DEBUG = 1;

	private static final String[] TAGS = new String[] { "CxCommon", "CxDebug",
			"CxCrossPlatform", "CxUnhandledException" };

	private static Context _context;
	private static boolean _isUI;
	private static String _fileNameShort;

	/**
	 * SimpleDateFormat is not thread-safe, so entry stamps are formatted while holding a lock on
	 * this object. The file-name format is used only under _moveFilesSync, and its year-first
	 * pattern makes archive names sort chronologically as plain strings.
	 */
	private static SimpleDateFormat FROMAT_DATE_TIME = new SimpleDateFormat(
			"dd.MM.yy HH:mm:ss.SSS");
	private static SimpleDateFormat FROMAT_DATE_TIME_FILE = new SimpleDateFormat(
			"yyyy_MM_dd_HH_mm_ss_SSS");

	private static final Object _moveFilesSync = new Object();
	/**
	 * Counts writes between rotation checks; it is read and changed only under _moveFilesSync.
	 */
	private static int _writeCounter = 1;

	/**
	 * Appends only the throwable's toString on a new line; internalWrite adds the full stack trace
	 * separately.
	 */
	private static String getMessageWithError(Throwable error_, String text_) {
		StringBuilder toWrite = new StringBuilder(text_);
		if (error_ != null) {
			toWrite.append("\n").append(error_);
		}
		return toWrite.toString();
	}

	public static void w(Throwable error_, String text_) {
		internalWrite(CX_COMMON, getMessageWithError(error_, text_), error_);
	}

	public static void w(Throwable error_, String text_, Object... params_) {
		w(error_, getMessageWithError(error_, MessageFormat.format(text_,
				params_)));
	}

	public static void w(String text_) {
		internalWrite(CX_COMMON, text_);
	}

	public static void w(String text_, Object... params_) {
		w(MessageFormat.format(text_, params_));
	}

	public static void write(String text_) {
		w(text_);
	}

	/**
	 * The d overloads skip formatting when the level is filtered out, so MessageFormat runs only
	 * for messages that will be written.
	 */
	public static void d(int level_, Throwable error_, String text_) {
		if (CURRENT_LEVEL >= level_) {
			internalWrite(CX_DEBUG, getMessageWithError(error_, text_), error_);
		}
	}

	public static void d(int level_, Throwable error_, String text_,
			Object... params_) {
		if (CURRENT_LEVEL >= level_) {
			d(level_,
					error_,
					getMessageWithError(error_,
							MessageFormat.format(text_, params_)));
		}
	}

	public static void d(int level_, String text_) {
		if (CURRENT_LEVEL >= level_) {
			internalWrite(CX_DEBUG, text_);
		}
	}

	public static void d(int level_, String text_, Object... params_) {
		if (CURRENT_LEVEL >= level_) {
			d(level_, MessageFormat.format(text_, params_));
		}
	}

	public static void debug(int level_, String text_) {
		if (CURRENT_LEVEL >= level_) {
			d(level_, text_);
		}
	}

	/**
	 * s writes under the given tag index regardless of CURRENT_LEVEL; for example,
	 * s(SL_CROSSPLATFORM, "x") reaches the file with tag CxCrossPlatform.
	 */
	public static void s(int id_, Throwable error_, String text_,
			Object... params_) {
		internalWrite(id_,
				getMessageWithError(error_, MessageFormat.format(text_, params_)),
				error_);
	}

	public static void s(int id_, Throwable error_, String text_) {
		internalWrite(id_, getMessageWithError(error_, text_), error_);
	}

	public static void s(int id_, String text_, Object... params_) {
		s(id_, MessageFormat.format(text_, params_));
	}

	public static void s(int id_, String text_) {
		internalWrite(id_, text_);
	}

	public static void special(int id_, String text_) {
		s(id_, text_);
	}

	public static String getFilesPath() {
		return _filesPath;
	}
	private static void internalWrite(int tagId_, String text_) {
		internalWrite(tagId_, text_, null);
	}

	/**
	 * Deletes any existing file with the target name first, so the rename replaces it.
	 */
	public static void RenameAppFile(Context context, String oldName,
			String newName) {
		File from = context.getFileStreamPath(oldName);
		File to = new File(from.getParent(), newName);
		if (to.exists()) {
			context.deleteFile(newName);
		}
		from.renameTo(to);
	}

	private static String _filesPath;

	private static void internalWrite(final int tagId_, final String text_,
			final Throwable error_) {
		internalWrite(tagId_, text_, error_, true);
	}

	/**
	 * manageFiles_ is false only on the error path of manageFiles, which keeps a failure there
	 * from re-entering rotation.
	 */
	private static void internalWrite(final int tagId_, final String text_,
			final Throwable error_, boolean manageFiles_) {
		final String tag = TAGS[tagId_];

		if (manageFiles_) {
			manageFiles(false);
		}

		// Before initialize, the message is dropped: nothing goes to the file or to logcat.
		if (_context == null) {
			return;
		}

		// Up to five attempts. Each failed attempt reports its IOException and copies the message
		// to logcat, so a lasting failure shows the message there five times.
		int tryCount = 5;
		for (int i = 0; i < tryCount; i++) {

			IOException exception = null;
			FileOutputStream fos = null;

			try {

				fos = _context.openFileOutput(_fileNameShort,
						Context.MODE_APPEND);

				OutputStreamWriter osw = null;

				try {
					osw = new OutputStreamWriter(fos);

					BufferedWriter bw = null;

					final int bufferSize = 1024;

					try {

						bw = new BufferedWriter(osw, bufferSize);

						// Each entry starts on a new line as tag, timestamp, TH plus the thread
						// id, then the text, separated by tabs; a stack trace follows when an
						// error is given.
						bw.newLine();

						bw.write(tag);
						bw.write("\t");

						final String stamp;
						synchronized (FROMAT_DATE_TIME) {
							stamp = FROMAT_DATE_TIME.format(new Date());
						}
						bw.write(stamp);

						bw.write("\tTH" + Thread.currentThread().getId()
								+ "\t");

						bw.write(text_);

						if (error_ != null) {
							bw.newLine();
							PrintWriter writer = new PrintWriter(bw);
							try {
								error_.printStackTrace(writer);
							} finally {
								writer.close();
							}
						}

					} finally {
						if (bw != null) {
							bw.close();
						}
					}

				} finally {
					if (osw != null) {
						osw.close();
					}
				}

			} catch (IOException ex_) {

				exception = ex_;

			} finally {

				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex_) {
						// An exception while closing fos also counts as a failed attempt and
						// replaces any earlier one.
						exception = ex_;
					}
				}

			}

			// written successfully, no retry needed
			if (exception == null) {
				return;
			}

			Log.e(TAGS[CX_COMMON], "Unable to write log (Attempt №:" + i + ")",
					exception);
			logToLogCat(text_, error_, tag);

		}

	}

	private static void logToLogCat(final String text_, final Throwable error_,
			final String tag_) {
		if (error_ != null) {
			Log.e(tag_, text_, error_);
		} else {
			Log.w(tag_, text_);
		}
	}

	private static void manageFiles(boolean manage_) {

		try {

			synchronized (_moveFilesSync) {

				// Pre-increment: after a reset to 0, the check fires on every 500th call. manage_
				// true forces the check regardless of the counter.
				final boolean isNeedTest = manage_
						|| (++_writeCounter) % MANAGE_FILES_INTERVAL == 0;

				if (!isNeedTest) {
					return;
				}

				_writeCounter = 0;

				final File current = _context.getFileStreamPath(_fileNameShort);
				if (!current.exists()) {
					return;
				}

				final long length = current.length();

				// 256 * 2 * 1024 = 524,288 bytes; only a file larger than this is archived.
				final int MAX_FILE_SIZE_BYTES = 256 * 2 * 1024;

				if (length > MAX_FILE_SIZE_BYTES) {

					final String fileNameStart;

					if (_isUI) {
						fileNameStart = "LogUI_";
					} else {
						fileNameStart = "LogService_";
					}

					String fileName = fileNameStart
							+ FROMAT_DATE_TIME_FILE.format(new Date())
							+ ".log";

					File newFile = _context.getFileStreamPath(fileName);
					// The active name is now free, so the next write's openFileOutput creates a
					// new LogUI.log or LogService.log.
					current.renameTo(newFile);

					String[] files = _context.fileList();

					List<String> oldFiles;

					// A quick check on the whole app file list: with fewer than eight files of any
					// kind, there cannot be more than eight archives.
					if (files == null
							|| files.length < MAX_LOG_FILES_COUNT_PER_PROCESS) {
						oldFiles = null;
					} else {
						oldFiles = CxCollections.select(files,
								new ItemSelector<String>() {
									@Override
									public boolean allow(String item_) {

										return item_ != null
												&& item_.startsWith(fileNameStart)
												&& item_.endsWith(".log");

									}
								});
					}

					if (oldFiles == null
							|| oldFiles.size() <= MAX_LOG_FILES_COUNT_PER_PROCESS) {
						return;
					}

					// Names share a prefix and a year-first timestamp, so this order is oldest
					// first and the loop deletes the oldest. Example: with ten archives and a
					// limit of eight, filesToRemoveLeft is 2 and the two earliest are deleted.
					Collections.sort(oldFiles, String.CASE_INSENSITIVE_ORDER);

					int filesToRemoveLeft = oldFiles.size()
							- MAX_LOG_FILES_COUNT_PER_PROCESS;

					for (String name : oldFiles) {

						if (filesToRemoveLeft == 0) {
							return;
						}

						_context.deleteFile(name);
						--filesToRemoveLeft;

					}
				}

			}

		} catch (Throwable th) {
			// Any Throwable from rotation is logged with rotation disabled. If no context is set
			// yet, internalWrite then returns without output.
			internalWrite(CX_COMMON,
					getMessageWithError(th, "Error while managing log files"),
					th, false);
		}
	}

	/**
	 * Stores the context and file name, writes a start entry with package name, version and OS
	 * release, then forces a size check with manageFiles(true). If package info cannot be read,
	 * the "<Unknown>" placeholders and -1 are logged instead.
	 */
	public static void initialize(Context context_, boolean isUI_) {

		final PackageManager pm = context_.getPackageManager();

		String packageName = "<Unknown>";
		String versionName = "<Unknown>";
		int versionCode = -1;

		try {
			final PackageInfo info = pm.getPackageInfo(
					context_.getPackageName(), 0);
			packageName = info.packageName;
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAGS[CX_COMMON], "Unable to get application version", e);
		}

		_context = context_;
		_isUI = isUI_;
		_fileNameShort = _isUI ? "LogUI.log" : "LogService.log";

		CxLog.w(_isUI ? "@ TaxiXDriver UI started (PackageName: {0}, VersionName: {1}, VersionCode: {2}, OSVersion: {3})" : "@ TaxiXDriver Service started (PackageName: {0}, VersionName: {1}, VersionCode: {2}, OSVersion: {3})",
				packageName, versionName, versionCode, Build.VERSION.RELEASE);

		manageFiles(true);

	}

	/**
	 * Returns versionName, or a fixed placeholder text when the package is not found or the info
	 * is null.
	 */
	public static String getApplicationVersion(Context context_) {
		final PackageManager pm = context_.getPackageManager();

		try {
			final PackageInfo info = pm.getPackageInfo(
					context_.getPackageName(), 0);
			if (info != null) {
				return info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAGS[CX_COMMON], "Unable to get application version", e);
		}
		return "<Версия не определена>";
	}

}
