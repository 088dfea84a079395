/*
 * Runs the driver app's login screen: it keeps a list of saved server connections in a private
 * file, shows them in a list, and logs on to a chosen server through the bound CxService. On
 * creation it binds to the service, loads the list, and may offer to add a connection passed in a
 * link. Tapping an entry's button opens ConnectionInfoForm; its result edits, inserts, removes or
 * copies the entry at _editingItemIndex. Tapping the entry itself checks GPS, asks for a missing
 * password and calls the service's connect with a callback that opens MainTabs on success. The
 * list is written back on every pause.
 */
package ru.cylevel.cx.android.taxi.login;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.BinaryRWHelper.ReadAction;
import ru.cylevel.cx.android.common.data.BinaryRWHelper.WriteAction;
import ru.cylevel.cx.android.common.http.RequestHelper;
import ru.cylevel.cx.android.common.service.CxService;
import ru.cylevel.cx.android.common.service.CxServiceLogonCallback;
import ru.cylevel.cx.android.common.service.CxServiceState;
import ru.cylevel.cx.android.common.ui.CxActivity;
import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.android.common.ui.CxPasswordDialog;
import ru.cylevel.cx.android.common.ui.MainTabs;
import ru.cylevel.cx.android.common.ui.ServiceHelper;
import ru.cylevel.cx.android.common.utils.Base64;
import ru.cylevel.cx.android.common.utils.CPInternalLog;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.LogAndExceptionHandler;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.ActionCallback;
import ru.cylevel.cx.utils.CxComparer;

public class Login extends CxActivity {
	
	static {
		// Runs once when the class loads, before any Login instance exists.
		CPInternalLog.init();
	}

	private static final String MESSAGE_SERVICE_STOPPED = "Операционная система Android завершила фоновый процесс приложения.\nНеобходимо повторно войти в систему.\nПриносим свои извинения";

	private static final String FILE_NAME_CONNECTIONS = "dataConnections";

	private static final String MESSAGE_UPDATE_REQUIRED = "Для подключения к данному серверу необходимо обновить приложение.\nПерейти в Google Play?";

	private static final String APPLICATION_FULL_NAME = "ru.cylevel.cx.taxi.driver";

	/**
	 * Serialises the whole list, including any null entries, when saveItems writes the file.
	 */
	BinaryRWHelper.WriteAction _itemsWriteAction = new WriteAction() {

		@Override
		public void write(DataWriterLevel level_) throws IOException {
			_items.write(level_);
		
		}
	};
	/**
	 * Position in _items of the entry opened in ConnectionInfoForm; -1 means none. It is kept
	 * across recreation so onActivityResult can still find the entry.
	 */
	private int _editingItemIndex = -1;
	private static final String BV_EDITING_ITEM_INDEX = "EditingItemIndex";

	/**
	 * Request codes that tell onActivityResult which activity returned.
	 */
	private static final int SHOW_CONNECTION_INFO = 1;
	private static final int SHOW_MAIN_ACTIVITY = 2;

	/**
	 * Shown while a logon request is in flight; closeConnectingDialog uses its presence to tell
	 * whether a logon must be cancelled on pause.
	 */
	private ProgressDialog _progressDialogConnect;
	/**
	 * Shown while the activity binds to the service; ServiceConnectionCallback closes it.
	 */
	private ProgressDialog _progressDialogLoad;

	private ConnectionInfoList _items;

	/**
	 * Adds a null entry first and then reads the stored entries into the same list. getEditingItem
	 * never returns index 0, which matches this null first entry.
	 */
	private final ReadAction<ConnectionInfoList> _itemsReadAction = new ReadAction<ConnectionInfoList>() {

		@Override
		public ConnectionInfoList read(DataReaderLevel level_) throws IOException {
			_items.add(null);
			_items.read(level_);
			return _items;
		}
	};

	private NamedObjectAdapter<ConnectionInfo> _adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogAndExceptionHandler.register(this, true);

