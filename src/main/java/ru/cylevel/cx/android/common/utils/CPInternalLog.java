/*
 * Routes the cross-platform InternalLog calls into CxLog under the SL_CROSSPLATFORM tag. Loading
 * the class registers one instance, and debug output is written only when CxLog.CURRENT_LEVEL is
 * DL_HIGH or above.
 */
package ru.cylevel.cx.android.common.utils;

import ru.cylevel.cx.crossplatform.utils.InternalLog;

public class CPInternalLog extends InternalLog {

	static {
		InternalLog.setInstance(new CPInternalLog());
	}

	/**
	 * Has no body; calling it forces the class to load, which runs the static block that installs
	 * the instance.
	 */
	public static void init() {

	}

	private CPInternalLog() {
	}

	@Override
	public void doLog(Throwable error_, String text_) {
		CxLog.s(CxLog.SL_CROSSPLATFORM, error_, text_);
	}

	@Override
	public void doLog(String text_) {
		CxLog.s(CxLog.SL_CROSSPLATFORM, text_);
	}

	@Override
	public void doDebug(Throwable error_, String text_) {
		if (CxLog.CURRENT_LEVEL >= CxLog.DL_HIGH) {
			CxLog.s(CxLog.SL_CROSSPLATFORM, error_, text_);
		}
	}

	@Override
	public void doDebug(String text_) {
		if (CxLog.CURRENT_LEVEL >= CxLog.DL_HIGH) {
			CxLog.s(CxLog.SL_CROSSPLATFORM, text_);
		}
	}

}
