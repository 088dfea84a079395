/*
 * Adds safeExecute to AsyncTask. On Honeycomb and later it starts tasks through executeOnExecutor
 * with the platform THREAD_POOL_EXECUTOR, so they run in parallel instead of on the serial
 * default; on older releases it falls back to execute. Both members are looked up by reflection
 * once, in the static block, and shared by every subclass.
 */
package ru.cylevel.cx.android.common.utils;

import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.utils.CxArrays;
import ru.cylevel.cx.utils.ItemSelector;

public abstract class CxAsyncTask<TParams, TProgress, TResult> extends
		AsyncTask<TParams, TProgress, TResult> {

	private static Method _executeOnExecutor;
	private static Executor EXECUTOR;

	static {

		if (DeveloperUtils.isLessHONEYCOMB()) {
			_executeOnExecutor = null;
		} else {
			final Method[] methods = AsyncTask.class.getMethods();

			_executeOnExecutor = CxArrays.selectFirst(methods,
					new ItemSelector<Method>() {

						@Override
						public boolean allow(Method item_) {

							return "executeOnExecutor".equals(item_.getName());

						}
					});

			try {
				Field field = AsyncTask.class
						.getField("THREAD_POOL_EXECUTOR");
				EXECUTOR = (Executor) field.get(null);
			} catch (Exception e) {
				EXECUTOR = null;
				// A failure here escapes the static initializer, so the class cannot be loaded at
				// all.
				throw new CxException(e,
						"Unable to get THREAD_POOL_EXECUTOR field");
			}
		}

	}

	@SuppressWarnings("unchecked")
	public AsyncTask<TParams, TProgress, TResult> safeExecute(
			TParams... params_) {
		AsyncTask<TParams, TProgress, TResult> result;
		if (_executeOnExecutor == null) {
			result = execute(params_);
		} else {
			try {
				// The params array is passed as one argument, matching executeOnExecutor(Executor,
				// Params...); any reflection error is rethrown as CxException.
				result = (AsyncTask<TParams, TProgress, TResult>) _executeOnExecutor
						.invoke(this, EXECUTOR, params_);
			} catch (Exception e) {
				throw new CxException(e,
						"Unable to execute method: executeOnExecutor");
			}
		}

		return result;
	}

}
