/*
 * Shows the driver's chat as a scrolling message list with a send bar, and reloads the list
 * whenever the loaded message set reloads. onShow either starts a local load or resubscribes to a
 * set kept from before. The load callback stores the set, subscribes to it and fills the adapter,
 * and afterReload refills the adapter on each later reload. Sending starts a service call with the
 * typed text; the templates button fetches Base64-encoded named items and lets the driver pick one
 * into the edit box. closeTemporaryData unsubscribes and releases the set, so the next onShow
 * loads it again.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.IOException;
import java.util.List;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.GetDataRequestParamsTyped;
import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.utils.Base64;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.taxi.driver.data.ChatMessagesSet;
import ru.cylevel.cx.android.taxi.driver.ui.chat.CxMessageListAdapter;
import ru.cylevel.cx.android.taxi.driver.utils.DataHelper;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyReloadListener;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;

public class PageChat extends CxViewPage implements DataProxyReloadListener {
	private ImageButton _btnSend, _btnTemplates;
	private View _groupSendMessage;
	private EditText _editText;
	private ListView _listView;
	private CxMessageListAdapter _adapter;

	private ChatMessagesSet _messages;

	private UIContent _owner;
	private boolean _slideToTheRightToastIsShown;
	private Dialog _templatesDialog;

	/**
	 * onShow posts this with a 200 ms delay. isActive is checked again because the page may have
	 * been hidden by then, and setting the flag keeps the hint to once per page instance.
	 */
	private Runnable _slideToTheRightNotificationTask = new Runnable() {
		@Override
		public void run() {
			if (isActive()) {
				_slideToTheRightToastIsShown = true;
				_owner.showToast("Чтобы перейти к другим вкладкам нажмите кнопку \"Меню\", "
						+ "или проведите по экрану вправо.\nСкрытие вкладок можно отключить в главном меню");
			}
		}
	};
	
	private View.OnClickListener _buttonSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View view_) {
			// Null text and whitespace-only text are both ignored, so an empty send does nothing
			// and leaves the keyboard open.
			String text = _editText.getText() != null
					? _editText.getText().toString() : null;

				if (text != null && text.trim().length() > 0) {
					_owner.startCall("Taxi.AddChatMessage", new ParamValue("TEXT", 
							text));
					
					// The box is cleared as soon as the call is started, without waiting for any
					// result, and then the soft keyboard is hidden.
					_editText.setText(null);
					
					InputMethodManager imm = (InputMethodManager)view_.getContext().getSystemService(
					    Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);			
				}
		}
	};
	
	private View.OnClickListener _buttonShowTemplatesClick = new View.OnClickListener() {
		@Override
		public void onClick(View view_) {
			// The templates arrive as a Base64 string; a null or empty string means there is
			// nothing to show, and the click does nothing.
			String itemsData = (String) _owner.serviceCallSingle("Taxi.GetDriverChatTemplates");
			if (itemsData != null && itemsData.length() > 0) {
				try {
					byte[] templatesData = Base64.decodeLines(itemsData);
					final List<NamedItem> items = BinaryRWHelper.readCollection(templatesData, DataHelper.NAMED_ITEM_READER);
					if (items != null && !items.isEmpty()) {
						// The dialog is kept so that closeTemplatesDialog can dismiss it when the
						// page hides. The choice callback clears the field first, ignores an
						// out-of-range index, and otherwise replaces the whole edit text with the
						// template's Name.
						_templatesDialog = CxDialogs.singleChoiceClosable(_owner.getActivity(), 
								"Выберите шаблон сообщения", items, 0, CxDialogs.CONVERTER_NAMED_ITEM, new Action1<Integer>() {
							@Override
							public void perform(Integer index_) {
								_templatesDialog = null;
								if (index_ >= 0 && index_ < items.size())  {
									final NamedItem template = items.get(index_);
									_editText.setText(template.Name);
								}
							}
						}, null);
					}
				} catch (IOException e) {
					_owner.showToast("Ошибка при загрузке шаблонов сообщений");
					CxLog.w(e, "Unable to read message templates");
				}
			}
		}
	};
	
	private CxViewPage.DataActionCallbackEx<ChatMessagesSet> _messagesLoadCallback = new CxViewPage.DataActionCallbackEx<ChatMessagesSet>() {
		@Override
		public void onSuccess(ChatMessagesSet result_) {
			// If the page was hidden before the load finished, the result is released here instead
			// of kept, because closeTemporaryData only releases the set held in _messages.
			if (isActive()) {
				_messages = result_;
				subscribeOnReload();
				tryReload();
				hideProgressBar();
			} else if (result_ != null) {
				result_.release();
			}
		}
	};

	public PageChat(UIContent owner_, Context context_) {
		super(context_, R.drawable.art_217_quote, R.string.title_page_chat, "Chat");
		_owner = owner_;
	}
	
	@Override
	public View createView(ViewGroup parent_) {
		return inflate(parent_, R.layout.page_chat);
	}

	@Override
	protected void onViewCreated(View view_) {
		super.onViewCreated(view_);
		
		_listView = (ListView) view_.findViewById(R.id.chat_messages_list);
		_groupSendMessage = view_.findViewById(R.id.group_send_message);
		_editText = (EditText) view_.findViewById(R.id.chat_message_text);
		_btnSend = (ImageButton) view_.findViewById(R.id.chat_btn_send);
		_btnTemplates = (ImageButton) view_.findViewById(R.id.chat_btn_templates);

		_adapter = CxMessageListAdapter.create(view_.getContext());
		_listView.setAdapter(_adapter);

		_btnSend.setOnClickListener(_buttonSendClick);
		_btnTemplates.setOnClickListener(_buttonShowTemplatesClick);
		
		setSendMessageGroupVisible();
	}
	
	@Override
	public void onShow() {
		super.onShow();

		boolean canSendMessages = _owner.canSendMessages();

		// Tabs are hidden only when the driver can send messages and AUTO_HIDE_TABS_FOR_CHAT is
		// true; in every other case they are shown.
		boolean autoHideTabs = canSendMessages && _owner.getParamBool("AUTO_HIDE_TABS_FOR_CHAT");
		_owner.setTabsVisible(!autoHideTabs);
		if (autoHideTabs && !_slideToTheRightToastIsShown)
			_owner.getActivity().getHandler().postDelayed(_slideToTheRightNotificationTask, 200);

		if (_messages == null) {
			// load returns how many messages already exist locally; the progress bar is shown only
			// when that is below one, and the load callback hides it. The tryReload that follows
			// does nothing until the callback has set _messages.
			int existingCount = getRepository().load(
					GetDataRequestParamsTyped.newLocal("Taxi.ChatMessage", "Taxi.Terminal.Chat", _messagesLoadCallback,
							false, new ParamValue[] { new ParamValue("inIDDriver", _owner.getIDDriver()) }));
			if (existingCount < 1)
				showProgressBar();

			tryReload();
		} else {
			subscribeOnReload();
			tryReload();
		}

		// Whether the templates button shows is decided again on each show by a service call.
		_btnTemplates.setVisibility(_owner.serviceCallBool("Taxi.HasDriverChatTemplates") 
				? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void closeTemporaryData() {
		super.closeTemporaryData();
		unsubscribeOnReload();
		releaseData();
	}

	@Override
	public void onHide() {
		super.onHide();
		// Restores the tabs that onShow may have hidden, and dismisses any open template dialog.
		_owner.setTabsVisible(true);
		closeTemplatesDialog();
		hideProgressBar();
	}

	private void setSendMessageGroupVisible() {
		_groupSendMessage.setVisibility(_owner.canSendMessages() ? View.VISIBLE : View.GONE);
	}
	
	protected void closeTemplatesDialog() {
		if (_templatesDialog != null) {
			_templatesDialog.dismiss();
			_templatesDialog = null;
		}
	}
	
	private void subscribeOnReload() {
		_messages.addOnReload(this);
	}

	private void unsubscribeOnReload() {
		if (_messages != null)
			_messages.removeOnReload(this);
	}

	private void releaseData() {
		if (_messages != null) {
			try {
				_messages.release();
			} finally {
				_messages = null;
			}
		}
	}

	@Override
	public void afterReload(DataProxy proxy_) {
		tryReload();
	}

	@Override
	public void beforeReload(DataProxy proxy_) {
		// do nothing
	}
	
	/**
	 * Returns false and changes nothing until both the adapter (from onViewCreated) and the
	 * messages exist, so onShow, the load callback and afterReload can call it in any order.
	 * Selecting position getCount() moves the list to its end, where the newest messages show.
	 */
	private boolean tryReload() {
		boolean reloaded = false;

		if (_messages != null && _adapter != null) {
			_adapter.setData(_messages.getInnerList());
			_listView.setSelection(_adapter.getCount());
			reloaded = true;
		}
		return reloaded;
	}
}
