/*
 * Activity that edits one ConnectionInfo and reports the outcome to its caller as a result code,
 * plus the serialized profile in the "Item" extra for accepted edits. onCreate chooses between
 * adding a blank profile and editing one decoded from the intent or from saved state, then fills
 * the fields and wires the buttons. Every accepting path goes through validateAndClose, which
 * checks the login and first server and may ask about the address format. It then copies the form
 * back into _item and returns its bytes. Fields whose mode is not editable keep their stored
 * values.
 */
package ru.cylevel.cx.android.taxi.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.taxi.driver.R;

public class ConnectionInfoForm extends Activity {

	/**
	 * Result codes for the launching activity. Only insert, edit and copy carry item data.
	 */
	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_EDIT = 1;
	public static final int RESULT_INSERT = 2;
	public static final int RESULT_REMOVE = 3;
	public static final int RESULT_COPY = 4;

	private ConnectionInfo _item;
	/**
	 * True when the form creates a new profile. It chooses between RESULT_INSERT and RESULT_EDIT,
	 * and decides whether the item is saved across recreation.
	 */
	private boolean isAdd = false;

	/**
	 * Outer reference used inside the anonymous listeners, where this refers to the listener.
	 */
	private final ConnectionInfoForm _me = this;

	private static final String MESSAGE_SEND_LOGS = "ВНИМАНИЕ! Объем передаваемой информации может достигнуть " +
			"нескольких мегабайт,рекомендуется использовать высокоскоростное безлимитное" +
			" подключение или Wi-Fi.\nПосле отправки файлы будут удалены, продолжить?";

