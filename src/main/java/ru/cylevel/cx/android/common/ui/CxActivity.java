/*
 * Base activity with a shared progress overlay and toast helpers. setContentView looks up the
 * overlay views in every layout set by resource id. Show and hide calls are counted, so nested
 * operations keep the overlay up until the last one finishes. The ring stream is chosen for the
 * volume keys when the activity is created.
 */
package ru.cylevel.cx.android.common.ui;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;

import ru.cylevel.cx.taxi.driver.R;

public class CxActivity extends Activity
{
	//==============================================================================================
	// Fields
	
	private int _progressCounter = 0;
	
	protected CxActivity getActivity()
	{
		return this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys adjust the ring volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_RING);
	}
	
	//==============================================================================================
	// Progress bar
	
	private View _progressBar;
	private TextView _progressInfoText;

	@Override
	public void setContentView(final int layoutResID_)
	{
		super.setContentView(layoutResID_);

		// If the layout has no progress_page view, the lookup yields null and every progress
		// method becomes a no-op.
		_progressBar = findViewById(R.id.progress_page);
		_progressInfoText = (TextView)findViewById(R.id.progress_text_info); 
	}
	
	public void close(final boolean isOk_)
	{
		setResult(isOk_ ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}

	public void showToast(final String text_)
	{
		// Posted to the UI thread so it can be called from background threads.
		runOnUiThread(new Runnable() { @Override public void run()
		{
			Toast t = Toast.makeText(getActivity(), text_, Toast.LENGTH_LONG);
			t.show();
		}});
	}
	
	public void showToast(final String formatString_, final Object ... args_)
	{
		showToast(MessageFormat.format(formatString_, args_));
	}
	
	public synchronized void showProgressBar()
	{
		showProgressBar(null);
	}
	
	public synchronized void showProgressBar(final String text_)
	{
		if (hasProgressBar())
		{
			_progressBar.setVisibility(View.VISIBLE);
			// Example: two shows give a count of 2; one hide leaves 1 and the overlay stays
			// visible; a second hide reaches 0 and the overlay is hidden.
			_progressCounter = _progressCounter < 0 ? 1 : _progressCounter + 1;

			if (_progressInfoText != null)
				_progressInfoText.setText(text_);
		}
	}

	public synchronized void hideProgressBar()
	{
		if (hasProgressBar())
		{
			// Extra hides clamp the count at zero instead of letting it go negative.
			if (_progressCounter > 0)
				_progressCounter -= 1;
			else
				_progressCounter = 0;
			
			if (_progressCounter == 0)
				_progressBar.setVisibility(View.GONE);
		}
	}
	
	public void setProgressInfo(final String text_)
	{
		if (_progressInfoText != null)
			_progressInfoText.setText(text_);
	}
	
	/**
	 * Drops every outstanding show at once, for example when the pending operations are abandoned.
	 */
	public synchronized void resetProgressBar()
	{
		_progressCounter = 0;
		if (hasProgressBar())
			_progressBar.setVisibility(View.GONE);
	}
	
	public synchronized boolean isProgressBarVisible()
	{
		return hasProgressBar() && _progressBar.getVisibility() == View.VISIBLE;
	}
	
	public boolean hasProgressBar()
	{
		return _progressBar != null;
	}
	
	public void refreshUI(boolean isOnline_, boolean modulesReady_)
	{		
	}
}
