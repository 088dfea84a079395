/*
 * Contract for the content an application screen hosts: an optional top view, its tab pages, show,
 * refresh and suspend hooks, menu and toast display, and an exit check.
 */
package ru.cylevel.cx.android.common.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ApplicationUIContent
{
	boolean hasTopView();
	
	View createTopView(ViewGroup tabHostLayout_);
	
	CxViewPage [] getPages(Context context_);
	
	void onShow(CxStaticTabsAdapter adapter_);

	void refreshUI(boolean online_, boolean dataReceived_);

	void suspend();
	
	void showMenu();
	
	void showToast(String message_);
	
	boolean canExit(CxActivity activity_);
}