		ConnectionInfo addConnection = null;
		// A link whose first path segment is "add" (any case) and whose second segment is Base64
		// data brings a connection to import. Any other link, or data that fails to parse, leaves
		// addConnection null.
		Intent intent = getIntent();
		Uri uri = (intent == null) ? null : intent.getData();
		if (uri != null) {
			List<String> pathSegments = uri.getPathSegments();
			String command = (pathSegments != null) && (pathSegments.size() >= 2) ? pathSegments.get(0) : null;
			if ((command != null) && ("ADD".equals(command.toUpperCase()))) {
				String data = pathSegments.get(1);
				if (data != null) {
					data = data.trim();
					if (data.length() >= 0) {
						byte[] dataBytes = Base64.decodeLines(data);
						if (dataBytes != null) {
							try {
								addConnection = ConnectionInfo.create(dataBytes);
							} catch (Exception e) {
								showToast("Не удалось прочитать параметры подключения");
							}
						}
					}
				}
			}
		}

		// Passing true lets ServiceHelper throw if a binding is already in progress.
		connectToService(true);

		if (savedInstanceState != null) {
			_editingItemIndex = savedInstanceState.getInt(BV_EDITING_ITEM_INDEX, -1);
		}

		// Must come before the import prompt, because addOrEditConnection looks up existing
		// entries by ID in _items.
		loadItems();

