/*
 * Shared frame for the list and web-view dialogs: a title, a content panel filled by the subclass,
 * and optional OK and Cancel buttons. onCreate sets the layout, calls setupContentView, then wires
 * the buttons. OK dismisses the dialog and calls onOkClick. Cancel dismisses the dialog and calls
 * the cancel action with true, while a system cancel such as the back key calls it with false.
 */
package ru.cylevel.cx.android.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;

public abstract class CxDialogSingleChoiceBase extends Dialog
{
	//==============================================================================================
	// Fields
	
	protected final boolean _cancelable;
	protected final String _title;
	protected final Action1<Boolean> _cancelAction;
	protected final String _okText;
	protected final String _cancelText;
	
	protected Button _buttonOk;
	protected Button _buttonCancel;
	protected TextView _textTitle;

	//==============================================================================================
	// Constructor
	
	protected CxDialogSingleChoiceBase(
		final Context context_, 
		final boolean cancelable_, 
		final String title_, 
		final Action1<Boolean> cancelAction_)
	{
		// Uses the default OK and Cancel captions.
		this(context_, cancelable_, title_, "Ок", "Отмена", cancelAction_);
	}

	protected CxDialogSingleChoiceBase(
		final Context context_, 
		final boolean cancelable_, 
		final String title_, 
		final String okText_, 
		final String cancelText_, 
		final Action1<Boolean> cancelAction_)
	{
		// The system cancel listener is installed only when the dialog is cancelable and has a
		// cancel action, and it reports false to tell it apart from the Cancel button.
		super(context_, cancelable_, cancelable_ && cancelAction_ != null ? new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				cancelAction_.perform(false);
			}
		} : null);
		
		_cancelable = cancelable_;
		_title = title_;
		_cancelAction = cancelAction_;
		_okText = okText_;
		_cancelText = cancelText_;
	}
	
	//==============================================================================================
	// Methods
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be requested before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_single_choice);

		_buttonOk = (Button)findViewById(R.id.button_ok);
		_buttonCancel = (Button)findViewById(R.id.button_cancel);
		_textTitle = (TextView)findViewById(R.id.alertTitle);
		_textTitle.setText(_title);

		// Runs after the layout is set, so subclasses can find contentPanel, and before the
		// buttons are wired.
		setupContentView();
		
		// A null OK caption hides the button, leaving only Cancel or no buttons at all.
		if (_okText != null)
		{
			_buttonOk.setText(_okText);
			_buttonOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CxDialogSingleChoiceBase.this.dismiss();
					onOkClick();
				}
			});
		}
		else
			_buttonOk.setVisibility(View.GONE);
		
		// The Cancel button appears only for cancelable dialogs with a caption; otherwise it is
		// hidden even if a cancel action is given.
		if (_cancelable && _cancelText != null)
		{
			_buttonCancel.setText(_cancelText);
			_buttonCancel.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CxDialogSingleChoiceBase.this.dismiss();
					if (_cancelAction != null)
						_cancelAction.perform(true);
				}
			});
		}
		else
		{
			_buttonCancel.setVisibility(View.GONE);
		}
	}

	protected abstract void setupContentView();
	protected abstract void onOkClick();
}
