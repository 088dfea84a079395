/*
 * A base for a tab page: it holds the tab's icon and caption resource IDs and its tag, builds its
 * view once on the first getView, and records whether it is shown. onShow marks the page active
 * and posts a refresh task that re-posts itself on the subclass's Handler for as long as
 * shouldStartRefreshUITimer returns true. onHide clears the active flag and releases temporary
 * data. A counter lets several overlapping loads share one progress bar, and the nested callback
 * base hides that bar and shows a toast when a load fails.
 */
package ru.cylevel.cx.android.common.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import ru.cylevel.cx.android.common.data.DataActionCallback;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.taxi.driver.R;

public abstract class CxViewPage {
	protected final Context _context;
	private final CxActivity _activity;
	private int _drawableID = -1;
	private int _tabCaptionID = -1;
	private View _progressBar;
	private int _progressCounter = 0;
	private Date _updateTime;
	private Runnable _refreshUITask;
	String _tabTag;
	private boolean _isVisible;
	private boolean _isActive;

	public CxViewPage(Context context_, int drawableID_, int tabCaptionID_,
			String tabTag_) {
		// The task re-posts itself before doing any work, so ticks continue every
		// getUpdateUIInterval milliseconds. Once shouldStartRefreshUITimer turns false, the task
		// is simply not posted again and the timer stops.
		_refreshUITask = new Runnable() {

			@Override
			public void run() {
				if (shouldStartRefreshUITimer()) {
					CxLog.d(30, "UI: {0}.refreshUITask(Processing)", getClass()
							.getName());
					scheduleUpdateUI();

					Date curTime = new Date();
					// The 0.9 factor tolerates a tick that arrives slightly early. With the
					// default 15000 ms interval, onRefreshUITimer runs only if more than 13500 ms
					// have passed since _updateTime. Calling setUpdateTime restarts that window,
					// so the next tick inside it is skipped.
					boolean timeToUpdate = (_updateTime == null
							|| (_updateTime.getTime() + (int) (getUpdateUIInterval() * 0.9)) < curTime
									.getTime());
					if (timeToUpdate) {
						_updateTime = curTime;
						onRefreshUITimer();
					}
				} else {
					CxLog.d(30, "UI: {0}.refreshUITask(Canceled)", getClass()
							.getName());
				}
			}
		};
		_context = context_;
		_drawableID = drawableID_;
		_tabCaptionID = tabCaptionID_;
		_tabTag = tabTag_;
		_isVisible = true;
		_isActive = false;
		// When the context is not a CxActivity, _activity stays null and the error callback shows
		// no toast.
		_activity = (context_ instanceof CxActivity) ? (CxActivity) context_
				: null;
	}

	public boolean isVisible() {
		return _isVisible;
	}

	protected void setIsVisible(boolean value_) {
		_isVisible = value_;
	}

	public boolean isActive() {
		return _isActive;
	}

	protected boolean hasCurrentView() {
		return _view != null;
	}

	protected View getCurrentView() {
		return _view;
	}

	protected View _view;

	/**
	 * The view is built and cached on the first call, and onViewCreated runs right after. Later
	 * calls ignore parent_ and return the same instance. A subclass overriding onViewCreated
	 * should call super, or the progress bar is never found.
	 */
	protected View getView(ViewGroup parent_) {
		CxLog.d(40, "UI: {0}.getView", getClass().getName());
		if (_view == null) {
			_view = createView(parent_);
			onViewCreated(_view);
		}

		return _view;
	}

	protected void onViewCreated(View view_) {
		CxLog.d(30, "UI: {0}.onViewCreated", getClass().getName());
		// If the layout has no view with this ID, _progressBar stays null and every progress bar
		// method does nothing.
		_progressBar = view_.findViewById(R.id.progress_page);
	}

	public abstract View createView(ViewGroup parent_);

	protected View inflate(ViewGroup parent_, int resourceID_) {
		return inflate(parent_, resourceID_, false);
	}

	protected View inflate(ViewGroup parent_, int resourceID_,
			boolean attachToRoot_) {

		// The inflater comes from the parent's context, not from _context.
		LayoutInflater mInflater = (LayoutInflater) parent_.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return mInflater.inflate(resourceID_, parent_, attachToRoot_);
	}

