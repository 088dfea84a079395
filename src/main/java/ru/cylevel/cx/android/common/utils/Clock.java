/*
 * Keeps a settable clock. setup stores a given date and starts a one-second Timer whose task
 * advances a Calendar, so getNow reports the given time plus the elapsed ticks, or the system time
 * if setup has not run yet. The constructor registers the object as the InternalClock instance.
 */
package ru.cylevel.cx.android.common.utils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ru.cylevel.cx.crossplatform.utils.InternalClock;

public class Clock extends InternalClock implements Closeable {

	private static final int TIMER_INTERVAL_MSEC = 1000;

	public Clock() {
		setInstance(this);
	}

	private Date _now;
	private Calendar _calendar;

	private Timer _timer;
	private TimerTask _task = new TimerTask() {
		@Override
		public void run() {
			updateTime();
		}
	};

	/**
	 * Example: after setup with 12:00:00.000, three ticks later getNow returns 12:00:03.000.
	 * Calling setup again only resets the time, because the timer is created once.
	 */
	public synchronized void setup(Date value_) {

		CxLog.d(CxLog.DL_MEDIUM, "InternalClock setup Time:" + value_);

		if (_timer == null) {
			_timer = new Timer();
			_timer.scheduleAtFixedRate(_task, TIMER_INTERVAL_MSEC,
					TIMER_INTERVAL_MSEC);
		}

		this._now = value_;

		if (_calendar == null) {
			_calendar = Calendar.getInstance();
		}
		_calendar.setTime(value_);

	}

	public synchronized void updateTime() {
		_calendar.add(Calendar.MILLISECOND, TIMER_INTERVAL_MSEC);
		this._now = _calendar.getTime();
	}

	@Override
	public Date getNow() {
		return _now == null ? new Date() : _now;
	}

	@Override
	public void close() throws IOException {
		if (_timer != null) {
			_timer.cancel();
		}
	}
}