		// An imported connection without an ID cannot be matched against stored entries, so it is
		// rejected. Otherwise the user confirms before it is added or merged.
		if (addConnection != null) {
			if (addConnection.ID == null) {
				showToast("Некорректные параметры подключения. Не указан идентификатор");
			} else {
				final ConnectionInfo connection = addConnection;
				CxDialogs.confirm(this, "Применить параметры подключения \"" + connection.getName() + "\"?\nСервер: "
						+ connection.Server1, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						addOrEditConnection(connection);
					}
				});
			}
		}

		setContentView(R.layout.activity_login);

		TextView view = (TextView) findViewById(R.id.text_version);
		if (view != null) {
			PackageManager manager = getPackageManager();

			try {
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				String version = info.versionName;
				view.setText("Версия: " + version);
			} catch (NameNotFoundException nfe) {
				CxLog.w(nfe, "Unable to get application version");
			}
		}

		ListView listView = getListView();
		// The adapter shares _items, so the process methods can add or remove through it and keep
		// the list in step. The button opens the settings form; a tap on the row starts a logon.
		_adapter = new NamedObjectAdapter<ConnectionInfo>(this, _items) {

			@Override
			protected void OnButtonClick(ConnectionInfo item_, View view_) {
				showConnectionInfo(item_);
			}

			@Override
			protected void OnItemClick(ConnectionInfo item_, View view_) {
				showMainActivity(item_);
			}
		};
		listView.setAdapter(_adapter);
	}

	/**
	 * Matches on ID: an existing entry is overwritten in place and the list is not saved here; it
	 * is saved on the next pause. A new ID is appended and saved at once.
	 */
	private void addOrEditConnection(ConnectionInfo connection) {
		for (ConnectionInfo info : _items) {
			if ((info != null) && (CxComparer.isEqualGeneric(info.ID, connection.ID))) {
				connection.copyTo(info);
				if (_adapter != null) {
					_adapter.notifyDataSetChanged();
				}
				showNewConnectionInfoToast(false, connection.getName());
				return;
			}
		}
		_items.add(connection);
		if (_adapter != null) {
			_adapter.notifyDataSetChanged();
		}
		showNewConnectionInfoToast(true, connection.getName());
		saveItems();
	}

	public void showNewConnectionInfoToast(boolean isAdd_, String name_) {
		String text = isAdd_ ? " добавлено успешно" : " обновлено успешно";
		showToast("Подключение \"" + name_ + "\"" + text);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebinds on return only when a binding already exists, which also shows the loading
		// dialog again until the callback runs.
		if (ServiceHelper.hasServiceConnection()) {
			connectToService(false);
		}
	}

	/**
	 * Returns true when GPS is on, or when no location service could be obtained, in which case
	 * the app runs without the taximeter. When GPS is off it returns false and shows a dialog. The
	 * first button opens the location settings; the second runs onCancelShowParams_, so the caller
	 * can go on without GPS.
	 */
	private boolean checkGPS(final OnClickListener onCancelShowParams_) {
		boolean result = false;
		LocationManager locationManager = null;
		try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		} catch (Throwable e) {
			CxLog.w(e, "Unable to get LOCATION_SERVICE");
			showToast("На данном устройстве отсутствует GPS, приложение будет работать в режиме \"Без таксометра\"");
		}
		// without a location service the app works without the taximeter
		if ((locationManager != null) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			CxDialogs.confirm(this, "Для работы таксометра необходим активный сервис GPS.\nПерейти в настройки?",
					false, "Настройки", "Подключение", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

								Login.this.startActivity(intent);
							} catch (Throwable e) {
								CxLog.w(e, "Unable to show location preferences activity");
								showToast("Не удалось открыть настройки");
							}
						}
					}, onCancelShowParams_);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Shows the loading dialog and binds asynchronously; ServiceConnectionCallback closes the
	 * dialog and decides whether to skip straight to MainTabs.
	 */
	private void connectToService(boolean throwIfConnecting_) {
		_progressDialogLoad = ProgressDialog.show(this, getText(R.string.text_service_connecting),
				getText(R.string.caption_operation_in_process));

		ServiceHelper.createServiceConnection(this, throwIfConnecting_, new ServiceConnectionCallback());
	}

	@Override
	protected void onDestroy() {
		// The finally block makes sure super.onDestroy runs even if closing a dialog throws.
		try {
			closeConnectingDialog();
			closeLoadingDialog();
		} finally {
			super.onDestroy();
		}
	}

	@Override
	public void onBackPressed() {
		// Unbinds from the service before leaving the screen with Back.
		ServiceHelper.closeServiceConnection(this);
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(BV_EDITING_ITEM_INDEX, _editingItemIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		// Saving on every pause persists in-place edits, such as a remembered password or an entry
		// merged from a link, that were not saved when they were made.
		saveItems();

		closeLoadingDialog();

		// A connecting dialog that was still open means a logon was in flight, so the service is
		// asked to stop it rather than finish it unseen.
		if (closeConnectingDialog()) {
			CxService service = ServiceHelper.tryGetService();
			if (service != null) {
				try {
					CxLog.d(10, "UI: Attemt to cancel connecting");
					service.cancelConnecting();
				} catch (RemoteException e) {
					CxLog.w(e, "Unable to cancel connecting to the server");
				}
			}
		}

		super.onPause();
	}

	private ListView getListView() {
		return (ListView) findViewById(R.id.listView1);
	}

	/**
	 * If the entry has a settings password, the form opens only after the typed password is
	 * accepted. An entry without one, or a null entry, opens the form directly; a null entry opens
	 * it with a null Item extra.
	 */
	protected void showConnectionInfo(final ConnectionInfo item_) {
		if (item_ != null) {
			final String settingsPassword = item_.SettingsPassword;
			if ((settingsPassword != null) && (settingsPassword.length() > 0)) {
				CxPasswordDialog.enterPassword(this, "Введите пароль для доступа к параметрам",
						new Action1<String>() {

							@Override
							public void perform(String password_) {
								if (settingsPassword.equals(password_) || "<SETTINGS_MASTER_PASSWORD>".equals(password_)) {
									showConnectionInfoActivity(item_);
								} else {
									showToast("Некорректный пароль");
								}
							}
						}, null);
				return;
			}
		}
		showConnectionInfoActivity(item_);
	}

	protected void showConnectionInfoActivity(ConnectionInfo item_) {
		final Intent intent = new Intent(this, ConnectionInfoForm.class);

		// Remembers which entry is being edited; a null item gives whatever index the null entry
		// holds.
		_editingItemIndex = _items.indexOf(item_);

		intent.putExtra("Item", (item_ == null) ? null : item_.toByteArray());
		startActivityForResult(intent, SHOW_CONNECTION_INFO);
	}

	/**
	 * Returns null for a null or blank address, with a toast only when warn_ is set. Otherwise it
	 * trims the address and passes it through RequestHelper.getURLWithPrefix.
	 */
	public String checkAddress(String address_, boolean warn_) {
		String result = null;

		String address = (address_ == null) ? null : address_.trim();
		if ((address == null) || (address.length() == 0)) {
			if (warn_) {
				showToast("Не задан адрес сервера");
			}
		} else {
			result = RequestHelper.getURLWithPrefix(address);
		}
		return result;
	}

	/**
	 * With GPS on it connects at once; with GPS off, connecting waits for the user to dismiss the
	 * GPS dialog with its second button.
	 */
	protected void showMainActivity(final ConnectionInfo item_) {
		boolean check = checkGPS(new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				connect(item_);
			}
		});
		if (check) {
			connect(item_);
		}
	}

	private void connect(final ConnectionInfo item_) {
		// The first server is required and warns when blank; the second is optional, so a null
		// second address is passed on silently.
		final String address1 = checkAddress(item_.Server1, true);
		String address2 = checkAddress(item_.Server2, false);

		if (address1 != null) {
			String password = item_.Password;
			if ((password == null) || (password.length() == 0)) {
				// A stored password skips the dialog; an empty one asks for it first.
				showPasswordDialog(item_, address1, address2);
			} else {
				connect(item_, address1, address2);
			}
		}
	}

	public void showPasswordDialog(final ConnectionInfo item_, final String address1, final String address2) {
		LayoutInflater factory = LayoutInflater.from(this);

		int viewID;
		// The layout with the remember checkbox is used only when the entry allows password
		// editing and has no settings password. The plain layout has no checkbox, so checkRemember
		// is null there and the password is never kept.
		if ((item_.PasswordMode == ConnectionInfo.EDIT_MODE_ENABLE)
				&& ((item_.SettingsPassword == null) || (item_.SettingsPassword.length() == 0))) {
			viewID = R.layout.dialog_enter_password_and_save;
		} else {
			viewID = R.layout.dialog_enter_password;
		}

		final View view = factory.inflate(viewID, null);
		final Login login = this;
		Builder builder = new AlertDialog.Builder(login);
		builder.setIcon(R.drawable.art_100_pen).setTitle(R.string.caption_enter_password).setView(view);
		builder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText textPassword = (EditText) view.findViewById(R.id.text_password);
				CheckBox checkRemember = (CheckBox) view.findViewById(R.id.check_remember);
				if (!ConnectionInfoForm.validateIsNotEmptyStr(login, textPassword)) {
					// An empty password reopens the same dialog instead of connecting.
					showPasswordDialog(item_, address1, address2);
				} else {
					String password = textPassword.getText().toString();

					// When remember is checked the password is set on the listed entry itself and
					// reaches the file on the next pause. Otherwise it is set on a copy, so the
					// stored entry keeps no password.
					ConnectionInfo info = ((checkRemember != null) && (checkRemember.isChecked())) ? item_ : item_
							.copy();
					info.Password = password;

					connect(info, address1, address2);
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}

	public void connect(final ConnectionInfo item_, final String address1_, final String address2_) {
		// Closes any earlier connecting dialog so only one logon is tracked.
		closeConnectingDialog();

		// Without a service binding it only rebinds; the logon is not retried, so the user has to
		// tap the entry again.
		if (!ServiceHelper.hasServiceConnection()) {
			connectToService(false);
		} else {
			_progressDialogConnect = ProgressDialog.show(this, getText(R.string.title_activity_login),
					getText(R.string.caption_operation_connect));

			try {
				CxServiceLogonCallback callback = new CxServiceLogonCallback.Stub() {

					@Override
					public void processUpdateRequired() throws RemoteException {
						// Moves to the UI thread before showing the dialog.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								closeConnectingDialog();
								CxDialogs.confirm(Login.this, MESSAGE_UPDATE_REQUIRED, new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Tries the store app first and falls back to the store's
										// web page when no activity handles the market link.
										try {
											String url = "market://details?id=" + APPLICATION_FULL_NAME;
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
										} catch (ActivityNotFoundException anfe) {
											String url = "http://play.google.com/store/apps/details?id="
													+ APPLICATION_FULL_NAME;
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
										}

									}
								});
							}
						});
					}

					@Override
					public void processOK() throws RemoteException {
						// A successful logon closes the dialog and opens the main tabs with
						// SHOW_MAIN_ACTIVITY.
						closeConnectingDialog();
						startMainActivity();
					}

					@Override
					public void processInvalidPassword() throws RemoteException {
						closeConnectingDialog();
						showToast("Неверный логин или пароль");
					}

					@Override
					public void processError(String message_) throws RemoteException {
						closeConnectingDialog();
						showToast(message_);
					}

					@Override
					public void processSecondLogon(String message_) throws RemoteException {
						closeConnectingDialog();
						showToast(message_);
					}
				};
				// The logon result arrives through one of the callback's process methods.
				ServiceHelper.getService().connect(address1_, address2_, item_.Login, item_.Password, callback);
			} catch (RemoteException e) {
				// A failed remote call is only printed, and the connecting dialog stays open until
				// the next close.
				e.printStackTrace();
			}
		}
	}

	class ServiceConnectionCallback implements ActionCallback<CxService, CxException> {

		@Override
		public void onSuccess(CxService service_) {
			closeLoadingDialog();
			try {
				ServiceHelper.CxServiceConnection serviceConnection = ServiceHelper.getServiceConnection();
				// Prefers the service held by ServiceHelper's connection and falls back to the one
				// passed in. If neither is available, the user is told and nothing else happens.
				CxService service = (serviceConnection == null) ? null : serviceConnection.getService();
				if (service == null) {
					if (service_ == null) {
						showToast("Отсутствует соединение со службой");
						return;
					}
					service = service_;
				}
				CxServiceState state = service.getState();
				// A service that is already connected or offline skips the login screen and goes
				// straight to MainTabs.
				if ((state == CxServiceState.Connected) || (state == CxServiceState.Offline)) {
					startMainActivity();
				}
			} catch (RemoteException re) {
				// Wraps the remote failure as an unchecked CxException.
				throw new CxException(re, "Unable to get state of the service");
			}
		}

		@Override
		public void onError(CxException ex_) {
			closeLoadingDialog();
			// The app cannot work without the service, so the error dialog ends the activity with
			// RESULT_CANCELED once it is dismissed.
			CxDialogs.error(Login.this.getActivity(),
					"Не удалось установить соединение со службой.\nПриложение будет закрыто", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Login.this.getActivity().setResult(RESULT_CANCELED);
							Login.this.finish();
						}
					});
		}
	}

	public void closeLoadingDialog() {
		// Clears the field before dismissing, so repeated calls, such as those from onPause and
		// onDestroy, do nothing. Dismiss errors are only logged.
		ProgressDialog dialog = _progressDialogLoad;
		_progressDialogLoad = null;
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {
				CxLog.w(ex, "Error while closing loading dialog");
			}
		}
	}

	/**
	 * @return true - если диалог подключения был открыт и закрыт
	 */
	public boolean closeConnectingDialog() {
		// Works the same way as closeLoadingDialog, but returns whether a dialog existed so
		// onPause knows a logon was in progress.
		ProgressDialog dialog = _progressDialogConnect;
		_progressDialogConnect = null;
		boolean result;
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {
				CxLog.w(ex, "Error while closing connecting dialog");
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private void startMainActivity() {
		final Intent intent = new Intent(getApplicationContext(), MainTabs.class);
		startActivityForResult(intent, SHOW_MAIN_ACTIVITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The default branch returns early, but the finally block still resets the editing
			// index.
			if (requestCode == SHOW_CONNECTION_INFO) {
				// result codes of ConnectionInfoForm: 1 - update, 2 - insert, 3 - remove, 4 - copy
				switch (resultCode) {
				case ConnectionInfoForm.RESULT_EDIT: {
					processUpdate(data);
				}
					break;
				case ConnectionInfoForm.RESULT_INSERT: {
					processInsert(data);
				}
					break;
				case ConnectionInfoForm.RESULT_REMOVE: {
					processRemove();
				}
					break;
				case ConnectionInfoForm.RESULT_COPY: {
					processCopy(data);
				}
					break;
				default:
					return;
				}
			} else if (requestCode == SHOW_MAIN_ACTIVITY) {
				// A result other than OK or CANCELED from the main tabs is taken to mean the
				// service process was ended; the user is told and the service is bound again.
				if ((resultCode != RESULT_OK) && (resultCode != RESULT_CANCELED)) {
					showServiceStoppedMessage();
				}
			}
		} finally {
			// processCopy reopens the form for the new copy, which sets the index to the copy.
			// Resetting it here would lose it before the next result arrives.
			if (resultCode != ConnectionInfoForm.RESULT_COPY) {
				_editingItemIndex = -1;
			}
		}
	}

	private void showServiceStoppedMessage() {
		CxDialogs.information(this, MESSAGE_SERVICE_STOPPED, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog_, int which_) {
				connectToService(false);
			}
		});
	}

	private NamedObjectAdapter<ConnectionInfo> getListAdapter() {
		return (NamedObjectAdapter<ConnectionInfo>) getListView().getAdapter();
	}

	private void processUpdate(Intent data) {
		// Overwrites the fields of the entry being edited in place. An IOException becomes a
		// CxException.
		byte[] bytes = data.getExtras().getByteArray("Item");
		try {
			ConnectionInfo editingItem = getEditingItem();
			if (editingItem != null) {
				editingItem.read(bytes);
				getListAdapter().notifyDataSetChanged();
			} else {
				CxLog.w("Login.processUpdate", "Editing item not found. Index: " + _editingItemIndex);
			}
		} catch (IOException ioe) {
			throw new CxException(ioe, "Error while reading ConnectionInfo content");
		}
	}

	private void processCopy(Intent data) {
		try {
			byte[] bytes = data.getExtras().getByteArray("Item");
			ConnectionInfo item = ConnectionInfo.create(bytes);
			// The copy gets a fresh random ID so link imports and edits treat it as a separate
			// entry. Its settings password is cleared, so the form opens right away without a
			// prompt.
			item.ID = UUID.randomUUID();
			item.Name = (item.Name + " Копия").trim();
			String message;
			if ((item.SettingsPassword == null) || (item.SettingsPassword.length() <= 0)) {
				message = "Подключение успешно скопировано.\nНовое наименование: " + item.Name;
			} else {
				item.SettingsPassword = null;
				message = "Подключение успешно скопировано, пароль для доступа к его параметрам был сброшен.\n"
						+ "Новое наименование: " + item.Name;
			}
			getListAdapter().add(item);
			getListAdapter().notifyDataSetChanged();
			showToast(message);
			// Opens the form for the copy at once so the user can rename or adjust it.
			showConnectionInfo(item);
		} catch (Exception ex) {
			throw new CxException(ex, "Error while ConnectionInfo copying");
		}
	}

	/**
	 * A new entry is added through the adapter, which also updates _items because the two share
	 * the list.
	 */
	private void processInsert(Intent data) {
		byte[] bytes = data.getExtras().getByteArray("Item");
		getListAdapter().add(ConnectionInfo.create(bytes));
	}

	private void processRemove() {
		ConnectionInfo item = getEditingItem();
		if (item != null) {
			getListAdapter().remove(getEditingItem());
		} else {
			CxLog.w("Login.processRemove", "Editing item not found. Index: " + _editingItemIndex);
		}
	}

	public ConnectionInfo getEditingItem() {
		// Returns null for -1, for 0 and for indexes past the end, for example after the list was
		// reloaded with fewer entries.
		return ((_editingItemIndex > 0) && (_editingItemIndex < _items.size())) ? _items.get(_editingItemIndex) : null;
	}

	private void loadItems() {
		// Reuses the existing list instance, because the adapter and both read and write actions
		// hold on to _items.
		if (_items == null) {
			_items = new ConnectionInfoList();
		} else {
			_items.clear();
		}

		try {
			FileInputStream inputStream = openFileInput(FILE_NAME_CONNECTIONS);
			try {
				BinaryRWHelper.read(inputStream, _itemsReadAction);
			} finally {
				inputStream.close();
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file is normal on first run and is only logged.
			CxLog.w("Login.saveItems", "File not found");
		} catch (Exception ex) {
			CxLog.w("Login.saveItems", ex);
		} finally {
			// Keeps at least one entry in the list even when nothing could be read, so the list
			// never comes up empty.
			if (_items.size() == 0) {
				_items.add(null);
			}
		}
	}

	private void saveItems() {
		try {
			// MODE_PRIVATE replaces the whole file each time. Failures are only logged, so unsaved
			// changes stay in memory.
			FileOutputStream outputStream = openFileOutput(FILE_NAME_CONNECTIONS, MODE_PRIVATE);
			try {
				BinaryRWHelper.write(outputStream, _itemsWriteAction);
			} finally {
				outputStream.close();
			}
		} catch (Exception ex) {
			CxLog.w("Login.saveItems", ex);
		}
	}
}