	@Override
	public void onCreate(final Bundle savedInstanceState_) {
		super.onCreate(savedInstanceState_);
		byte[] data;

		setContentView(R.layout.activity_connection_info_form);

		// After recreation the saved flag decides. An add form gets null data here, so a new blank
		// profile with a new random ID is built again.
		if (savedInstanceState_ != null && savedInstanceState_.containsKey("IsAdd")) {
			isAdd = savedInstanceState_.getBoolean("IsAdd");
			data = isAdd ? null : savedInstanceState_.getByteArray("Item");
		} else {
			data = getIntent().getByteArrayExtra("Item");
		}
		// Missing data, or an array of at most one byte, is treated as adding. A blank profile is
		// built and the remove, copy and send-logs buttons are hidden.
		if (data == null || data.length <= 1) {
			isAdd = true;
			_item = new ConnectionInfo();
			getButtonRemove().setVisibility(View.GONE);
			getButtonCopy().setVisibility(View.GONE);
			getButtonSendLogs().setVisibility(View.GONE);
		} else {
			// Edit path: decode the stored profile, show its values and apply each field's edit
			// mode. Both server fields follow AddressMode.
			_item = ConnectionInfo.create(data);
			setEditText(getEditName(), _item.Name);
			setEditText(getEditLogin(), _item.Login);
			setEditText(getEditPassword(), _item.Password);
			setEditText(getEditServer1(), _item.Server1);
			setEditText(getEditServer2(), _item.Server2);
			setEditText(getEditSettingsPassword(), _item.SettingsPassword);
			applyEditMode(getEditLogin(), _item.LoginMode);
			applyEditMode(getEditPassword(), _item.PasswordMode);
			applyEditMode(getEditServer1(), _item.AddressMode);
			applyEditMode(getEditServer2(), _item.AddressMode);
			getButtonRemove().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v_) {
					// Removal returns only the result code, with no item data.
					CxDialogs.confirm(getContext(), "Удалить подключение?", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface_, final int i) {
							setResult(RESULT_REMOVE);
							finish();
						}
					});
				}
			});
			getButtonCopy().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v_) {
					// Copying runs the same validation as OK and returns the current form values
					// under RESULT_COPY.
					CxDialogs.confirm(getContext(), "Скопировать подключение?", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface_, final int i) {
							validateAndClose(RESULT_COPY);
						}
					});
				}
			});
			getButtonSendLogs().setVisibility(View.VISIBLE);
			getButtonSendLogs().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view_) {
					CxDialogs.confirm(_me, MESSAGE_SEND_LOGS, true, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog_, final int which_) {
							// Uses the stored server and login, not the text currently typed in
							// the form.
							LogSender.send(_me, CxLog.getFilesPath(), _item.Server1, _item.Login, true);
						}
					}, null);
				}
			});
		}
		getButtonOk().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v_) {
				validateAndClose();
			}
		});
		getButtonCancel().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v_) {
				setResult(RESULT_CANCEL);
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState_) {
		// For an edited item, the bytes come from _item, which holds the loaded or last applied
		// values rather than unsaved field text.
		outState_.putBoolean("IsAdd", isAdd);
		if (!isAdd && _item != null) {
			outState_.putByteArray("Item", _item.toByteArray());
		}
		super.onSaveInstanceState(outState_);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu_) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_connection_info_form, menu_);
		return true;
	}

	@Override
	public void onBackPressed() {
		validateAndClose();
	}

	/**
	 * An empty login or first server stops here with an error shown on that field. A filled first
	 * server that lacks a colon or does not end in /driver or /driver/ only triggers a prompt. Its
	 * callback closes with the given result anyway; the other choice leaves the form open.
	 */
	private void validateAndClose(final int resultCode_) {
		if (validate()) {
			if (!isValidServerAddressFormat(getEditServer1())) {
				CxDialogs.confirm(this,
						"Обычно адрес сервера имеет формат <ip/host>:<port>/driver, например: 192.168.1.1:8080/driver.\nИзменить значение?",
						true, "Применить", "Изменить",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog_, final int which_) {
								close(resultCode_);
							}
						}, null);
			} else {
				close(resultCode_);
			}
		}
	}

	/**
	 * Reuses the launching intent as the result carrier, replacing its Item extra with the edited
	 * profile.
	 */
	private void close(final int resultCode_) {
		Intent intent = getIntent();
		intent.putExtra("Item", getEditingItemData());
		setResult(resultCode_, intent);
		finish();
	}

	private void validateAndClose() {
		validateAndClose(isAdd ? RESULT_INSERT : RESULT_EDIT);
	}

	/**
	 * Updates _item from the form before serializing, so the returned bytes reflect what was
	 * typed.
	 */
	private byte[] getEditingItemData() {
		putDataToItem();
		return _item.toByteArray();
	}

	/**
	 * Name and settings password always come from the form. Login, both servers and password are
	 * taken only when their mode is ENABLE, so disabled or hidden fields keep the values loaded
	 * with the item.
	 */
	private void putDataToItem() {
		_item.Name = getEditText(getEditName());
		if (_item.isEditable(_item.LoginMode)) {
			_item.Login = getEditText(getEditLogin());
		}
		if (_item.isEditable(_item.AddressMode)) {
			_item.Server1 = getEditText(getEditServer1());
			_item.Server2 = getEditText(getEditServer2());
		}
		if (_item.isEditable(_item.PasswordMode)) {
			_item.Password = getEditText(getEditPassword());
		}
		_item.SettingsPassword = getEditText(getEditSettingsPassword());
	}

	/**
	 * Short-circuits: if the login is empty, the server field is not checked and only the login
	 * shows an error.
	 */
	private boolean validate() {
		return validateIsNotEmptyStr(this, getEditLogin())
				&& validateIsNotEmptyStr(this, getEditServer1());
	}

	private boolean isValidServerAddressFormat(EditText editServer) {
		String serverAddress = getEditText(editServer);
		boolean isDriverContext = serverAddress.endsWith("/driver") || serverAddress.endsWith("/driver/");
		boolean isIncludeDelimiter = serverAddress.contains(":");
		return isDriverContext && isIncludeDelimiter;
	}

	private View getButtonCopy(){
		return findViewById(R.id.button_copy);
	}

	private View getButtonRemove(){
		return findViewById(R.id.button_remove);
	}

	private View getButtonSendLogs(){
		return findViewById(R.id.button_send_logs);
	}

	private View getButtonOk(){
		return findViewById(R.id.button_ok);
	}

	private View getButtonCancel(){
		return findViewById(R.id.button_cancel);
	}

	private EditText getEditName(){
		return (EditText) findViewById(R.id.value_name);
	}

	private EditText getEditLogin(){
		return (EditText) findViewById(R.id.value_login);
	}

	private EditText getEditPassword(){
		return (EditText) findViewById(R.id.value_password);
	}

	private EditText getEditServer1(){
		return (EditText) findViewById(R.id.value_server1);
	}

	private EditText getEditServer2(){
		return (EditText) findViewById(R.id.value_server2);
	}

	private EditText getEditSettingsPassword(){
		return (EditText) findViewById(R.id.value_settings_password);
	}

	/**
	 * Blank input, including whitespace only, fails. The field then gets focus, the keyboard may
	 * be shown, and the empty-value error is set on it.
	 */
	public static boolean validateIsNotEmptyStr(final Activity owner_, final EditText edit_) {
		boolean res = true;
		if (isNullOrEmpty(edit_.getText().toString())) {
			res = false;
			edit_.requestFocus();
			focusEditAndShowKeyboard(owner_, edit_);
			edit_.setError(owner_.getText(R.string.error_is_empty));
		}
		return res;
	}

	private static void focusEditAndShowKeyboard(final Activity owner_, final EditText edit_) {
		// The soft keyboard is only needed when no hardware keyboard is exposed
		if (edit_.getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
			InputMethodManager imm = (InputMethodManager) owner_.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(edit_, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private static String getEditText(final EditText edit_) {
		return edit_.getText().toString();
	}

	private void setEditText(final EditText edit_, final String value_) {
		edit_.setText(value_);
	}

	/**
	 * EDIT_MODE_DISABLE leaves the field read-only, EDIT_MODE_HIDDEN hides it.
	 */
	private void applyEditMode(final EditText edit_, final int mode_) {
		edit_.setEnabled(_item.isEditable(mode_));
		edit_.setVisibility(mode_ == ConnectionInfo.EDIT_MODE_HIDDEN ? View.GONE : View.VISIBLE);
	}

	private static boolean isNullOrEmpty(final String value_) {
		return value_ == null || value_.trim().length() == 0;
	}

	/**
	 * Gives the anonymous listeners the activity as a Context, since inside them this refers to
	 * the listener.
	 */
	private Context getContext() {
		return this;
	}
}
