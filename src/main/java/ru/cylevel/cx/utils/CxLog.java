/*
 * Sends log lines either to a string handler set through setWriteHandler or, when none is set, to
 * java.util.logging, and filters trace calls against a numeric threshold. Every entry point ends
 * in one of the two logClass(String, ...) methods, which stamp each line with a time and the
 * thread id. The variant taking a Throwable also adds the cause chain, and when a handler is set
 * it adds the full stack trace as well. The handler and the threshold are shared static state read
 * on every call, and the static block seeds the threshold from the CxTraceLevel system property.
 */
package ru.cylevel.cx.utils;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CxLog {

	/**
	 * Receives each finished line; while it is null, output goes to java.util.logging instead.
	 * Each logClass call copies it into a local once, so one message never mixes both paths.
	 */
	private static Action1<String> _handler;
	private static final String defaultName = "CxLog";
	private static int currentTraceLevel;

	static {
		try {
			// Integer.getInteger returns the default Data4 value 60 when the property is absent or
			// not a valid integer, so the else branch is reached only for a negative setting.
			Integer value = Integer.getInteger("CxTraceLevel", TraceLevel.Data4.toInt());
			if (value != null && value >= 0) {
				Logger.getLogger(defaultName).log(Level.SEVERE, "USED CxTraceLevel: {0}", value);
				currentTraceLevel = value;
			} else {
				Logger.getLogger(defaultName).log(Level.SEVERE, "Invalid CxTraceLevel: {0} Used default value", value);
				currentTraceLevel = TraceLevel.Data4.value;
			}
		} catch (Throwable th) {
			// If reading the property fails, currentTraceLevel keeps its field default of zero,
			// which is below every TraceLevel value, so all trace calls are dropped.
			try {
				Logger.getLogger(defaultName).log(Level.SEVERE, "Unable to read system property CxTraceLevel", th);
			} catch (Throwable e) {
				Logger.getLogger(defaultName).log(Level.SEVERE, "Error while reading CxTraceLevel");
			}
		}
	}

	public static void logClass(String className, Throwable cause, String format, Object... args) {
		logClass(className, cause, MessageFormat.format(format, args));
	}

	public static void log(Throwable cause) {
		log(cause, "Exception:");
	}

	public static void log(Throwable cause, String message) {
		logClass(null, cause, message);
	}

	public static void log(Throwable cause, String message, Object... args) {
		logClass(null, cause, message, args);
	}

	public static void logClass(String className, Throwable cause, String message) {
		Action1<String> handler = _handler;
		if (handler == null) {
			if (className == null || className.length() == 0) {
				className = defaultName;
			}
			Logger logger = Logger.getLogger(className);
			if (logger != null) {
				// MessageFormat renders the thread id through a number format, so id 1234 may
				// print as "1,234" depending on locale; the cause chain follows on new lines, and
				// the Throwable is also passed to the logger.
				logger.log(Level.SEVERE, MessageFormat.format("{0} TH{1} {2} {3}\n{4}",
						getDateFormat().format(new Date()), Thread.currentThread().getId(), className, message,
						getExceptionsStack(cause)), cause);
			}
		} else {
			// The handler path builds the same header with plain appends, then the cause chain,
			// then the printed stack trace.
			StringBuilder buf = new StringBuilder(getDateFormat().format(new Date()));
			buf.append(" TH").append(Thread.currentThread().getId()).append(' ').append(className).append(' ').append(
					message).append('\n');
			// Only appends into buf; the returned string is not used here.
			getExceptionsStack(cause, buf);
			if (cause != null) {
				CharArrayWriter writer = new CharArrayWriter();
				// a failure while rendering the stack trace is only reported, the message is still passed on
				try {
					try {
						PrintWriter pw = new PrintWriter(writer);
						try {
							cause.printStackTrace(pw);
						} finally {
							pw.close();
						}
						buf.append('\n');
						buf.append(writer.toString());
					} finally {
						writer.close();
					}
				} catch (Throwable th) {
					Logger.getLogger(defaultName).log(Level.WARNING, "Unable to get error text", th);
				}
			}
			handler.perform(buf.toString());
		}
	}

	private static String getExceptionsStack(Throwable cause) {
		return getExceptionsStack(cause, new StringBuilder());
	}

	/**
	 * Walks getCause from the given throwable and adds one line per link; an IOException caused by
	 * a SocketException adds two lines, and null adds nothing. Returns the whole buffer, including
	 * any earlier text.
	 */
	protected static String getExceptionsStack(Throwable cause_, StringBuilder buffer_) {
		while (cause_ != null) {
			buffer_.append('\n').append(cause_.toString());
			cause_ = cause_.getCause();
		}
		return buffer_.toString();
	}

	public static void logClass(String className, String format, Object... args) {
		logClass(className, MessageFormat.format(format, args));
	}

	/**
	 * Plain messages log at INFO, while the Throwable variant logs at SEVERE; on the handler path
	 * the class name is not written into the text.
	 */
	public static void logClass(String className, String message) {
		if (className == null || className.length() == 0) {
			className = defaultName;
		}
		Action1<String> handler = _handler;
		if (handler == null) {
			Logger.getLogger(className).log(
					Level.INFO,
					"{0} TH{1} {2}",
					new Object[] { getDateFormat().format(new Date()), Thread.currentThread().getId(), message });
		} else {
			StringBuilder buf = new StringBuilder(getDateFormat().format(new Date()));
			buf.append(" TH").append(Thread.currentThread().getId()).append(' ').append(message);
			handler.perform(buf.toString());
		}
	}

	public static void setWriteHandler(Action1<String> handler_) {
		_handler = handler_;
	}

	public static void log(String format, Object... args) {
		logClass(null, MessageFormat.format(format, args));
	}

	public static void log(String message) {
		logClass(null, message);
	}

	public static void setTraceLevel(int value) {
		Logger.getLogger(defaultName).log(Level.SEVERE, "SET CxTraceLevel: {0}", value);
		currentTraceLevel = value;
	}

	public static int getTraceLevel() {
		return currentTraceLevel;
	}

	public static void trace(TraceLevel level, String format, Object... args) {
		// A call passes when its level value is at most the threshold: at the default 60, Data4
		// and every lower level pass, and Full (100) is dropped.
		if (level.toInt() <= currentTraceLevel) {
			logClass(null, level.getIndent() + MessageFormat.format(format, args));
		}
	}

	public static void trace(TraceLevel level, String message) {
		if (level.toInt() <= currentTraceLevel) {
			logClass(null, level.getIndent() + message);
		}
	}

	public static void trace(TraceLevel level, Throwable th_, String message_, Object... args_) {
		if (level.toInt() <= currentTraceLevel) {
			log(th_, level.getIndent() + message_, args_);
		}
	}

	public static void trace(TraceLevel level, Throwable th_, String message_) {
		if (level.toInt() <= currentTraceLevel) {
			log(th_, level.getIndent() + message_);
		}
	}

	public static DateFormat getDateFormat() {
		// SimpleDateFormat is not thread-safe, so each caller formats with its own clone of the
		// shared pattern instance.
		return (DateFormat) _dateTimeFormat.clone();
	}

	private static final SimpleDateFormat _dateTimeFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss.SSS");

	public static enum TraceLevel {

		/**
		 * The values rise by ten up to Data4 and jump to 100 for Full, and each indent has one tab
		 * per ten units.
		 */
		Entry(10, "\t"), Data1(20, "\t\t"), Communications(30, "\t\t\t"), Data2(40, "\t\t\t\t"),
		Data3(50, "\t\t\t\t\t"), Data4(60, "\t\t\t\t\t\t"), Full(100, "\t\t\t\t\t\t\t\t\t\t");

		private TraceLevel(int value, String indent) {
			this.value = value;
			this.indent = indent;
		}

		public int toInt() {
			return value;
		}

		public String getIndent() {
			return indent;
		}

		private int value;
		private String indent;
	}
}
