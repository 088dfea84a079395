/*
 * Builds the driver app's tabbed screen from the car state that a background service reports, and
 * asks that service by method name for every flag, value and list it shows. refreshUI checks the
 * service, the protocol version and module readiness, then refreshView reads the car state and
 * setupByState picks one setView method. That method rebuilds tab visibility and the home menu
 * only when checkAndUpdateUIState sees a new state or online flag. Menu items and preference rows
 * are inner objects whose clicks start service calls or open dialogs. The order, area, parking,
 * trading and news dialogs are held in fields so closeDialogs can dismiss them on each rebuild or
 * suspend, and a keep-alive task reposts itself every two seconds while the screen is shown.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.cylevel.cx.android.acquiring.AcquiringBase;
import ru.cylevel.cx.android.acquiring.AcquiringFactory;
import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.ui.CxActivity;
import ru.cylevel.cx.android.common.ui.CxDialogSingleChoiceGrouped;
import ru.cylevel.cx.android.common.ui.CxDialogWebView;
import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.android.common.ui.CxGroupDialogSingleChoice;
import ru.cylevel.cx.android.common.ui.CxGroupDialogSingleChoiceGrouped;
import ru.cylevel.cx.android.common.ui.CxStaticTabsAdapter;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.ui.MainTabs;
import ru.cylevel.cx.android.common.ui.ServiceHelper;
import ru.cylevel.cx.android.common.ui.list.MenuListItem;
import ru.cylevel.cx.android.common.utils.Base64;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.taxi.driver.data.NewsPublicationSet;
import ru.cylevel.cx.android.taxi.driver.order.PageCurrentOrder;
import ru.cylevel.cx.android.taxi.driver.utils.ActiveOrdersSortMode;
import ru.cylevel.cx.android.taxi.driver.utils.AddressAction;
import ru.cylevel.cx.android.taxi.driver.utils.DataHelper;
import ru.cylevel.cx.android.taxi.driver.utils.NaviSystems;
import ru.cylevel.cx.android.taxi.driver.utils.NotificationTypes;
import ru.cylevel.cx.android.taxi.driver.utils.OtherSettings;
import ru.cylevel.cx.android.taxi.driver.utils.ReservedOrdersSortMode;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.CarStates;
import ru.cylevel.cx.crossplatform.taxi.data.NewsPublication;
import ru.cylevel.cx.crossplatform.taxi.data.OrderStates;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.Action2;
import ru.cylevel.cx.utils.CxArrays;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.CxConvert;
import ru.cylevel.cx.utils.ItemConverter;
import ru.cylevel.cx.utils.ItemSelector;

public class UIContent extends UIContentBase {
	
	/**
	 * Menu row for an on/off service parameter. The value is read from the service on first
	 * display and shown as the caption plus one of ITEMS. A single-choice dialog changes it,
	 * writes it back with Common.SetParam and refreshes the home page.
	 */
	public class BooleanPrefsItem extends MenuListItem {
		
		/**
		 * Index 0 means true and index 1 means false; getValueIndex and the dialog callback both
		 * rely on this order.
		 */
		public final String[] ITEMS = {"Вкл.", "Выкл."};
		private String _parameterName;
		private String _parameterCaption;
		/**
		 * Null until first loaded. A null that remains after a load with an active service is
		 * replaced by false, so the load is not repeated on every redraw.
		 */
		private Boolean _value;
		
		public BooleanPrefsItem(String parameterName_, String parameterCaption_) {
			super(true, null);
			_parameterName = parameterName_;
			_parameterCaption = parameterCaption_;
		}

		@Override
		public int getViewLayoutID() {
			return R.layout.cx_list_item;
		}

		@Override
		public String getItemText() {
			// Loading waits for an active service. Until then the value stays null, and the row
			// shows the off text because getValueIndex maps null to 1.
			if(_value == null && isServiceActive()) {
				updateParamValue();
				if(_value == null)
					_value = false;
			}
			return _parameterCaption + ": " + ITEMS[getValueIndex()];
		}
		
		private int getValueIndex() {
			return Boolean.TRUE.equals(_value) ? 0 : 1;
		}
		
		public void updateParamValue() {
			_value = getParamBool(_parameterName);
		}

		@Override
		public void onItemClick(View v) {
			super.onItemClick(v);
			// When the parameter cannot be set, checkCanSetParam has already shown a toast and no
			// dialog opens.
			if(!checkCanSetParam(_parameterName))
				return;
			CxDialogs.singleChoice(
					getActivity(),
					_parameterCaption,
					ITEMS,
					getValueIndex(),
					true,
					new Action1<Integer>() {

						@Override
						public void perform(Integer index_) {
							// Index 0 is the on entry, so choosing it stores true. The local value
							// is set before the service call, so the refreshed home page shows it
							// at once.
							_value = (index_ == 0);
							serviceCall("Common.SetParam", new ParamValue("NAME", _parameterName), new ParamValue("VALUE", _value));
							getPageHome().refresh();
						}
					},
					null);
		}
	}
	
	/**
	 * Seek-bar row for the screen brightness parameter. The bar runs from 0 to MAX_INT_VALUE minus
	 * MIN_INT_VALUE, that is 0..90, and bar position p stands for brightness (p + 10) / 100, so
	 * the scale covers 0.10..1.00.
	 */
	public class BrightnessSystemPrefsItem extends MenuListItem implements SeekBar.OnSeekBarChangeListener {
		
		private Double _value;
		
		private final String _parameterName;
		private final String _parameterCaption;
		
		private final int MAX_INT_VALUE = 100;
		private final int MIN_INT_VALUE = 10;
		
		
		public BrightnessSystemPrefsItem(String parameterName_, String parameterCaption_) {
			super(false, R.layout.cx_list_item_seek_bar, -1, null);
			_parameterName = parameterName_;
			_parameterCaption = parameterCaption_;
		}

		@Override
		public String getItemText() {
			return _parameterCaption + ":";
		}

		@Override
		public void setupView(final View view_) {
			super.setupView(view_);
			SeekBar bar = setProgress(view_);
			if(bar == null)
				return;
			// The listener is attached after the initial progress is set, and onProgressChanged
			// also ignores changes that did not come from the user.
			bar.setMax(MAX_INT_VALUE - MIN_INT_VALUE);
			bar.setOnSeekBarChangeListener(this);
		}
		
		private SeekBar setProgress(final View view_) {
			SeekBar bar = (SeekBar)view_.findViewById(R.id.seek_bar_value);
			if(bar != null) {
				// Converts the stored fraction back to a bar position, the inverse of
				// onProgressChanged: 0.5 gives (0.5 - 0.1) * 100 = 40. The int cast drops any
				// fraction.
				bar.setProgress((int) ((getValue() - 0.1) * 100));
			}
			return  bar;
		}
		
		/**
		 * Loads the value lazily, like the other preference rows. A missing parameter defaults to
		 * 0.1, the lowest brightness the bar can show.
		 */
		protected double getValue() {
			if(_value == null && isServiceActive()) {
				_value = getParamDouble(_parameterName);
				if(_value == null)
					_value = 0.1;
			}
			return _value;
		}
		protected void setValue(double value_) {
			// setBrightness applies the value to the activity window and returns it raised to at
			// least MIN_BRIGHTNESS. That applied value is what gets stored and sent to the
			// service.
			_value = setBrightness(value_);
			serviceCall("Common.SetParam", new ParamValue("NAME", _parameterName), new ParamValue("VALUE", _value));
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				// Example: position 40 gives (40 + 10) / 100.0 = 0.5. Dividing by 100.0 rather
				// than 100 keeps the result fractional.
				setValue((progress + MIN_INT_VALUE) / 100.0);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	
	/**
	 * Menu row for an integer parameter that selects one entry of _items. The stored value and the
	 * dialog index differ by _itemsIndexOffset: index = value + offset, and value = index -
	 * offset.
	 */
	class ListPrefsItem extends MenuListItem {
		
		private String _parameterName;
		private String _parameterCaption;
		private final String[] _items;
		/**
		 * With offset -1, as used for PARKINGS_PER_ROW, a stored 2 shows _items[1], and picking
		 * index 0 stores 1.
		 */
		private final int _itemsIndexOffset;
		private Integer _value;

		public ListPrefsItem(String parameterName_, String parameterCaption_, String[] items_) {
			this(parameterName_, parameterCaption_, items_, 0);
		}
		
		public ListPrefsItem(String parameterName_, String parameterCaption_, String[] items_, int itemsIndexOffset_) {
			super(true, null);
			_parameterName = parameterName_;
			_parameterCaption = parameterCaption_;
			_items = items_;
			_itemsIndexOffset = itemsIndexOffset_;
		}

		@Override
		public int getViewLayoutID() {
			return R.layout.cx_list_item;
		}

		@Override
		public String getItemText() {
			if(_value == null && isServiceActive()) {
				updateParamValue();
				// -1 marks a parameter the service has no value for. With offset 0 it falls
				// outside _items and is shown as the not-set text.
				if(_value == null)
					_value = -1;
			}
			// Any computed index outside 0.._items.length - 1, including negative ones, shows the
			// not-set text instead of indexing the array.
			Integer valueWithOffset = _value == null ? null : (_value + _itemsIndexOffset);
			return _parameterCaption + ": "
					+ (valueWithOffset == null || valueWithOffset < 0 || valueWithOffset >= _items.length
						? "<Не задано>"
						: _items[valueWithOffset]);
		}
		
		public void updateParamValue() {
			_value = getParamInt(_parameterName);
		}

		@Override
		public void onItemClick(View v) {
			super.onItemClick(v);
			if(!checkCanSetParam(_parameterName))
				return;
			// The preselected index uses the same offset as the display. It is 0 only while
			// nothing is loaded, and an unset value of -1 with offset 0 gives -1.
			int i = _value == null ? 0 : (_value + _itemsIndexOffset);
			CxDialogs.singleChoice(
					getActivity(),
					_parameterCaption,
					_items,
					i,
					true,
					new Action1<Integer>() {
						@Override
						public void perform(Integer index_) {
							// Maps the chosen entry back to the stored value, the inverse of the
							// offset used for display.
							_value = index_ - _itemsIndexOffset;
							serviceCall("Common.SetParam", new ParamValue("NAME", _parameterName), new ParamValue("VALUE", _value));
							getPageHome().refresh();
						}
					},
					null);
		}
	}
	
	/**
	 * Row for one notification event, backed by two service parameters. One is a notification
	 * mode, an index into NotificationTypes.MENU_ITEMS_NOTIFICATION. The other is a ringtone
	 * string in which the empty string means the standard sound. A row click edits the mode and
	 * the row's sound button edits the ringtone.
	 */
	class SoundPrefsItem extends MenuListItem {
		
		private String _soundCaption;
		private String _modeParamName;
		private String _ringtoneParamName;
		private Integer _valueMode;
		private String _valueRingtone;
		
		
		public SoundPrefsItem(String modeParamName_, String ringtoneParamName_, String soundCaption_) {
			super(true, R.layout.cx_list_item_pref_notification, R.id.cx_list_item_left_image, null);
			_soundCaption = soundCaption_;
			_modeParamName = modeParamName_;
			_ringtoneParamName = ringtoneParamName_;
		}

		@Override
		public String getItemText() {
			return _soundCaption;
		}

		@Override
		public void setupView(final View view_) {
			super.setupView(view_);
			int mode = getMode();
			// A mode of -1, the default for a missing parameter, shows the not-set text; other
			// values index the notification names directly.
			setText(view_, R.id.text_mode, "Режим: " + (mode < 0 ? "<Не задано>" : NotificationTypes.MENU_ITEMS_NOTIFICATION[mode]));
			String ringtone = getRingtone();
			setText(view_, R.id.text_sound, "Звук: " + ("".equals(ringtone) ? "Стандартый" : "Рингтон"));
			ImageButton button = (ImageButton)view_.findViewById(R.id.button_select_sound);
			if(button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The sound button checks the ringtone parameter, while a row click checks
						// the mode parameter, so each can be blocked on its own.
						if(!checkCanSetParam(_ringtoneParamName))
							return;
						showDialog();
					}
				});
			}
		}
		
		private void showDialog() {
			// Choice 0 is the standard sound and is preselected when the stored ringtone is empty;
			// choice 1 is a custom ringtone.
			CxDialogs.singleChoice(
					getActivity(),
					"Событие: " + _soundCaption,
					NotificationTypes.MENU_ITEMS_SOUND_MODE,
					"".equals(getRingtone()) ? 0 : 1,
					true,
					new Action1<Integer>() {
						
						@Override
						public void perform(Integer choice_) {
							// The standard sound saves an empty string at once. The other choice
							// opens the system ringtone picker and saves only after it returns.
							if(choice_ == 0) {
								_valueRingtone = "";
								serviceCall("Common.SetParam", new ParamValue("NAME", _ringtoneParamName), new ParamValue("VALUE", _valueRingtone));
								getPageHome().refresh();
							} else {
								selectRingtone();
							}
						}
					},
					null);
		}
		
		private void selectRingtone() {
			String ringtone = getRingtone();
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

			// The current ringtone is passed to the picker as its existing choice only when it is
			// non-empty and Uri.parse succeeds. A failed parse opens the picker without one.
			if (ringtone != null && ringtone.length() > 0)
			{
				Uri uri = null;
				try {
					uri = Uri.parse(ringtone);
				} catch(Exception e) {}
				if(uri != null)
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
			}
			
			// The callback is kept in the shared _soundDialogCallback field, which
			// isFromMainTabsRequest also reads and clears. While it is set, the next setView
			// rebuild that checks it selects the home page instead of an orders page.
			_soundDialogCallback = new Action2<Intent, Integer>() {
				@Override
				public void perform(Intent data_, Integer resultcode) {
					// No result data, as when the picker is cancelled, reopens the sound-choice
					// dialog and changes nothing.
					if (data_ == null)
						showDialog();
					else {
						Uri ringtoneURI = data_.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
						// A missing picked URI is stored as the empty string, the same value used
						// for the standard sound.
						String newRingtone = ringtoneURI == null ? null : ringtoneURI.toString();
						if(newRingtone == null)
							newRingtone = "";
						_valueRingtone = newRingtone;
						serviceCall("Common.SetParam", new ParamValue("NAME", _ringtoneParamName), new ParamValue("VALUE", _valueRingtone));
						getPageHome().refresh();
					}
				}
			};
			// The activity's startActivityForResult overload takes request code 1 together with
			// the callback.
			getActivity().startActivityForResult(intent, 1, _soundDialogCallback);
		}
		
		/**
		 * Loads lazily as in the other rows. -1 replaces a missing value so it is not requested
		 * again on every redraw.
		 */
		private int getMode() {
			if(_valueMode == null && isServiceActive()) {
				_valueMode = getParamInt(_modeParamName);
				if(_valueMode == null)
					_valueMode = -1;
			}
			return _valueMode;
		}
		
		private String getRingtone() {
			// An empty string replaces a missing ringtone, and both setupView and showDialog treat
			// it as the standard sound.
			if(_valueRingtone == null && isServiceActive()) {
				_valueRingtone = getParamString(_ringtoneParamName);
				if(_valueRingtone == null)
					_valueRingtone = "";
			}
			return _valueRingtone;
		}

		@Override
		public void onItemClick(View v) {
			super.onItemClick(v);
			if(!checkCanSetParam(_modeParamName))
				return;
			// The dialog preselects the loaded mode, or 0 when setupView has not loaded it yet. A
			// stored -1 is passed through unchanged.
			CxDialogs.singleChoice(
					getActivity(),
					"Событие: " + _soundCaption,
					NotificationTypes.MENU_ITEMS_NOTIFICATION,
					_valueMode == null ? 0 : _valueMode,
					true,
					new Action1<Integer>() {
						@Override
						public void perform(Integer mode_) {
							_valueMode = mode_;
							serviceCall("Common.SetParam", new ParamValue("NAME", _modeParamName), new ParamValue("VALUE", _valueMode));
							getPageHome().refresh();
						}
					},
					null);
		}
	}
	
	/**
	 * Header rows that split the parameter list into general and notification settings. Each one
	 * only supplies a layout, a title view id and a fixed caption.
	 */
	private static final MenuListItem SEPARATOR_PREFERENCES = new MenuListItem(false) {
		
		@Override
		public int getViewLayoutID() {
			return R.layout.cx_list_separator_light_with_text;
		}
		
		@Override
		public int getTextViewID() {
			return android.R.id.title;
		}
		
		@Override
		public String getItemText() {
			return "Параметры";
		}
	};
	
	private static final MenuListItem SEPARATOR_PREFERENCES_NOTIFICATION = new MenuListItem(false) {
		
		@Override
		public int getViewLayoutID() {
			return R.layout.cx_list_separator_light_with_text;
		}
		
		@Override
		public int getTextViewID() {
			return android.R.id.title;
		}
		
		@Override
		public String getItemText() {
			return "Параметры уведомлений";
		}
	};
	
	/**
	 * Creates an empty Parking and lets it fill itself from the current binary level;
	 * readParkingsInfoFromB64 reads collections with it.
	 */
	public static final BinaryRWHelper.ReadAction<Parking> READER_PARKING = new BinaryRWHelper.ReadAction<Parking>() {
		
		@Override
		public Parking read(DataReaderLevel level_) throws IOException {
			Parking item = new Parking();
			item.read(level_);
			return item;
		}
	};
	
	/**
	 * Parking name used as the list text in the plain single-choice dialog for protocol versions
	 * below 2.
	 */
	public static ItemConverter<Parking, CharSequence> PARKING_CONVERTER = new ItemConverter<Parking, CharSequence>() {

		@Override
		public CharSequence convert(Parking item_) {
			return item_.Name;
		}
	};
	
	/**
	 * Group key for the parking dialogs: parkings with the same GroupCaption are listed under one
	 * group.
	 */
	public static ItemConverter<Parking, String> PARKING_GET_GROUP = new ItemConverter<Parking, String>() {

		@Override
		public String convert(Parking item_) {
			return item_.GroupCaption;
		}
	};
	
	/**
	 * Groups news publications by Category in the news selection dialog.
	 */
	public static ItemConverter<NewsPublication, String> INFO_GET_GROUP = new ItemConverter<NewsPublication, String>() {
		
		@Override
		public String convert(NewsPublication item_) {
			return item_.Category;
		}
	};
	
	/**
	 * Same read steps as READER_PARKING; getCachedParkings uses this one to fill its cached list.
	 */
	public static final BinaryRWHelper.ReadAction<Parking> READER_PARKING_INFO = new BinaryRWHelper.ReadAction<Parking>() {
		
		@Override
		public Parking read(DataReaderLevel level_) throws IOException {
			Parking item = new Parking();
			item.read(level_);
			return item;
		}
	};
	
		
	/**
	 * True from the end of onShow until suspend; the keep-alive task and getCurrentPage both check
	 * it.
	 */
	private boolean _isShown;
	/**
	 * Last module readiness seen. checkModulesState compares each new readiness with it to decide
	 * whether to toggle the progress bar.
	 */
	private boolean _isModulesReady;

	/**
	 * Lower bound applied by setBrightness, matching the 0.1 bottom of the brightness bar.
	 */
	private final double MIN_BRIGHTNESS = 0.1;
	
	/**
	 * Keep-alive loop. Each run reposts itself before doing any work, so one post keeps the
	 * two-second chain going until _isShown is false, and then the chain ends.
	 */
	private final Runnable _taskServiceKeepAlive = new Runnable() {
		
		@Override
		public void run() {
			if(!_isShown)
				return;
			scheduleServiceKeepAlive();
			CxViewPage currentPage = getCurrentPage();
			if(currentPage != _pageCurrentOrder)	// На странице текущего заказа KeepAlive отсюда не отправляется
				serviceCall("Common.KeepAlive");
		}
	};
	
	// Диалоги
	private UIState _uiState = UIState.Unknown;
	/**
	 * _uiState and _isOnline together describe the last layout built. checkAndUpdateUIState
	 * compares against both, and suspend resets _uiState to Unknown so the next refresh rebuilds.
	 */
	private boolean _isOnline = true;

	/**
	 * Handles of open dialogs, each cleared and dismissed by its own close method; closeDialogs
	 * calls all six of them.
	 */
	private Dialog _dialogArrivalTime;
	private Dialog _dialogTrading;
	private Dialog _dialogSelectArea;
	
	private Dialog _dialogSelectParking;
	private Dialog _dialogSelectInfo;
	private Dialog _dialogInfo;

	// Пункты меню
	private MenuListItem _menuGoOnline = new MenuListItem(true, R.drawable.art_226_triang_green) {
		
		@Override
		public String getItemText() {
			return "На линию";
		}
		
		@Override
		public void onItemClick(View v) {
			// Parking selection is offered only for protocol version 2 and above. A null or empty
			// list goes online without a parking.
			List<Parking> parkings = _crossplatformVersion >= 2 ? getCachedParkings() : null;
			if(parkings == null || parkings.isEmpty()) {
				startCall("Taxi.SetOnline");
				return;
			}
			final List<Parking> list = parkings;
			
			// Index -1 lets showSelectParkingDialog preselect the nearest parking. The chosen
			// index is mapped back to that parking's ID for Taxi.SetOnline.
			showSelectParkingDialog("Укажите район", parkings, -1,
					new Action1<Integer>() {
						@Override
						public void perform(Integer index_) {
							startCall("Taxi.SetOnline", new ParamValue("IDParking", list.get(index_).ID));
						}
					},
					null);
		}
		
		@Override
		public boolean isVisible() {
			return serviceCallBool("Taxi.CanGoOnline");
		}
	};
	
	/**
	 * This item and the next form a toggle. This one is visible while the driver is ready and
	 * sends false; the other is visible while not ready and sends true, so the caption reflects
	 * the current state.
	 */
	private MenuListItem _menuSetNotReadyForAutoAssignment = new MenuListItem(true, R.drawable.art_206_ok) {
		
		@Override
		public String getItemText() {
			return "Автоназначение (готов)";
		}
		
		@Override
		public void onItemClick(View v) {
			startCall("Taxi.SetReadyForAutoAssignment", new ParamValue("VALUE", false));
		}
		
		@Override
		public boolean isVisible() {
			return _crossplatformVersion >= 2 &&
				serviceCallBool("Taxi.CanSetIsReadyForAutoAssignment") &&
				serviceCallBool("Taxi.IsReadyForAutoAssignment");
		}
	};
	
	private MenuListItem _menuSetReadyForAutoAssignment = new MenuListItem(true, R.drawable.art_206_ok_disabled) {
		
		@Override
		public String getItemText() {
			return "Автоназначение (не готов)";
		}
		
		@Override
		public void onItemClick(View v) {
			startCall("Taxi.SetReadyForAutoAssignment", new ParamValue("VALUE", true));
		}

		@Override
		public boolean isVisible() {
			return _crossplatformVersion >= 2 &&
				serviceCallBool("Taxi.CanSetIsReadyForAutoAssignment") &&
				!serviceCallBool("Taxi.IsReadyForAutoAssignment");
		}
	};
	
	private MenuListItem _menuGoOffline = new MenuListItem(true, R.drawable.art_228_triang_yellow_disabled) {

		@Override
		public String getItemText() {
			return "Уйти с линии";
		}

		@Override
		public void onItemClick(View v) {
			startCall("Taxi.SetOffline");
		}

		@Override
		public boolean isVisible() {
			return serviceCallBool("Taxi.CanGoOffline");
		}
	};
	
	private MenuListItem _menuNewOrder = new MenuListItem(true, R.drawable.art_632_skills) {

		@Override
		public String getItemText() {
			return "Заказ с бордюра";
		}

		@Override
		public void onItemClick(View v) {
			// A null area list starts a roadside order without an area. Otherwise the driver picks
			// an area, and showSelectAreaDialog takes a single area without opening a dialog.
			String areas = serviceCallStr("Taxi.GetRoadsideTariffAreas");
			List<NamedItem> list = getTaximeterAreas(areas);
			if(list == null)
				startCall("Taxi.NewRoadsideOrder");
			else {
				showSelectAreaDialog(null, list,
						new Action2<List<NamedItem>, Integer>() {

							@Override
							public void perform(List<NamedItem> areas_, Integer index_) {
								// A negative index sends a null IDArea.
								Long l = index_ >= 0 ? areas_.get((int)index_).ID : null;
								startCall("Taxi.NewRoadsideOrder", new ParamValue("IDArea", l));
							}
						});
			}
		}

		@Override
		public boolean isVisible() {
			return serviceCallBool("Taxi.CanCreateRoadsideOrders");
		}
	};
	
	private MenuListItem _menuExit = new MenuListItem(true, R.drawable.art_633_lamp_disabled) {
		
		@Override
		public String getItemText() {
			return "Выход";
		}
		
		@Override
		public void onItemClick(View v) {
			canExit(getActivity());
		}
	};
	
	private MenuListItem _menuGoBreakdown = new MenuListItem(true, R.drawable.art_227_triang_red) {
		
		@Override
		public String getItemText() {
			return "Поломка";
		}
		
		@Override
		public void onItemClick(View v) {
			startCall("Taxi.SetBreak");
		}
		
		@Override
		public boolean isVisible() {
			return serviceCallBool("Taxi.CanSetBreakdown");
		}
	};
	
	private MenuListItem _menuGoPause = new MenuListItem(true, R.drawable.art_228_triang_yellow) {
		
		@Override
		public String getItemText() {
			return "Перерыв";
		}
		
		@Override
		public void onItemClick(View v) {
			startCall("Taxi.SetPause");
		}
		
		@Override
		public boolean isVisible() {
			return serviceCallBool("Taxi.CanSetPause");
		}
	};
	
	private MenuListItem _menuGetBalance = new MenuListItem(true, R.drawable.art_708_salary) {
		
		@Override
		public String getItemText() {
			return "Запросить баланс";
		}
		
		@Override
		public void onItemClick(View v) {
			// On success, the RESULT entry of the result map is shown as the balance text.
			startCall("Taxi.GetBalance", new ServiceCallCB(_me) {
				
				@Override
				protected void onSuccess(Map<String, Object> results_, byte[] resultData_) {
					super.onSuccess(results_, resultData_);
					CxDialogs.information(getActivity(), "Ваш баланс: " + results_.get("RESULT"), null);
				}
			});
		}
		
		@Override
		public boolean isVisible() {
			// Balance is offered only while the service reports a connection and allows requesting
			// it.
			return serviceCallBool("Common.IsOnline") && serviceCallBool("Taxi.CanRequestBalance");
		}
	};
	
	private String _currentCarName;
	private MenuListItem _menuSelectCar = new MenuListItem(true, R.drawable.other_car) {
		
		@Override
		public String getItemText() {
			return "Машина: " + (_currentCarName == null ? "<Не задана>" : _currentCarName);
		}
		
		@Override
		public void onItemClick(View v) {
			// The service returns the available cars as Base64 lines of a binary collection. They
			// are decoded and offered in a closable dialog that preselects the first car.
			String carsData = (String)serviceCallSingle("Taxi.GetAvailableCars");
			try
			{
				final List<NamedDefaultItem> items = BinaryRWHelper.readCollection(
						Base64.decodeLines(carsData),
						DataHelper.NAMED_DEFAULT_ITEM_READER);
				CxDialogs.singleChoiceClosable(
						getActivity(),
						null,								
						items,
						0,
						CxDialogs.CONVERTER_NAMED_DEFAULT_ITEM,
						new Action1<Integer>() {

							@Override
							public void perform(Integer index_) {
								NamedDefaultItem car = items.get(index_);
								// Taxi.SetCurrentCar returns an error text or null. Only null
								// updates the cached car name that getItemText shows.
								String error = (String)serviceCallSingle("Taxi.SetCurrentCar", new ParamValue("IDCar", car.ID));
								if(error != null)
									showToast(new StringBuilder("Не удалось изменить текущую машину:\n").append(error).toString());
								else
									_currentCarName = car.Name;
							}
						},
						null
						);
			}
			catch(IOException e)
			{
				// A decode failure is rethrown unchecked, so no dialog opens.
				throw new CxException(e, "Unable to read available cars data");
			}
		}
	};
	
	private MenuListItem _menuInfo = new MenuListItem(true, R.drawable.art_215_info) {
		
		@Override
		public String getItemText() {
			return "Новости";
		}
		
		@Override
		public void onItemClick(View v) {
			// The loaded result is handled in afterSubscribeOnDelta of _viewNewsPublications,
			// which opens the list or shows a toast.
			_viewNewsPublications.startLoad();
		}

		@Override
		public boolean isVisible() {
			// Needs protocol version 3, feature index 1 and publications on the service. The
			// checks short-circuit, so later service calls are skipped once an earlier one fails.
			return _crossplatformVersion >= 3 && hasFeatures1() && serviceCallBool("Taxi.HasPublications");
		}
	};
	
	private GenericDataProxyWrapperUI<NewsPublication> _viewNewsPublications = new GenericDataProxyWrapperUI<NewsPublication>("Taxi.NewsPublication", "Taxi.News.Publications", true) {
		
		@Override
		protected ParamValue[] getParameters() {
			// A default group ID of 0 is sent as null, the same as when the service has no default
			// group.
			Long idDefaultGroup = serviceCallLong("Taxi.GetDefaultGroupID");
			if(idDefaultGroup != null && idDefaultGroup == 0)
				idDefaultGroup = null;
			return new ParamValue[] { new ParamValue("inIDGroup", idDefaultGroup) };
		}
		
		@Override
		public void onError(boolean isConnectionError_, String message_) {
			super.onError(isConnectionError_, message_);
			if(!isConnectionError_)
				showToast(new StringBuilder("Не удалось загрузить информацию").append(message_ == null ? "" : ":\n" + message_).toString());
		}
		
		@Override
		protected void afterSubscribeOnDelta() {
			// Shows either a toast or the grouped news dialog from the loaded list, then closes
			// the data proxy in both cases.
			List<NewsPublication> innerList = get().getInnerList();
			if(innerList == null || innerList.isEmpty())
				showToast("Отсутствует доступная информация");
			else
				showSelectInfoDialog(innerList);
			close();
		}
	};
	
	// Параметры
	ListPrefsItem _prefsNaviSystem = new ListPrefsItem(
			"PREF_NAVI_SYSTEM",
			"Навигация",
			NaviSystems.ITEMS);
	
	ListPrefsItem _prefsAddressAction = new ListPrefsItem(
			"PREF_ADDRESS_CLICK_ACTION",
			"При нажатии на адрес",
			AddressAction.ITEMS
			);
	
	BooleanPrefsItem _prefsGetFromDistributionConfirmation = new BooleanPrefsItem(
			"GET_FROM_DISTRIBUTION_CONFIRMATION",
			"Подтверждение при приеме заказа из распределения"
			);
	
	BooleanPrefsItem _prefsAutoHideTabsForChat = new BooleanPrefsItem(
			"AUTO_HIDE_TABS_FOR_CHAT",
			"Скрывать вкладки при переходе в Чат"
			);
	
	BooleanPrefsItem _prefsExpandParkings = new BooleanPrefsItem(
			"EXPAND_PARKINGS",
			"Раскрывать группы стоянок"
			);
	
	/**
	 * Uses offset -1, so stored values are one above the menu index; hidden for protocol versions
	 * below 2.
	 */
	ListPrefsItem _prefsParkingsPerRow = new ListPrefsItem(
			"PARKINGS_PER_ROW",
			"Отображение стоянок",
			OtherSettings.MENU_ITEMS_PARKINGS_PER_ROW,
			-1){
		@Override
		public boolean isVisible() {
			return _crossplatformVersion >= 2;
		}
	};

	BooleanPrefsItem _prefsOrdersBackgroundNotify = new BooleanPrefsItem(
			"ORDERS_BACKGROUND_NOTIFY",
			"В фоне уведомлять о новых заказах"
			);
	
	ListPrefsItem _prefsActiveOrdersSortMode = new ListPrefsItem(
			"ACTIVE_ORDERS_SORT",
			"Порядок отображения заказов (Активные)",
			ActiveOrdersSortMode.ITEMS){
		@Override
		public boolean isVisible() {
			return _crossplatformVersion >= 2;
		}
	};

	ListPrefsItem _prefsReservedOrdersSortMode = new ListPrefsItem(
			"RESERVED_ORDERS_SORT",
			"Порядок отображения заказов (Бронь)",
			ReservedOrdersSortMode.ITEMS){
		@Override
		public boolean isVisible() {
			return _crossplatformVersion >= 2;
		}
	};

	/**
	 * Shown only when the service reports feature index 1 or higher, the same condition onShow
	 * checks before applying the stored brightness.
	 */
	private final BrightnessSystemPrefsItem _prefsBrightness = new BrightnessSystemPrefsItem("SCREEN_BRIGHTNESS", "Яркость"){
		@Override
		public boolean isVisible() {
			return hasFeatures1();
		}
	};
	// Параметры уведомлений
	private final SoundPrefsItem _notifyOrderAssigned = new SoundPrefsItem("NOTIFICATION_ORDER_ASSIGNED", "SOUND_ORDER_ASSIGNED", "Заказ назначен");
	private final SoundPrefsItem _notifyOrderClosed = new SoundPrefsItem("NOTIFICATION_ORDER_CLOSED", "SOUND_ORDER_CLOSED", "Заказ завершен");
	private final SoundPrefsItem _notifyOrderPlanned = new SoundPrefsItem("NOTIFICATION_ORDER_PLANNED", "SOUND_ORDER_PLANNED", "Заказ запланирован");
	private final SoundPrefsItem _notifyOrderNew = new SoundPrefsItem("NOTIFICATION_ORDER_NEW", "SOUND_ORDER_NEW", "Новый заказ");
	private final SoundPrefsItem _notifyOrderForReserve = new SoundPrefsItem("NOTIFICATION_ORDER_FOR_RESERVE", "SOUND_ORDER_FOR_RESERVE", "Новый предварительный заказ");
	private final SoundPrefsItem _notifyOrderHot = new SoundPrefsItem("NOTIFICATION_ORDER_HOT", "SOUND_ORDER_HOT", "Новый горящий заказ");
	private final SoundPrefsItem _notifyNewMessage = new SoundPrefsItem("NOTIFICATION_NEW_MESSAGE", "SOUND_NEW_MESSAGE", "Сообщение");
	private final SoundPrefsItem _notifyConnectionLost = new SoundPrefsItem("NOTIFICATION_CONNECTION_LOST", "SOUND_CONNECTION_LOST", "Связь потеряна");
	private final SoundPrefsItem _notifyConnectionEstablished = new SoundPrefsItem("NOTIFICATION_CONNECTION_ESTABLISHED", "SOUND_CONNECTION_ESTABLISHED", "Связь восстановлена");
	private final SoundPrefsItem _notifyOrderChanged = new SoundPrefsItem("NOTIFICATION_ORDER_CHANGED", "SOUND_ORDER_CHANGED", "Изменение параметров заказа");
	
	/**
	 * Home-page menus per car state. Each setView method picks one array, and each item's
	 * isVisible still decides whether it appears. _menuItemsConnectionLostOnline keeps the
	 * roadside order item in the online state while the connection is lost.
	 */
	MenuListItem[] _menuItemsActiveOrder    = new MenuListItem[] { _menuGoBreakdown, _menuGetBalance, _menuInfo };
	MenuListItem[] _menuItemsOnline    		= new MenuListItem[] { _menuSetNotReadyForAutoAssignment, _menuSetReadyForAutoAssignment, _menuGoOffline, _menuNewOrder, _menuGoPause, _menuGoBreakdown, _menuExit, _menuGetBalance, _menuInfo };
	MenuListItem[] _menuItemsOffline   		= new MenuListItem[] { _menuGoOnline, _menuSelectCar, _menuExit, _menuGetBalance, _menuInfo };
	MenuListItem[] _menuItemsPause     		= new MenuListItem[] { _menuGoOnline, _menuGoOffline, _menuExit, _menuGetBalance, _menuInfo };
	MenuListItem[] _menuItemsBreakdown 		= new MenuListItem[] { _menuGoOnline, _menuGoOffline, _menuExit, _menuGetBalance, _menuInfo };
	MenuListItem[] _menuItemsConnectionLost = new MenuListItem[] { _menuExit };
	MenuListItem[] _menuItemsConnectionLostOnline = new MenuListItem[] {  _menuNewOrder, _menuExit };
	/**
	 * Parameter rows passed to the home menu by every setView method except setViewLoading; the
	 * two separators split general and notification settings.
	 */
	MenuListItem[] _paramsMenuItems    		= new MenuListItem[] {
		SEPARATOR_PREFERENCES, _prefsBrightness, _prefsNaviSystem, _prefsAddressAction, _prefsGetFromDistributionConfirmation, _prefsAutoHideTabsForChat, _prefsExpandParkings, _prefsParkingsPerRow, _prefsOrdersBackgroundNotify, _prefsActiveOrdersSortMode, _prefsReservedOrdersSortMode,
		SEPARATOR_PREFERENCES_NOTIFICATION, _notifyOrderAssigned, _notifyOrderPlanned, _notifyOrderClosed, _notifyOrderNew, _notifyOrderForReserve, _notifyOrderHot, _notifyOrderChanged, _notifyNewMessage, _notifyConnectionLost, _notifyConnectionEstablished,
	};
	
	// Страницы
	private PageChat _pageChat;
	/**
	 * Tab pages created by getPages, with classes chosen by protocol version; every setView method
	 * sets the visibility of all of them.
	 */
	private CxViewPage _pageParkings;
	private PageMarkups _pageMarkups;
	private PageDriverTariff _pageDriverTariff;
	private PageCurrentOrder _pageCurrentOrder;
	private CxViewPage _pageActiveOrders;
	private CxViewPage _pageReservedOrders;

	/**
	 * Location map from Taxi.GetLocation, cached with its fetch time; showSelectParkingDialog
	 * reads its LAT and LON entries.
	 */
	private Map<String, Object> _location;
	private Date _locationUpdateTime;
	/**
	 * Parking list cache and the CRC stored with it; getCachedParkings reloads when the service
	 * reports a different CRC.
	 */
	private List<Parking> _parkings;
	private Integer _parkingsCRC;
	private final String _ordersProxyName;
	/**
	 * Protocol version fixed at construction. It selects page classes and gates several menu
	 * items, and refreshUI closes the activity when the service reports an incompatible version.
	 */
	private final int _crossplatformVersion;
	
	/**
	 * Pending ringtone picker callback; isFromMainTabsRequest reads and clears it.
	 */
	private Action2<Intent, Integer> _soundDialogCallback;
	private AcquiringBase Acquiring;

	/**
	 * Reads one news publication from binary data; getUndeliveredPublications reads collections
	 * with it.
	 */
	final BinaryRWHelper.ReadAction<NewsPublication> READER_PUBLICATION = new BinaryRWHelper.ReadAction <NewsPublication>()
	{
		@Override
		public NewsPublication read(DataReaderLevel level_) throws IOException
		{
			NewsPublication newsPublication = new NewsPublication(null);
			newsPublication.read(level_);
			return newsPublication;
		}
	};
	
	public UIContent(MainTabs owner_, String ordersProxyName_, int crossplatformVersion_) {
		super(owner_);
		_ordersProxyName = ordersProxyName_;
		_crossplatformVersion = crossplatformVersion_;
	}
	
	/**
	 * Applies the stored brightness when supported. It then either builds the layout for the
	 * current state, or shows the loading layout with the modules' progress text, and it starts
	 * the keep-alive chain. _isShown is set in finally, so it becomes true even when a step
	 * throws.
	 */
	@Override
	public void onShow(CxStaticTabsAdapter tabsAdapter_) {
		try {
			super.onShow(tabsAdapter_);
			getActivity().resetProgressBar();
			_isModulesReady = getModulesReady();
			if(hasFeatures1()) {
				Double brightness = getParamDouble("SCREEN_BRIGHTNESS");
				if(brightness != null)
					setBrightness(brightness);
			}
			_isOnline = getIsOnline();
			if(_isModulesReady)
				refreshView(_isOnline);
			else {
				setViewLoading(_isOnline);
				getActivity().showProgressBar(getModulesProcessingInfo());
			}
			scheduleServiceKeepAlive();
		} finally {
			_isShown = true;
		}
	}

	@Override
	public void suspend() {
		// Clears _isShown so the next keep-alive run stops its chain, and resets _uiState so the
		// next refresh rebuilds tabs and menus from scratch.
		super.suspend();
		_isShown = false;
		closeDialogs();
		_uiState = UIState.Unknown;
	}
	
	@Override
	public void refreshUI(boolean isOnline_, boolean modulesReady_) {
		
		// The checks run in order. There is no update without an active service, and a protocol
		// mismatch detaches from the service and closes the activity. Module loading or failure
		// can block the update; only after all three does refreshView rebuild for the current car
		// state.
		CxLog.d(30, "UI: refreshUI START");
		if(!isServiceActive()) {
			CxLog.d(30, "UI: refreshUI END (service is inactive)");
			return;
		}
		if(!checkCPCompability()) {
			CxLog.d(30, "UI: refreshUI will restart main activity (crossplatform version changed)");
			ServiceHelper.detachUIFromService();
			getActivity().close(false);
			return;
		}
		if(!checkModulesState(modulesReady_, isOnline_)) {
			CxLog.d(30, "UI: refreshUI END (locked by modules)");
			return;
		}
		refreshView(isOnline_);
		CxLog.d(30, "UI: refreshUI END");
	}

	/**
	 * Equal versions are compatible, and any two versions below 2 also count as compatible: local
	 * 1 with service 0 passes, local 2 with service 3 fails.
	 */
	private boolean checkCPCompability() {
		int serviceCPVersion = getServiceCPVersion();
		// Версии ниже 2 считаются совместимыми между собой
		return _crossplatformVersion == serviceCPVersion
			|| (_crossplatformVersion < 2 && serviceCPVersion < 2);
	}

	/**
	 * The 2000 ms delay is the keep-alive interval, and each run of _taskServiceKeepAlive calls
	 * this method again.
	 */
	private void scheduleServiceKeepAlive() {
		getActivity().getHandler().postDelayed(_taskServiceKeepAlive, 2000L);
	}

	/**
	 * Reads the car state and car name, then lets setupByState rebuild the layout; when nothing
	 * was rebuilt, only the current page is refreshed. Important undelivered news is checked in
	 * every state except Assigned.
	 */
	protected void refreshView(boolean isOnline_)
	{
		int currentState = getCurrentState();
		_currentCarName = (String)serviceCallSingle("Taxi.GetCurrentCarName");

		if (!setupByState(currentState, isOnline_))
			getTabsAdapter().getCurrentPage().refresh();
		if(currentState != CarStates.Assigned)
			checkNews(isOnline_);
	}

	/**
	 * A reported module failure shows an error whose OK closes the activity and disconnects. When
	 * readiness changed since the last call, the progress bar is hidden or shown and true is
	 * returned in either direction. Otherwise the progress text is updated while loading, and the
	 * stored readiness is returned. Example: a call with false and then one with true returns
	 * true, and later calls with true keep returning true.
	 */
	protected synchronized boolean checkModulesState(boolean modulesReady_, boolean isOnline_)
	{
		CxActivity activity = getActivity();
		if(!modulesReady_)
		{
			String info = getModuleFailure();
			if(info != null)
			{
				CxLog.w("UI: Module failure, will restart main activity. Message:\n" + info);
				setViewLoading(isOnline_);
				activity.showProgressBar();
				CxDialogs.error(activity, info, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit(activity, false);
					}
				});
			}
		}
		// Обновляется UI.
		if(_isModulesReady != modulesReady_)
		{
			_isModulesReady = modulesReady_;
			if(modulesReady_)
				activity.hideProgressBar();
			else
				activity.showProgressBar(getModulesProcessingInfo());
			return true;
		}
		else
		{
			if(!modulesReady_)
				activity.setProgressInfo(getModulesProcessingInfo());
			return _isModulesReady;
		}
	}
	
	/**
	 * Closes the activity before disconnecting from the service.
	 */
	private void exit(CxActivity activity, boolean isOK_) {
    	activity.close(isOK_);
    	disconnect();
	}
	
	public Boolean getIsOnline() {
		return (Boolean)serviceCallSingle("Common.IsOnline");
	}

	public Boolean getModulesReady() {
		return (Boolean)serviceCallSingle("Common.IsModulesReady");
	}
	
	protected String getModuleFailure() {
		return (String)serviceCallSingle("Common.GetModuleFailure");
	}
	
	protected String getModulesProcessingInfo() {
		return (String)serviceCallSingle("Common.GetModuleProcessingInfo");
	}

	/**
	 * Converts the service result to int through CxConvert, which receives the description to use
	 * in its error.
	 */
	protected int getCurrentState() {
		return CxConvert.extractInt(serviceCallSingle("Taxi.GetCurrentState"), "current car state");
	}

	/**
	 * Maps the car state to a top caption and one setView method, and returns whether that method
	 * rebuilt the layout. Assigned with no order ID or empty order info shows the online layout
	 * instead. An unknown state code throws.
	 */
	private boolean setupByState(int currentState, boolean isOnline_) {
		boolean changed;
		switch (currentState)
		{
		case CarStates.Offline:
			setTopViewStateWithOnlineCheck(isOnline_, "Не на линии\n");
			changed = setViewOffline(isOnline_);
			break;
		case CarStates.Online :
			if (serviceCallBool("Taxi.ShouldSelectParking")) {
				setTopViewStateWithOnlineCheck(isOnline_, "Выберите стоянку\n");
				changed = setViewSelectParking(isOnline_);
			}
			else {
				// MessageFormat puts the parking info in place of {0}; getParkingInfoNotNull turns
				// missing info into an empty string.
				setTopViewStateWithOnlineChack(isOnline_, "На линии\n{0}", getParkingInfoNotNull());
				changed = setViewOnline(isOnline_);
			}
			break;
		case CarStates.Order :
			String caption = OrderStates.getStateCaption(getCurrentOrderState());
			setTopViewStateWithOnlineCheck(isOnline_, caption);
			changed = setViewOrder(isOnline_);
			break;
		case CarStates.Pause:
			setTopViewStateWithOnlineChack(isOnline_, "Перерыв\n{0}", getParkingInfoNotNull());
			changed = setViewPause(isOnline_);
			break;
		case CarStates.Breakdown:
			setTopViewStateWithOnlineCheck(isOnline_, "Поломка\n");
			changed = setViewBreakdown(isOnline_);
			break;
		case CarStates.Assigned:
			String orderInfo = getCurrentOrderInfo();
			if(getCurrentOrder() == null || orderInfo == null || orderInfo.length() == 0) {
				setTopViewStateWithOnlineChack(isOnline_, "На линии\n{0}", getParkingInfoNotNull());
				changed = setViewOnline(isOnline_);
			}
			else {
				setTopViewStateWithOnlineCheck(isOnline_, "Новый заказ\n");
				changed = setViewAssigned(isOnline_);
			}
			break;
		case CarStates.Trading :
			setTopViewStateWithOnlineChack(isOnline_, "Распределение закза\n{0}", getParkingInfoNotNull());
			changed = setViewTrading(isOnline_);
			break;
		default :
			throw new CxInvalidOperationException(new StringBuilder("Unknown Car state: ").append(currentState).toString());
		}
		return changed;
	}

	/**
	 * Runs only while online, and getUndeliveredPublications returns data only from protocol
	 * version 3. Items that are not important are removed, and the rest are shown one after
	 * another from the first: with showSelectDialog false, showInfoDialog moves to the next item
	 * after each one closes.
	 */
	private void checkNews(boolean isOnline_) {
		if(isOnline_) {
			List<NewsPublication> undelivered = getUndeliveredPublications();
			if(undelivered != null) {
				CxCollections.remove(undelivered, NewsPublicationSet.SELECTOR_IS_NOT_IMPORTANT);
				if(!undelivered.isEmpty())
					showInfoDialog(undelivered, undelivered.get(0), false);
			}
		}
	}

	/**
	 * Formats args_ into format_ with MessageFormat before the connection prefix is added.
	 */
	public void setTopViewStateWithOnlineChack(boolean isOnline_, String format_, Object... args_)
	{
		setTopViewStateWithOnlineCheck(isOnline_, MessageFormat.format(format_, args_));
	}

	private void setTopViewStateWithOnlineCheck(boolean isOnline_, String text_) {
		// Without a connection the caption gets a no-connection prefix, e.g. 'Перерыв\n' becomes
		// 'Нет связи: Перерыв\n'.
		setTopViewState(isOnline_, isOnline_ ? text_ : "Нет связи: " + text_);
	}
	
	public UIState getUIState() {
		return _uiState;
	}
	
	/**
	 * Dismisses every tracked dialog; called at the start of each layout rebuild and on suspend.
	 */
	protected void closeDialogs() {
		closeArrivalTimeDialog();
		closeDialogSelectArea();
		closeTradingDialog();
		closeSelectParkingDialog();
		closeSelectInfoDialog();
		closeInfoDialog();
	}
	
	/**
	 * Returns true and records the new values when either the UI state or the online flag differs
	 * from the last build, and every setView method rebuilds only on true. Example: CarOnline
	 * while online, then CarOnline while offline, returns true; the same pair again returns false.
	 */
	protected boolean checkAndUpdateUIState(UIState state_, boolean isOnline_) {
		boolean changed = _uiState != state_ || _isOnline != isOnline_;
		if(changed) {
			_uiState = state_;
			_isOnline = isOnline_;
		}
		return changed;
	}
	
	/**
	 * Shows the grouped news list. TmpIsDelivered is set on each item first: an item counts as
	 * delivered when the service gave no undelivered list, or when its ID is not in that list.
	 * Undelivered items, and groups that hold any, get a different typeface.
	 */
	private void showSelectInfoDialog(final List<NewsPublication> items_) {
		closeInfoDialog();
		closeSelectInfoDialog();
		List<NewsPublication> undeliveredPublications = getUndeliveredPublications();
		boolean hasUndelivered = undeliveredPublications != null;
		for(NewsPublication p : items_)
			p.TmpIsDelivered = !hasUndelivered || CxCollections.first(undeliveredPublications, p.ID, NewsPublicationSet.SELECTOR_BY_ID) == null;
		
		CxGroupDialogSingleChoice<NewsPublication> dialog =
			new CxGroupDialogSingleChoice<NewsPublication>(
				getActivity(),
				true,
				"Рубрики",
				items_,
				-1,
				null,
				"Закрыть",
				new Action1<NewsPublication>() {
					// Choosing an item opens its content with showSelectDialog true, so closing
					// the content returns to this list.
					public void perform(NewsPublication info_)
					{
						showInfoDialog(items_, info_, true);
					}
				}, new Action1<Boolean>() {
					@Override
					public void perform(Boolean canceled_) {
						closeSelectInfoDialog();
					}
				},
				INFO_GET_GROUP, -1, -1,	-1,
				false, true, false)
			{

				@Override
				protected void setupChild(View view_, NewsPublication child_) {
					super.setupChild(view_, child_);
					setBold(view_, !child_.TmpIsDelivered);
				}
				
				@Override
				protected void setupGroup(View view_, String caption_) {
					super.setupGroup(view_, caption_);
					List<NewsPublication> items = _adapter.getGroupItems(caption_);
			    	// A group gets the marked style when any of its items is undelivered; a
			    	// missing group list counts as none.
			    	setBold(view_, items == null ? false : CxCollections.any(items, NewsPublicationSet.SELECTOR_IS_UNDELIVERED));
				}
				
				private void setBold(View view_, boolean value_) {
					TextView viewText = (TextView)view_.findViewById(R.id.cx_list_item_text);
					if(viewText != null)
						viewText.setTypeface(Typeface.create(viewText.getTypeface(), value_ ? Typeface.ITALIC : Typeface.NORMAL));
				}
			}
		;
		dialog.show();
		_dialogSelectInfo = dialog;
	}

	/**
	 * Returns null below protocol version 3, when the service string is null or shorter than four
	 * characters, or when decoding fails. Callers treat null as no undelivered items.
	 */
	private List<NewsPublication> getUndeliveredPublications() {
		if(_crossplatformVersion < 3)
			return null;
		List<NewsPublication> list = null;
		String s = serviceCallStr("Taxi.GetUndeliveredPublications");
		if(s != null && s.length() >= 4) {
			try
			{
				list = BinaryRWHelper.readCollection(Base64.decodeLines(s), READER_PUBLICATION);
			} catch(java.io.IOException e) 
			{
				CxLog.w(e, "Unable to read NewsPublications");
			}
		}
		return list;
	}

	/**
	 * Loads and shows one publication's content; a null item or null content falls back to the
	 * selection list. When the content dialog closes, the item is marked delivered through
	 * Taxi.SetIsDelivered. Then either the list reopens, or the item is removed from items_ and
	 * the next remaining one is shown. Example: with three important undelivered items, closing
	 * each one shows the next until none remain.
	 */
	private void showInfoDialog(final List<NewsPublication> items_, final NewsPublication info_, final boolean showSelectDialog_) {
		
		closeInfoDialog();
		closeSelectInfoDialog();
		if(info_ == null) 
			showSelectInfoDialog(items_);
		else
			startCall("Taxi.GetNewsItem", new ServiceCallCB(this) {
				@Override
				protected void onSuccess(Map<String, Object> results_, byte[] resultData_) {
					super.onSuccess(results_, resultData_);
					String content = (String)results_.get("RESULT");
					if(content == null)
						showSelectInfoDialog(items_);
					else {
						UIContent.this.closeInfoDialog();
						UIContent.this._dialogInfo = CxDialogWebView.showWithContent(
								UIContent.this.getActivity(),
								true,
								info_.Name == null ? "Информация" : info_.Name,
								content,
								null,
								"Закрыть",
								null,
								new Action1<Boolean>() {
									@Override
									public void perform(Boolean confirmed_) {
										UIContent.this.serviceCall("Taxi.SetIsDelivered", new ParamValue("PriorID", info_.ID));
										if(showSelectDialog_)
											UIContent.this.showSelectInfoDialog(items_);
										else {
											// Removes the item from the caller's list; this
											// removal is what advances the chain started by
											// checkNews.
											items_.remove(info_);
											if(!items_.isEmpty())
												showInfoDialog(items_, items_.get(0), showSelectDialog_);
										}
									}
								});
					}
				}
			},
				new ParamValue("ID", info_.IDNews),
				new ParamValue("UUID", info_.ContentUUID));
	}

	/**
	 * Offline and Breakdown ask for confirmation and then exit. Online and Pause first send
	 * Taxi.SetOffline with isExit and exit on success. Order, Assigned and Trading only show why
	 * exit is blocked. The return value is true only without a service connection; otherwise it
	 * stays false and any exit happens from the dialog callbacks. Exceptions are logged, not
	 * thrown.
	 */
	@Override
	public boolean canExit(final CxActivity owner_) {
		boolean result = false;
		try {
			if(!ServiceHelper.hasServiceConnection())
				return true;
			Object objState = serviceCallSingle("Taxi.GetCurrentState");
			if(objState == null)
				throw new CxInvalidOperationException("Invalid state: null");

			switch ((Integer)objState) {
			case CarStates.Offline :
			case CarStates.Breakdown :
				CxDialogs.confirm(
								owner_,
								"Отключиться от сервера?",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										exit(getActivity(), true);
									}
								});
				break;
			case CarStates.Online :
			case CarStates.Pause :
				CxDialogs.confirm(
						owner_,
						"Уйти с линии и отключиться?",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startCall("Taxi.SetOffline", new ServiceCallCB(_me) {
										@Override
										protected void onSuccess(Map<String, Object> results_, byte[] resultData_) {
											// Exits even when the service returns a MESSAGE, which
											// is then shown as a toast.
											exit(getActivity(), true);
											if(results_ != null) {
												String message = (String)results_.get("MESSAGE");
												if(message != null)
													UIContent.this.showToast("Не удалось корреткно выйти из приложения: " + message);
											}
										}
										@Override
										public void onError(String message_) {
											super.onError(message_);
										}
									},
									new ParamValue("isExit", true));
							}
						});
				break;
			case CarStates.Order :
				owner_.showToast("Невозможно выйти из приложения при выполнении заказа.\nВы можете свернуть приложение, при этом выполнение заказа будет продолжено");
				break;
			case CarStates.Assigned :
				owner_.showToast("Невозможно выйти из приложения при назначенном заказе.\nВы можете свернуть приложение, при этом ожидание приёма заказа будет продолжено");
				break;
			case CarStates.Trading :
				owner_.showToast("Невозможно выйти из приложения во время торгов по заказу.\nВы можете свернуть приложение, при этом распределение заказа будет продолжено");
				break;
			default:
				throw new CxInvalidOperationException(new StringBuilder("Invalid Car state: ").append(objState).toString());
			}

		} catch (Exception e) {
			CxLog.w(e, "Error while canExit check");
		}
		return result;
	}

	/**
	 * Builds the pages for the protocol version. Below 2, all list pages use the _1_1 classes;
	 * version 2 uses _1_2; version 3 and above use _1_3 for reserved orders and _1_2 for the
	 * others. The array order is the tab order, and the array is stored in _pages as well as
	 * returned. The setView methods use these fields, so this must run first.
	 */
	@Override
	public CxViewPage[] getPages(Context context_) {
		if(_crossplatformVersion < 2) {
			_pageReservedOrders = new PageReservedOrders_1_1(this, context_, _ordersProxyName);
			_pageActiveOrders = new PageActiveOrders_1_1(this, context_, _ordersProxyName);
			_pageParkings = new PageParkings_1_1(this, context_);
		} else {
			if(_crossplatformVersion >= 3)
				_pageReservedOrders = new PageReservedOrders_1_3(this, context_, _ordersProxyName);
			else
				_pageReservedOrders = new PageReservedOrders_1_2(this, context_, _ordersProxyName);
			if(_crossplatformVersion >= 2) {
				_pageActiveOrders = new PageActiveOrders_1_2(this, context_, _ordersProxyName);
				_pageParkings = new PageParkings_1_2(this, context_);
			}
		}
		_pageCurrentOrder = new PageCurrentOrder(this, context_);
		_pageDriverTariff = new PageDriverTariff(this, context_);
		_pageMarkups  = new PageMarkups(this, context_);
		_pageChat     = new PageChat(this, context_);

		CxViewPage[] result = new CxViewPage[] {
			_pageReservedOrders,
			_pageCurrentOrder,
			_pageActiveOrders,
			_pageDriverTariff,
			createPageHome(context_),
			_pageMarkups,
			_pageParkings,
			_pageChat,
		};
		_pages = result;
		return result;
	}

	/**
	 * Loading layout: only the home page is visible, with no menu or parameter items. The top
	 * caption is set on every call, but tabs are rebuilt only when the state or connection
	 * changes.
	 */
	protected boolean setViewLoading(boolean isOnline_) {
		boolean result = false;
		setTopViewState(isOnline_, "Загрузка");

		if (checkAndUpdateUIState(UIState.ModulesLoading, isOnline_)) {
			closeDialogs();

			CxViewPage oldSelected = getCurrentPage();
			getTabsAdapter().setPageVisibility(_pageReservedOrders, false, false);
			getTabsAdapter().setPageVisibility(_pageCurrentOrder, false, false);
			getTabsAdapter().setPageVisibility(_pageActiveOrders, false, false);
			getTabsAdapter().setPageVisibility(_pageDriverTariff, false, false);
			getTabsAdapter().setPageVisibility(getPageHome(), true, false);
			getTabsAdapter().setPageVisibility(_pageMarkups, false, false);
			getTabsAdapter().setPageVisibility(_pageParkings, false, false);
			getTabsAdapter().setPageVisibility(_pageChat, false, false);
			
			getPageHome().setItems(null, getVisiblePages(), null);
			
			result = getTabsAdapter().refreshAndSetCurrentPage(oldSelected, getPageHome());
		}
		return result;
	}
	
	/**
	 * Assigned layout. The assignment dialog opens only after a rebuild, so repeated refreshes
	 * with the same state and connection do not reopen it.
	 */
	protected boolean setViewAssigned(boolean isOnline_) {
		boolean result = false;
		if (checkAndUpdateUIState(UIState.CarAssigned, isOnline_)) {
			closeDialogs();

			CxViewPage oldSelected = getCurrentPage();
			getTabsAdapter().setPageVisibility(_pageReservedOrders, isOnline_ && canReserveOrders(), false);
			getTabsAdapter().setPageVisibility(_pageCurrentOrder, false, false);
			getTabsAdapter().setPageVisibility(_pageActiveOrders, isOnline_, false);
			getTabsAdapter().setPageVisibility(_pageDriverTariff, false, false);
			getTabsAdapter().setPageVisibility(getPageHome(), true, false);
			
			getTabsAdapter().setPageVisibility(_pageMarkups, false, false);
			getTabsAdapter().setPageVisibility(_pageParkings, isOnline_, false);
			getTabsAdapter().setPageVisibility(_pageChat, isOnline_ && showChat(), false);
			getPageHome().setItems(isOnline_ ? _menuItemsOnline : _menuItemsConnectionLost, getVisiblePages(), _paramsMenuItems);
			
			result = getTabsAdapter().refreshAndSetCurrentPage(oldSelected, getPageHome());
			
			if(isOnline_)
				showAssignedOrderDialog();
		}
		return result;
	}
	
	/**
	 * Online layout. When connected, the active orders tab is selected unless
	 * isFromMainTabsRequest reports a pending request, in which case home is selected. Without a
	 * connection home is selected, and the menu keeps only the roadside order and exit items.
	 */
	protected boolean setViewOnline(boolean isOnline_) {
		boolean result = false;
		if (checkAndUpdateUIState(UIState.CarOnline, isOnline_)) {
			closeDialogs();

			CxViewPage oldSelected = getCurrentPage();
			getTabsAdapter().setPageVisibility(_pageReservedOrders, isOnline_ && canReserveOrders(), false);
			getTabsAdapter().setPageVisibility(_pageCurrentOrder, false, false);
			getTabsAdapter().setPageVisibility(_pageActiveOrders, isOnline_, false);
			getTabsAdapter().setPageVisibility(_pageDriverTariff, false, false);
			getTabsAdapter().setPageVisibility(getPageHome(), true, false);
			getTabsAdapter().setPageVisibility(_pageMarkups, false, false);
			getTabsAdapter().setPageVisibility(_pageParkings, isOnline_, false);
			getTabsAdapter().setPageVisibility(_pageChat, isOnline_ && showChat(), false);

			getPageHome().setItems(isOnline_ ? _menuItemsOnline : _menuItemsConnectionLostOnline, getVisiblePages(), _paramsMenuItems);
			
			result = getTabsAdapter().refreshAndSetCurrentPage(oldSelected, isOnline_ && !isFromMainTabsRequest() ? _pageActiveOrders : getPageHome());
		}
		return result;
	}
	
	/**
	 * Parking selection layout: the parkings tab is always visible and selected. Home is visible
	 * only without a connection, and its menu holds only the exit item.
	 */
	protected boolean setViewSelectParking(boolean isOnline_) {
		boolean result = false;
		if (checkAndUpdateUIState(UIState.CarSelectParking, isOnline_)) {
			closeDialogs();

			CxViewPage oldSelected = getCurrentPage();
			getTabsAdapter().setPageVisibility(_pageReservedOrders, false, false);
			getTabsAdapter().setPageVisibility(_pageCurrentOrder, false, false);
			getTabsAdapter().setPageVisibility(_pageActiveOrders, false, false);
			getTabsAdapter().setPageVisibility(_pageDriverTariff, false, false);
			getTabsAdapter().setPageVisibility(getPageHome(), !isOnline_, false);
			
			getTabsAdapter().setPageVisibility(_pageMarkups, false, false);
			getTabsAdapter().setPageVisibility(_pageParkings, true, false);
			getTabsAdapter().setPageVisibility(_pageChat, false, false);
			getPageHome().setItems(_menuItemsConnectionLost, getVisiblePages(), _paramsMenuItems);

			result = getTabsAdapter().refreshAndSetCurrentPage(oldSelected, _pageParkings);
		}
		return result;
	}
	
	/**
	 * Offline layout: the tariff tab appears only when connected and the service allows buying
	 * tariffs.
	 */
	protected boolean setViewOffline(boolean isOnline_) {
		boolean result = false;
		if (checkAndUpdateUIState(UIState.CarOffline, isOnline_)) {
			closeDialogs();

			CxViewPage oldSelected = getCurrentPage();
			getTabsAdapter().setPageVisibility(_pageReservedOrders, false, false);
			getTabsAdapter().setPageVisibility(_pageCurrentOrder, false, false);
			getTabsAdapter().setPageVisibility(_pageActiveOrders, false, false);
			getTabsAdapter().setPageVisibility(_pageDriverTariff, isOnline_ && serviceCallBool("Taxi.CanBuyTariffs"), false);
			getTabsAdapter().setPageVisibility(getPageHome(), true, false);
			
			getTabsAdapter().setPageVisibility(_pageMarkups, false, false);
			getTabsAdapter().setPageVisibility(_pageParkings, false, false);
			getTabsAdapter().setPageVisibility(_pageChat, isOnline_ && showChat(), false);
			getPageHome().setItems(isOnline_ ? _menuItemsOffline : _menuItemsConnectionLost, getVisiblePages(), _paramsMenuItems);
			
			result = getTabsAdapter().refreshAndSetCurrentPage(oldSelected, getPageHome());
		}
		return result;
	}

	protected boolean setViewOrder(boolean isOnline_) {
		boolean result = false;
		// CxComparer.isEqual is used here, so a null order state counts as not fixed. The selected
		// page is the current order unless isFromMainTabsRequest returns true.
		boolean isNotFixed = !CxComparer.isEqual(getCurrentOrderState(), OrderStates.Fixed);
		boolean visibleMarkups = _pageMarkups.isVisible();
		boolean taximeterMode = hasTaximeter();

		// The order view is rebuilt when the UI state or online flag changes. It is also rebuilt
		// when the current markups visibility differs from (not fixed and (online or taximeter
		// mode)), so losing or regaining the connection during an order redraws the tabs even
		// though the state is unchanged.
		boolean showMarkups = isNotFixed && (isOnline_ || taximeterMode);
		if (checkAndUpdateUIState(UIState.CarOrder, isOnline_) || showMarkups != visibleMarkups) {
			closeDialogs();

			CxViewPage oldSelected = getCurrentPage();
			getTabsAdapter().setPageVisibility(_pageReservedOrders, isOnline_ && canReserveOrders(), false);
			getTabsAdapter().setPageVisibility(_pageCurrentOrder, true, false);
			getTabsAdapter().setPageVisibility(_pageActiveOrders, false, false);
			getTabsAdapter().setPageVisibility(_pageDriverTariff, false, false);
			getTabsAdapter().setPageVisibility(getPageHome(), true, false);
			
			getTabsAdapter().setPageVisibility(_pageMarkups, showMarkups, false);
			getTabsAdapter().setPageVisibility(_pageParkings, false, false);
			getTabsAdapter().setPageVisibility(_pageChat, isOnline_ && showChat(), false);
			getPageHome().setItems(_menuItemsActiveOrder, getVisiblePages(), _paramsMenuItems);

			result = getTabsAdapter().refreshAndSetCurrentPage(oldSelected, isFromMainTabsRequest() ? getPageHome() : _pageCurrentOrder);
		}
		return result;
	}

	/**
	 * Breakdown layout: only home and, when connected, chat are visible.
	 */
	protected boolean setViewBreakdown(boolean isOnline_) {
		boolean result = false;
		if (checkAndUpdateUIState(UIState.CarBreakdown, isOnline_)) {
			closeDialogs();

			CxViewPage oldSelected = getCurrentPage();
			getTabsAdapter().setPageVisibility(_pageReservedOrders, false, false);
			getTabsAdapter().setPageVisibility(_pageCurrentOrder, false, false);
			getTabsAdapter().setPageVisibility(_pageActiveOrders, false, false);
			getTabsAdapter().setPageVisibility(_pageDriverTariff, false, false);
			getTabsAdapter().setPageVisibility(getPageHome(), true, false);
			
			getTabsAdapter().setPageVisibility(_pageMarkups, false, false);
			getTabsAdapter().setPageVisibility(_pageParkings, false, false);
			getTabsAdapter().setPageVisibility(_pageChat, isOnline_ && showChat(), false);
			getPageHome().setItems(isOnline_ ? _menuItemsBreakdown : _menuItemsConnectionLost, getVisiblePages(), _paramsMenuItems);
			
			result = getTabsAdapter().refreshAndSetCurrentPage(oldSelected, getPageHome());
		}
		return result;
	}

	protected boolean setViewPause(boolean isOnline_) {
		boolean result = false;
		if (checkAndUpdateUIState(UIState.CarPause, isOnline_)) {
			closeDialogs();

			CxViewPage oldSelected = getCurrentPage();
			getTabsAdapter().setPageVisibility(_pageReservedOrders, isOnline_ && canReserveOrders(), false);
			getTabsAdapter().setPageVisibility(_pageCurrentOrder, false, false);
			getTabsAdapter().setPageVisibility(_pageActiveOrders, false, false);
			getTabsAdapter().setPageVisibility(_pageDriverTariff, false, false);
			getTabsAdapter().setPageVisibility(getPageHome(), true, false);
			
			getTabsAdapter().setPageVisibility(_pageMarkups, false, false);
			getTabsAdapter().setPageVisibility(_pageParkings, false, true);
			getTabsAdapter().setPageVisibility(_pageChat, isOnline_ && showChat(), false);
			getPageHome().setItems(isOnline_ ? _menuItemsPause : _menuItemsConnectionLost, getVisiblePages(), _paramsMenuItems);
			
			result = getTabsAdapter().refreshAndSetCurrentPage(oldSelected, getPageHome());
		}
		return result;
	}
	
	/**
	 * Trading layout. The trading progress dialog opens before the tabs are refreshed, and
	 * closeDialogs dismisses it on the next rebuild or on suspend.
	 */
	protected boolean setViewTrading(boolean isOnline_) {
		boolean result = false;
		if (checkAndUpdateUIState(UIState.CarTrading, isOnline_)) {
			closeDialogs();

			CxViewPage oldSelected = getCurrentPage();
			getTabsAdapter().setPageVisibility(_pageReservedOrders, isOnline_ && canReserveOrders(), false);
			getTabsAdapter().setPageVisibility(_pageCurrentOrder, false, false);
			getTabsAdapter().setPageVisibility(_pageActiveOrders, isOnline_, false);
			getTabsAdapter().setPageVisibility(_pageDriverTariff, false, false);
			getTabsAdapter().setPageVisibility(getPageHome(), true, false);
			
			getTabsAdapter().setPageVisibility(_pageMarkups, false, false);
			getTabsAdapter().setPageVisibility(_pageParkings, isOnline_, false);
			getTabsAdapter().setPageVisibility(_pageChat, isOnline_ && showChat(), false);
			getPageHome().setItems(isOnline_ ? _menuItemsOnline : _menuItemsConnectionLost, getVisiblePages(), _paramsMenuItems);
			
			if(isOnline_)
				showTradingDialog();
			
			result = getTabsAdapter().refreshAndSetCurrentPage(
				oldSelected,
				isOnline_ && !isFromMainTabsRequest()
				// Если можно, переходим на АО, в проивогложном случае на Главную.
				? _pageActiveOrders
				: getPageHome());
		}
		return result;
	}
	
	/**
	 * Returns whether _soundDialogCallback is set and clears it in finally, so only the first
	 * check after it was set sees true.
	 */
	private boolean isFromMainTabsRequest() {
		try {
			return _soundDialogCallback != null;
		} finally {
			// Так как это задание только одноразовое, очищаем поле.
			_soundDialogCallback = null;
		}
	}
	
	/**
	 * Returns null while hidden, so the keep-alive check and the oldSelected value in the setView
	 * methods see no current page then.
	 */
	public CxViewPage getCurrentPage() {
		return _isShown ? getTabsAdapter().getCurrentPage() : null;
	}
	
	@Override
	public void showMenu() {
		// Switches to home only when it is visible in the current layout.
		if(getPageHome().isVisible())
			getTabsAdapter().setCurrentPage(getPageHome());
	}
	
	/**
	 * Clears the field before dismissing, so any code reached during dismiss sees no open dialog;
	 * the other close methods follow the same pattern.
	 */
	private void closeTradingDialog() {
		Dialog dialog = _dialogTrading;
		_dialogTrading = null;
		if(dialog != null)
			dialog.dismiss();
	}
	
	private void showTradingDialog() {
		closeTradingDialog();
		_dialogTrading = ProgressDialog.show(
				getActivity(),
				"Ожидание",
				"Проводятся торги по заказу");
	}

	/**
	 * Opens one of three dialogs for the assigned order. An arrival-time list opens when the
	 * service requires a time and provides times. Otherwise an accept/refuse confirmation opens
	 * when refusal is allowed, or else a plain notice whose OK accepts. Accepting without a time
	 * sends arrival time ID 1, and nothing is shown when there is no current order ID.
	 */
	private void showAssignedOrderDialog() {
		Long idOrder = getCurrentOrder();
		if(idOrder == null) {
			CxLog.w("UI: Unable to show assigned order dialog (IDCurrentOrder is NULL)");
			return;
		}
		
		closeArrivalTimeDialog();
	
		String message = getCurrentOrderInfo();
		if(message == null)
			message = "Вы назначены на заказ: <Нет информации о заказе>";
		boolean canRefuse = (Boolean)serviceCallSingle("Taxi.CanRefuseAssignedOrder");
		String arrivalTimesData = serviceCallBool("Taxi.GetMustChooseTime") ? (String)serviceCallSingle("Taxi.GetArrivalTimes") : null;
		if(arrivalTimesData != null && arrivalTimesData.length() > 0) {
			showArrivalTimesDialog(message, canRefuse, false, arrivalTimesData, 0, new Action2<Integer, List<NamedItem>>() {

				@Override
				public void perform(Integer index_, List<NamedItem> list_) {
					NamedItem item = list_.get(index_);
					// The refusal entry added by showArrivalTimesDialog has ID 0, so only positive
					// IDs accept.
					if(item.ID > 0)
						acceptAssignedOrder(idOrder, item.ID);
					else
						refuseAssignedOrder(idOrder);
				}
			});
		}
		else if(canRefuse)
			_dialogArrivalTime = CxDialogs.confirm(
					getActivity(),
					message,
					false,
					"Принять",
					"Отказ",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							acceptAssignedOrder(idOrder, 1);
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							refuseAssignedOrder(idOrder);
						}
					});
		else
			_dialogArrivalTime = CxDialogs.information(
					getActivity(),
					message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							acceptAssignedOrder(idOrder, 1);
						}
					});
	}

	/**
	 * Builds the arrival-time choice from Base64 data and returns true when the dialog was opened.
	 * An empty decoded list becomes one accept entry with ID 1, and a refusal entry with ID 0 is
	 * appended when allowed. Example: times with IDs 5 and 10 plus refusal give three choices, and
	 * picking the last passes index 2. Null, empty or unreadable data returns false and opens
	 * nothing.
	 */
	public boolean showArrivalTimesDialog(
			String message,
			boolean canRefuse,
			boolean isCancelable_,
			String arrivalTimesData_,
			int selectedIndex_,
			final Action2<Integer, List<NamedItem>> okAction_)
	{
		boolean result = false;
		final List<NamedItem> items = readNamedItemsFromB64(arrivalTimesData_, "Ошибка при получении списка времен прибытия");
		if(items != null)
		{
			if(items.isEmpty())
				items.add(new NamedItem(1, "Принять"));
			if(canRefuse)
				items.add(new NamedItem(0, "Отказ от заказа"));
			CharSequence[] listItems = CxArrays.convert(items, new CharSequence[items.size()], CxDialogs.CONVERTER_NAMED_ITEM);
			_dialogArrivalTime = CxDialogs.singleChoice(
					getActivity(),
					message,
					listItems,
					selectedIndex_,
					isCancelable_,
					new Action1<Integer>() {
						@Override
						public void perform(Integer index_) {
							okAction_.perform(index_, items);
						}
					},
					null);
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns null for null or empty input, for input that decodes to no bytes, or on a read
	 * error; the error is logged and message is shown as a toast.
	 */
	public List<NamedItem> readNamedItemsFromB64(String dataB64_, String message)
	{
		List<NamedItem> result = null;
		try
		{
			byte[] data = dataB64_ != null && dataB64_.length() != 0 ? Base64.decodeLines(dataB64_) : null;
			if(data != null && data.length != 0)
				result = BinaryRWHelper.readCollection(data, DataHelper.NAMED_ITEM_READER);
		}
		catch(IOException e)
		{
			CxLog.w(e, "UI: Unable to read NamedItems collection from Base64");
			showToast(message);
		}
		return result;
	}

	/**
	 * Same rules as readNamedItemsFromB64, but reads Parking items with READER_PARKING.
	 */
	public List<Parking> readParkingsInfoFromB64(String dataB64_, String message) {
		List<Parking> result = null;
		try
		{
			byte[] data = dataB64_ != null && dataB64_.length() != 0 ? Base64.decodeLines(dataB64_) : null;
			if(data != null && data.length != 0)
				result = BinaryRWHelper.readCollection(data, READER_PARKING);
		}
		catch(IOException e)
		{
			CxLog.w(e, "UI: Unable to read Parking collection from Base64");
			showToast(message);
		}
		return result;
	}

	/**
	 * A valid index_ selects that parking. Otherwise the nearest parking with coordinates within 5
	 * km of the cached location is chosen, and failing that the first one. The dialog type depends
	 * on the protocol version and on whether any parking has a non-blank group caption; the
	 * grouped variants map the chosen item back to its position with indexOf.
	 */
	public void showSelectParkingDialog(String message, final List<Parking> items_,
			int index_, final Action1<Integer> okAction_, Action1<Boolean> cancelAction_) {
		boolean hasGroups = CxCollections.any(items_, new ItemSelector<Parking>() {

			@Override
			public boolean allow(Parking item_) {
				return item_.GroupCaption != null && item_.GroupCaption.trim().length() > 0;
			}
		});
		
		// Если никакой выбор не задан, по возможности, выбирать ближайшую стоянку (< 5 км).
		Parking selected = null;
		if(index_ < 0 || index_ >= items_.size()) {
			Map<String, Object> location = getCachedLocation();
			Double lat = (Double)location.get("LAT");
			Double lon = (Double)location.get("LON");
			Double minDistance = null;
			if(lat != null && lon != null) {
				int itemIndex = 0;
				for(Parking parking : items_) {
					if(parking.Latitude != null && parking.Longitude != null) {
						float[] results = new float[1];
						// distanceBetween writes meters into results[0], and dividing by 1000
						// gives kilometers. Example: parkings 3200 m and 1800 m away give 3.2 and
						// 1.8, so the second is selected; if every parking is 6 km away, none is
						// selected and the first is used.
						Location.distanceBetween(lat, lon, parking.Latitude, parking.Longitude, results);
						double distance = results[0] / 1000.0;
						// Отбрасываем стоянки дальше 5 км.
						if(distance < 5 &&
								(minDistance == null || distance < minDistance)) {
							minDistance = distance;
							selected = parking;
							// index_ follows the selected parking, so the index-based dialogs for
							// older versions preselect the same one.
							index_ = itemIndex;
						}
					}
					++itemIndex;
				}
			}
		}
		else
			selected = items_.get(index_);
		if(selected == null && !items_.isEmpty()) {
			index_ = 0;
			selected = items_.get(0);
		}

		if(_crossplatformVersion < 2) {
			if(hasGroups)
				_dialogSelectParking = CxDialogs.singleChoiceGrouped(
						getActivity(),
						message,
						items_,
						index_,
						true,
						new Action1<Parking>() {
	
							@Override
							public void perform(Parking item_) {
								okAction_.perform(items_.indexOf(item_));
							}
						},
						cancelAction_,
						PARKING_GET_GROUP,
						R.drawable.art_655_flag1_disabled,
						R.drawable.art_655_flag1,
						getExpandParkings());
			else
				_dialogSelectParking = CxDialogs.singleChoice(
						getActivity(),
						message,
						items_,
						index_,
						true,
						PARKING_CONVERTER, okAction_, cancelAction_);
		} else {
			if(hasGroups) {
				// The newer dialogs also receive the EXPAND_PARKINGS and PARKINGS_PER_ROW
				// parameter values read through getExpandParkings and getParkingsPerRow.
				CxGroupDialogSingleChoiceGrouped<Parking> dialog = new CxGroupDialogSingleChoiceGrouped<Parking>(
						getActivity(),
						true,
						message, 
						items_,
						selected,// Элемент, а не индекс.
						new Action1<Parking>() {
							@Override
							public void perform(Parking item_) {
								okAction_.perform(items_.indexOf(item_));
							}
						},
						cancelAction_,
						PARKING_GET_GROUP,
						-1, -1, -1,
						getExpandParkings(),
						getParkingsPerRow()) {
							
						@Override
						protected Parking[] createItemsArray(int size_) {
							return new Parking[size_];
						}
				};
				dialog.show();
				_dialogSelectParking = dialog;
			}
			else {
				CxDialogSingleChoiceGrouped<Parking> dialog = new CxDialogSingleChoiceGrouped<Parking>(
					getActivity(),
					true,
					message, 
					items_,
					selected,// Элемент, а не индекс.
					okAction_,
					cancelAction_,
					getParkingsPerRow()) {

						@Override
						protected Parking[] createItemsArray(int itemsPerRow_) {
							return new Parking[itemsPerRow_];
						}
				};
				dialog.show();
				_dialogSelectParking = dialog;
			}
		}
	}
	
	/**
	 * Asks the driver to take an order from distribution. Arrival times are requested when the
	 * service requires a time or when trading applies; with times, a list opens and only positive
	 * IDs take the order. Without times, the GET_FROM_DISTRIBUTION_CONFIRMATION parameter chooses
	 * between a confirmation and taking the order at once with arrival time ID 1. A null order
	 * throws, and an Unknown order state is logged and ignored.
	 */
	public void showGetOrderFromDistributionDialog(final Order order_, boolean withTrading_) {
		
		if(order_ == null)
			throw new CxNullArgumentException("order_");
		
		if(order_.State == OrderStates.Unknown) {
			CxLog.w("UI: Unable to show get order from distribution dialog (Order.State = Unknown, Order: {0})", order_);
			return;
		}
		
		closeArrivalTimeDialog();

		final long idOrder = order_.ID;
		final String orderInfo = order_.Name;
		String message = new StringBuilder("Принять: ").append(orderInfo == null ? "<Нет информации о заказе>" : orderInfo).append("?").toString();
		String arrivalTimesData = null;
		boolean mustChooseTime = serviceCallBool("Taxi.GetMustChooseTime");
		boolean withTrading = withTrading_ && serviceCallBool("Taxi.UseOrderTrading");
		// withTrading_ counts only when the service also reports that order trading is used.
		if(mustChooseTime || withTrading)
			arrivalTimesData = (String)serviceCallSingle("Taxi.GetArrivalTimes");
		if(arrivalTimesData != null && arrivalTimesData.length() > 0) {
			try {
				final List<NamedItem> items = BinaryRWHelper.readCollection(
						Base64.decodeLines(arrivalTimesData),
						DataHelper.NAMED_ITEM_READER);
				if(items.isEmpty())
					items.add(new NamedItem(1, "Принять"));
				_dialogArrivalTime = CxDialogs.singleChoiceClosable(
						getActivity(),
						message,
						items,
						0,
						CxDialogs.CONVERTER_NAMED_ITEM,
						new Action1<Integer>() {
							@Override
							public void perform(Integer index_) {
								NamedItem item = items.get(index_);
								if(item.ID > 0)
									getOrderFromDistribution(idOrder, item.ID, orderInfo);
							}
						},
						null);
			}
			catch (IOException e) {
				// Closes any arrival-time dialog before the decode failure is rethrown unchecked.
				closeArrivalTimeDialog();
				throw new CxException(e, "Unable to read times of arrival data");
			}
		}
		else if(getParamBool("GET_FROM_DISTRIBUTION_CONFIRMATION"))
			_dialogArrivalTime = CxDialogs.confirm(
					getActivity(),
					message, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getOrderFromDistributionWithoutArrivalTime(idOrder, orderInfo);
						}
					});
		else
			getOrderFromDistributionWithoutArrivalTime(idOrder, orderInfo);
	}

	private void getOrderFromDistributionWithoutArrivalTime(long idOrder_,
			final String orderInfo_) {
		getOrderFromDistribution(idOrder_, 1, orderInfo_);
	}
	
	public void closeDialogSelectArea()
	{
		Dialog dialog = _dialogSelectArea;
		_dialogSelectArea = null;
		if(dialog != null)
			dialog.dismiss();
	}
	
	/**
	 * Sends the chosen area to the taximeter only for a non-negative index, and only when the
	 * order is Running, or is Waiting or MovingTo with isSetRunning_ true. Example: index 1 while
	 * Waiting with isSetRunning_ false sends nothing. The area dialog is closed in every case.
	 */
	public void setCurrentArea(Integer index_, List<NamedItem> areas_, boolean isSetRunning_)
	{
		closeDialogSelectArea();
		Integer currentOrderState = getCurrentOrderState();
		boolean isValidIndex = index_ != null && index_ >= 0;
		boolean updateArea =
			currentOrderState == OrderStates.Running
			|| isSetRunning_ && (currentOrderState == OrderStates.Waiting
								 || currentOrderState == OrderStates.MovingTo);
		if(isValidIndex && updateArea)
			serviceCall("Taxi.SetTaximeterCurrentArea", new ParamValue("IDArea", areas_.get(index_).ID));
	}
	
	public void showSelectAreaDialog(Long currentArea, List<NamedItem> areas_, Action2<List<NamedItem>, Integer> okAction_) {
		showSelectAreaDialog(currentArea, areas_, okAction_, null);
	}
	
	/**
	 * A single area is taken at once without a dialog. Otherwise the dialog preselects the
	 * position of currentArea, or the first entry when it is absent.
	 */
	public void showSelectAreaDialog(Long currentArea, final List<NamedItem> areas_, final Action2<List<NamedItem>, Integer> okAction_, Action1<Boolean> cancelAction_) {
		closeDialogSelectArea();
		if(areas_.size() == 1)
			okAction_.perform(areas_, 0);
		else
			_dialogSelectArea = CxDialogs.singleChoiceClosable(
				getActivity(),
				"Выберите режим",
				areas_,
				getItemIndexOrZero(areas_, currentArea),
				CxDialogs.CONVERTER_NAMED_ITEM,
				new Action1<Integer>() {
					@Override
					public void perform(Integer index_) {
						okAction_.perform(areas_, index_);
					}
				},
				cancelAction_);
	}
	
	/**
	 * Returns null for null or empty data and after a read error, which also shows a toast;
	 * _menuNewOrder treats null as no areas.
	 */
	public List<NamedItem> getTaximeterAreas(String data) {
		List<NamedItem> list = null;
		if(data != null) {
			try {
				if(data.length() != 0)
					list = BinaryRWHelper.readCollection(Base64.decodeLines(data), DataHelper.NAMED_ITEM_READER);
			} catch(IOException e) {
				CxLog.w(e, "Unable to deserialize taximeter areas");
				showToast("Ошибка при получении режимов таксометра");
			}
		}
		return list;
	}
	
	protected void closeArrivalTimeDialog() {
		Dialog dialog = _dialogArrivalTime;
		_dialogArrivalTime = null;
		if(dialog != null)
			dialog.dismiss();
	}
	
	protected void closeSelectParkingDialog() {
		Dialog dialog = _dialogSelectParking;
		_dialogSelectParking = null;
		if(dialog != null)
			dialog.dismiss();
	}
	
	protected void closeSelectInfoDialog() {
		Dialog dialog = _dialogSelectInfo;
		_dialogSelectInfo = null;
		if(dialog != null)
			dialog.dismiss();
	}
	
	protected void closeInfoDialog() {
		Dialog dialog = _dialogInfo;
		_dialogInfo = null;
		if(dialog != null)
			dialog.dismiss();
	}
	
	/**
	 * Closes the dialog before the call. On error, the dialog reappears only while the car is
	 * still Assigned with a current order.
	 */
	protected void acceptAssignedOrder(Long idOrder_, long idArrivalTime_) {
		closeArrivalTimeDialog();
		startCall("Taxi.AcceptAssignedOrder", new ServiceCallCB(_me) {
				@Override
				public void onError(String message_) {
					super.onError(message_);
					// При ошибке повторно показываем диалог назначенного заказа.
					if(getCurrentOrder() != null && getCurrentState() == CarStates.Assigned)
						showAssignedOrderDialog();
				}
			},
			new ParamValue("IDOrder", idOrder_),
			new ParamValue("IDArrivalTime", idArrivalTime_));
	}
	
	/**
	 * Sends the order ID, the arrival time ID and the order text in one call.
	 */
	protected void getOrderFromDistribution(Long idOrder_, long idArrivalTime_, String orderInfo_) {
		closeArrivalTimeDialog();
		startCall("Taxi.GetOrderFromDistribution",
			new ParamValue("IDOrder", idOrder_),
			new ParamValue("IDArrivalTime", idArrivalTime_),
			new ParamValue("OrderInfo", orderInfo_));
	}
	
	protected void refuseAssignedOrder(Long idOrder_) {
		closeArrivalTimeDialog();
		startCall("Taxi.RefuseAssignedOrder", new ServiceCallCB(_me) {
			@Override
			public void onError(String message_) {
				super.onError(message_);
				// При ошибке повторно показываем диалог назначенного заказа.
				if(getCurrentOrder() != null && getCurrentState() == CarStates.Assigned)
					showAssignedOrderDialog();
			}
		},
		new ParamValue("IDOrder", idOrder_));
	}

	protected Long getIDDriver() {
		return serviceCallLong("Taxi.GetIDDriver");
	}
	
	protected Long getCurrentCar() {
		return serviceCallLong("Taxi.GetIDCurrentCar");
	}
	
	public Long getCurrentOrder() {
		return serviceCallLong("Taxi.GetIDCurrentOrder");
	}
	
	public Integer getCurrentOrderState() {
		return serviceCallInt("Taxi.GetCurrentOrderState");
	}
	
	/**
	 * Formats the cost with two decimals in the default locale, e.g. 123.456 gives 123.46, and a
	 * missing cost gives 0.00.
	 */
	public String getCurrentOrderCostText() {
		Double cost = getCurrentOrderCost();
		return MessageFormat.format("{0,number,0.00}", cost == null ? 0 : cost);
	}
	
	public String getCurrentOrderDiscountedCostText() {
		Double cost = getCurrentOrderDiscountedCost();
		return MessageFormat.format("{0,number,0.00}", cost == null ? 0 : cost);
	}
	
	public Date getStateChangeTime() {
		return serviceCallDate("Taxi.GetCurrentOrderStateChangeTime");
	}
	
	public Date getDeliveryTime() {
		return serviceCallDate("Taxi.GetCurrentOrderDeliveryTime");
	}
	
	public String getClientNotificationInfo() {
		return serviceCallStr("Taxi.GetClientNotificationInfo");
	}

	public String getTaximeterDetail() {
		return serviceCallStr("Taxi.GetTaximeterDetail");
	}

	/**
	 * Never returns null, so the MessageFormat calls in setupByState get an empty string instead.
	 */
	public String getParkingInfoNotNull() {
		String result = serviceCallStr("Taxi.GetCurrentParkingInfo");
		return result == null ? "" : result;
	}
	
	public Boolean canSendMessages() {
		return serviceCallBool("Taxi.CanSendMessages");
	}
	
	/**
	 * Always true, so chat visibility in the setView methods depends only on the connection.
	 */
	private Boolean showChat() {
		return true;
	}
	
	private Boolean canReserveOrders() {
		return serviceCallBool("Taxi.CanReserveOrders");
	}
	
	public String getCurrentOrderInfo() {
		return serviceCallStr("Taxi.GetCurrentOrderInfo");
	}

	public Double getCurrentOrderCost() {
		return serviceCallDouble("Taxi.GetCurrentOrderCost");
	}

	public Double getCurrentOrderDiscountedCost() {
		return serviceCallDouble("Taxi.GetCurrentOrderDiscountedCost");
	}

	public boolean hasTaximeter() {
		return serviceCallBool("Taxi.HasTaximeter");
	}
	
	public boolean hasCurrentOrderTaxTaxriff() {
		return serviceCallBool("Taxi.HasCurrentOrderTaxTaxriff");
	}

	public boolean hasTaximeterAreas() {
		return serviceCallBool("Taxi.HasTaximeterAreas");
	}
	
	public Double getCurrentOrderDistance() {
		return serviceCallDouble("Taxi.GetCurrentOrderDistance");
	}

	public boolean hasDiscountCard() {
		return serviceCallBool("Taxi.HasDiscountCard");
	}
	
	public boolean isTaximeterActive() {
		return serviceCallBool("Taxi.IsTaximeterActive");
	}

	/**
	 * Checks the connection first, so no service call is made without one.
	 */
	public boolean isServiceActive() {
		return ServiceHelper.hasServiceConnection() && serviceCallBool("Common.IsServiceActive");
	}
	
	public int getServiceCPVersion() {
		return serviceCallInt("Taxi.GetCPVersion");
	}

	public Boolean getExpandParkings() {
		return getParamBool("EXPAND_PARKINGS");
	}

	public Integer getParkingsPerRow() {
		return getParamInt("PARKINGS_PER_ROW");
	}

	/**
	 * Linear search for the item whose ID equals id_. Returns its position, or 0 when not found or
	 * when either argument is null. Example: IDs 5, 7, 9 with id_ 7 give 1, and with id_ 8 give 0.
	 */
	public static int getItemIndexOrZero(List<NamedItem> items_, Long id_) {
		int index = 0;
		if(items_ != null && id_ != null)
			for(NamedItem item : items_) {
				if(id_.equals(item.ID))
					return index;
				++index;
			}
		return 0;
	}

	/**
	 * Feature index 1 or higher enables brightness control and the news menu item.
	 */
	private boolean hasFeatures1() {
		return serviceCallInt("Taxi.GetFeaturesIndex") >= 1;
	}

	/**
	 * The first call always fetches. Example: after a fetch at 10.0 s, a call at 13.0 s returns
	 * the cached map and a call at 15.5 s fetches again.
	 */
	public Map<String, Object> getCachedLocation() {
		Date now = new Date();
		// Местоположение запрашивается у службы не чаще раза в 5 секунд.
		if(_locationUpdateTime == null || (_locationUpdateTime.getTime() + 5000) < now.getTime()) {
			_location = serviceCallAsMap("Taxi.GetLocation");
			_locationUpdateTime = now;
		}
		return _location;
	}

	/**
	 * Reloads when there is no cached list, the list is empty, or the service's CRC differs from
	 * the stored one. Data shorter than four characters returns the previous list, and a read
	 * error shows a toast and returns null. Otherwise the cached list is returned without a
	 * download.
	 */
	public List<Parking> getCachedParkings() {
		Integer crc = serviceCallInt("Taxi.GetParkingsCRC");
		String syncDataStr = null;
		if(_parkings == null || _parkings.isEmpty() || !CxComparer.isEqual(_parkingsCRC, crc)) {
			_parkingsCRC = crc;
			syncDataStr = serviceCallStr("Taxi.GetParkingsList");
			if(syncDataStr == null || syncDataStr.length() < 4)
				return _parkings;
			// A new list is created before reading, so a reload never adds to the old entries.
			_parkings = new ArrayList<Parking>();
			try {
				BinaryRWHelper.readCollection(Base64.decodeLines(syncDataStr), _parkings, READER_PARKING_INFO);
			}
			catch (java.io.IOException e) {
				CxLog.w(e, "UI: Unable to update parkings");
				showToast("Не удалось загрузить информацию о стоянках");
				return null;
			}
		}
		return _parkings;
	}

	/**
	 * Applies value_ to the window and raises anything below MIN_BRIGHTNESS to it, e.g. 0.05
	 * becomes 0.1. Returns the applied float widened to double.
	 */
	private double setBrightness(double value_) {
		Window w = getActivity().getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.screenBrightness = (float)value_;
		if(lp.screenBrightness < MIN_BRIGHTNESS)
			lp.screenBrightness = (float)MIN_BRIGHTNESS;
		w.setAttributes(lp);
		return lp.screenBrightness;
	}
	
	/**
	 * Shared guard for the preference rows: it asks the service and shows a toast when the
	 * parameter cannot be set.
	 */
	private boolean checkCanSetParam(String name_) {
		boolean allowed = canSetParam(name_);
		if(!allowed)
			showToast("Функция недоступна для данной диспетчерской");
		return allowed;
	}
	
	private Boolean canSetParam(String name_) {
		return serviceCallBool("Common.CanSetParam", new ParamValue("NAME", name_));
	}
	
	/**
	 * Creates the acquiring object on first use from the service's acquiring type and login, and
	 * initializes it with an empty third argument. Once non-null it is reused; a null from the
	 * factory leaves the field null, so the next call tries again. The service calls go through
	 * Content, not through this instance.
	 */
	public AcquiringBase getAcquiring(UIContent Content) {
		if(Acquiring == null)
		{
			Integer acquiringType = Content.serviceCallInt("Taxi.GetAcquiringType");
			String login = Content.serviceCallStr("Taxi.GetAcquiringLogin");
			Acquiring = AcquiringFactory.CreateAcquiring(acquiringType);
			if (Acquiring != null)
				Acquiring.Initialize(Content, login, "");
		}
		return Acquiring;
	}

}