	public int getDrawableID() {
		return _drawableID;
	}

	public CharSequence getTabLabel() {
		return _context.getResources().getText(_tabCaptionID);
	}

	public String getTabTag() {
		return _tabTag;
	}

	public void onShow() {
		CxLog.d(30, "UI: {0}.onShow", getClass().getName());
		_isActive = true;
		scheduleUpdateUI();
	}

	public void onHide() {
		CxLog.d(30, "UI: {0}.onHide", getClass().getName());
		_isActive = false;
		closeTemporaryData();
	}

	public void refresh() {
		CxLog.d(30, "UI: {0}.refresh", getClass().getName());
	}

	/**
	 * Called when the page is hidden to close temporary data
	 */
	protected void closeTemporaryData() {
		CxLog.d(30, "UI: {0}.onCloseTemporaryData", getClass().getName());
	}

	protected DataProxyRepositoryUI getRepository() {
		return ServiceHelper.getDataRepositoryUI();
	}

	public synchronized void showProgressBar() {
		CxLog.d(40, "UI: {0}.showProgressBar", getClass().getName());
		if (hasProgressBar()) {
			_progressBar.setVisibility(View.VISIBLE);
			// The counter counts nested shows, and a negative value restarts at 1. The bar hides
			// only when each show has a matching hide: two shows followed by one hide leave the
			// counter at 1 and the bar still visible.
			_progressCounter = (_progressCounter >= 0) ? (_progressCounter + 1)
					: 1;
			CxLog.d(30, "UI: {0} Progress bar is shown", this.getClass().getName());
		}
	}

	public synchronized void hideProgressBar() {
		CxLog.d(40, "UI: {0}.hideProgressBar", getClass().getName());
		if (hasProgressBar()) {
			// Extra hides clamp the counter at 0 rather than letting it go negative.
			if (_progressCounter > 0) {
				--_progressCounter;
			} else {
				_progressCounter = 0;
			}

			if (_progressCounter == 0) {
				_progressBar.setVisibility(View.GONE);
				CxLog.d(30, "UI: {0} Progress bar is hidden", this.getClass()
						.getName());
			}
		}
	}

	public synchronized boolean isProgressBarVisible() {
		return hasProgressBar()
				&& _progressBar.getVisibility() == View.VISIBLE;
	}

	public boolean hasProgressBar() {
		return _progressBar != null;
	}

	public void scheduleUpdateUI() {
		// A tick is posted only when both conditions hold. With the defaults here (false and a
		// null Handler), no timer is ever posted.
		if (shouldStartRefreshUITimer() && getHandler() != null) {
			CxLog.d(30, "UI: {0}.scheduleUpdateUI(Scheduled)", getClass().getName());
			getHandler().postDelayed(_refreshUITask, getUpdateUIInterval());
		} else {
			CxLog.d(30, "UI: {0}.scheduleUpdateUI(Not Scheduled)", getClass()
					.getName());
		}
	}

	protected int getUpdateUIInterval() {
		return 15 * 1000;
	}

	protected Handler getHandler() {
		return null;
	}

	protected void onRefreshUITimer() {
	}

	protected boolean shouldStartRefreshUITimer() {
		return false;
	}

	protected void setUpdateTime() {
		_updateTime = new Date();
	}

	/**
	 * Declared as an inner class so it can reach this page's progress bar and activity. Subclasses
	 * supply onSuccess.
	 */
	public abstract class DataActionCallbackEx<TData> implements
			DataActionCallback<TData> {
		protected DataActionCallbackEx() {
		}

		@Override
		public void onError(boolean isConnectionError_, String message_) {
			hideProgressBar();
			if (_activity != null) {
				// The toast shows message_ when it is given. Otherwise it picks a connection-error
				// or an internal-error text according to isConnectionError_.
				_activity
						.showToast("Не удалось загрузить данные:\n"
								+ ((message_ == null) ? (isConnectionError_ ? "Ошибка связи"
										: "Внутренняя ошибка") : message_));
			}
		}

	}

}
