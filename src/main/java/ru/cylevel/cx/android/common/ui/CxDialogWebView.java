/*
 * Dialog that shows an HTML string in a WebView inside the shared dialog frame. The static
 * showWithContent builds and shows it in one step. OK dismisses it and runs an action with no
 * arguments, while cancel handling comes from the base class.
 */
package ru.cylevel.cx.android.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;

import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action0;
import ru.cylevel.cx.utils.Action1;

public class CxDialogWebView extends CxDialogSingleChoiceBase
{
	//==============================================================================================
	// Fields
	
	private WebView _webView;
	private final Action0 _okAction;
	private final String _content;
	
	//==============================================================================================
	// Constructor
	
	public static CxDialogWebView showWithContent(
			final Context context_, 
			final boolean cancelable_, 
			final String title_,
			final String content_, 
			final Action0 okAction_,
			final Action1<Boolean> cancelAction_)
	{
		// Uses the default captions; pass null captions through the longer overload to hide either
		// button.
		return showWithContent(context_, cancelable_, title_, content_, "Ок", "Отмена", okAction_, cancelAction_);		
	}

	public static CxDialogWebView showWithContent(
			final Context context_, 
			final boolean cancelable_, 
			final String title_, 
			final String content_, 
			final String okText_, 
			final String cancelText_, 
			final Action0 okAction_,
			final Action1<Boolean> cancelAction_)
	{
		final CxDialogWebView dialog = new CxDialogWebView(context_, cancelable_, title_, content_, okText_, cancelText_, okAction_, cancelAction_);
		// The dialog is already shown when returned, so callers only need the reference to dismiss
		// it later.
		dialog.show();
		return dialog;
	}

	protected CxDialogWebView(
		final Context context_, 
		final boolean cancelable_, 
		final String title_, 
		final String content_, 
		final String okText_, 
		final String cancelText_, 
		final Action0 okAction_,
		final Action1<Boolean> cancelAction_)
	{
		super(context_, cancelable_, title_, okText_, cancelText_, cancelAction_);
		_okAction = okAction_;
		
		_content = content_;
	}
	
	//==============================================================================================
	// Implementation of CxDialogSingleChoiceBase
	
	@Override
	protected void setupContentView()
	{
        LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.dialog_web_view, (LinearLayout)findViewById(R.id.contentPanel));
        _webView = (WebView)findViewById(R.id.webView);
        // The content is loaded as HTML in UTF-8 with an empty base URL and history URL, so it is
        // treated as a standalone page.
        if (_webView != null)
    		_webView.loadDataWithBaseURL("", _content, "text/html", "UTF-8", "");
	}
	
	@Override
	protected void onOkClick()
	{
		// Dismisses before the action runs, so the action can open another dialog without this one
		// staying on screen.
		dismiss();
		if (_okAction != null)
			_okAction.perform();
	}
}
