/*
 * Shows a trip's pickup and destination addresses as an expandable list group and hands a tapped
 * address to an external map or navigation app. The group's only child fetches the addresses from
 * the owner service as Base64 text and decodes it into AddressesInfo. It then rebuilds a
 * LinearLayout with one row per address. A tap goes to onAddressClick, which picks a handler from
 * the PREF_NAVI_SYSTEM setting and the PREF_ADDRESS_CLICK_ACTION setting (0 asks the driver, 1
 * builds a route, 2 shows the point). Before starting an intent, the code checks that some
 * installed app can resolve it.
 */
package ru.cylevel.cx.android.taxi.driver.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.android.common.ui.MainTabs;
import ru.cylevel.cx.android.common.ui.list.CxListDataItem;
import ru.cylevel.cx.android.common.ui.list.CxListItem;
import ru.cylevel.cx.android.common.ui.list.CxListSeparatorLight;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListChildItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItemTextImage;
import ru.cylevel.cx.android.common.utils.Base64;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;
import ru.cylevel.cx.android.taxi.driver.utils.AddressAction;
import ru.cylevel.cx.android.taxi.driver.utils.NaviSystems;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressesInfo;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action1;

/**
 * Group header with a fixed label and home icon; its content is one Child instance that holds all
 * the address rows.
 */
public class CxGroupItemAddresses extends CxExpandableListGroupItemTextImage<CxExpandableListChildItem> {

	/**
	 * The owner is handed straight to Child, whose constructor throws CxNullArgumentException when
	 * it is null.
	 */
	public CxGroupItemAddresses(final UIContent owner_) {
		super("Адреса",
			new Child(owner_),
			R.layout.cx_list_item_with_left_image,
			R.drawable.art_612_home
		);
	}
	
	/**
	 * The cast holds because the constructor always supplies a Child as the group's child.
	 */
	@Override
	public void refresh() {
		((Child)getChild()).refresh();
	}
	
	/**
	 * Child lives as long as the group; it keeps the root layout from setupView so that later
	 * refresh calls can rebuild the rows in place.
	 */
	static class Child implements CxExpandableListChildItem {

		/**
		 * Each separator object is created once and reused on every rebuild; addView inflates a
		 * fresh view for it each time.
		 */
		private final CxListSeparatorLight SEPARATOR_DELIVERY = new CxListSeparatorLight("Подача");
		private final CxListSeparatorLight SEPARATOR_DESTINATIONS = new CxListSeparatorLight("Доставка");
		
		/**
		 * Holds the most recent result of getAddresses, which overwrites it on every call and sets
		 * it to null when the service returns null or an empty string.
		 */
		private AddressesInfo _addresses;
		
		private final UIContent _owner;
		/**
		 * Stays null until setupView runs, and refreshData does nothing while it is null.
		 */
		private LinearLayout _rootView;
		
		Child(final UIContent owner_) {
			if (owner_ == null)
				throw new CxNullArgumentException("owner_");
			_owner = owner_;
		}

		/**
		 * Rebuilds only when the service answers exactly Boolean.TRUE; a null or false answer
		 * leaves the current rows untouched.
		 */
		public void refresh() {
			if (Boolean.TRUE.equals(_owner.serviceCallBool("Taxi.ShouldReloadAddresses")))
				refreshData(getAddresses());
		}

		@Override
		public int getLayoutID() {
			return R.layout.cx_list_child_item_addresses;
		}

		@Override
		public void setupView(View view_) {
			// The root is stored first because refreshData draws into it.
			_rootView = (LinearLayout)view_.findViewById(R.id.layout_content_root);
			refreshData(getAddresses());
		}

		/**
		 * Row taps are handled by listeners attached to each row in refreshData, not here.
		 */
		@Override
		public void onClick(View v) {
			
		}

		@Override
		public boolean hasButton() {
			return false;
		}

		@Override
		public int getButtonID() {
			return -1;
		}
		
		

		/**
		 * Decodes Base64 text into bytes and reads them into a new AddressesInfo. If the read
		 * throws IOException, the driver sees a toast, but the instance created before the read is
		 * still returned, so callers get a non-null object.
		 */
		public AddressesInfo getAddresses() {
			final String strData = _owner.serviceCallStr("Taxi.GetAddresses");
			_addresses = strData == null || strData.length() == 0 ? null : new AddressesInfo();
			if (_addresses != null) {
				try {
					BinaryRWHelper.read(Base64.decodeLines(strData), _addresses);
				} catch (IOException e) {
					CxLog.w(e, "Unable to decode AddressesInfo");
					_owner.showToast("Ошибка при чтении информации о адресах");
				}
			}
			return _addresses;
		}
		
		/**
		 * Clears the root and rebuilds it in a fixed order: the pickup separator and row, then the
		 * destination separator and one row per destination. A placeholder layout is inflated when
		 * neither section is added, including when addresses_ is null.
		 */
		private void refreshData(final AddressesInfo addresses_) {
			if (_rootView == null)
				return;
			_rootView.removeAllViews();
			final LayoutInflater inflater = this._owner.getActivity().getLayoutInflater();
			
			boolean hasContent = false;

			if (addresses_ != null) {
				
				// A pickup entry without a Name counts as absent and adds no section.
				if (addresses_.Delivery != null && addresses_.Delivery.Name != null) {
					hasContent = true;
					addView(inflater, SEPARATOR_DELIVERY);
					addView(inflater, new CxListDataItem(addresses_.Delivery))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onAddressClick(addresses_.Delivery);
							}
						});
				}
				
				// An empty destination array adds nothing, so it cannot leave a separator with no
				// rows under it.
				if (addresses_.Destinations != null && addresses_.Destinations.length > 0) {
					hasContent = true;
					addView(inflater, SEPARATOR_DESTINATIONS);
					
					// The loop variable is final, so each listener captures its own address rather
					// than the last one.
					for (final AddressInfo address : addresses_.Destinations) {
						addView(inflater, new CxListDataItem(address))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									onAddressClick(address);
								}
							});
					}
					
				}
			}
			
			// The placeholder is inflated directly into the root, since no other row was added.
			if (!hasContent) {
				inflater.inflate(R.layout.cx_list_item_no_addresses, _rootView);
			}
		}
		
		/**
		 * Inflates the item's layout with no parent, lets the item configure the view, then sets
		 * its text. A textViewID of -1 means the item has no text view. Returns the view so the
		 * caller can attach a click listener.
		 */
		private View addView(LayoutInflater inflater_, CxListItem listItem_) {
			final View view = inflater_.inflate(listItem_.getViewLayoutID(), null);
			listItem_.setupView(view);
			final int textViewID = listItem_.getTextViewID();
			final TextView tv = (TextView)(textViewID == -1 ? null : view.findViewById(textViewID));
			if (tv != null)
				tv.setText(listItem_.getItemText());
			_rootView.addView(view);
			return view;
		}

		/**
		 * Package and action names of the external apps this class targets; intents are limited to
		 * these packages with setPackage.
		 */
		private static final String APP_YANDEXNAVI = "ru.yandex.yandexnavi";
		private static final String INTENT_NAME_YANDEXNAVI_SHOW = "ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP";
		private static final String INTENT_NAME_YANDEXNAVI_ROUTE = "ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP";
		
		private static final String APP_YANDEXMAPS = "ru.yandex.yandexmaps";
		private static final String INTENT_NAME_YANDEXMAPS_SHOW = "ru.yandex.yandexmaps.action.SHOW_POINT_ON_MAP";
		private static final String INTENT_NAME_YANDEXMAPS_SEARCH = "ru.yandex.yandexmaps.action.SEARCH_ON_MAP";
		private static final String INTENT_NAME_YANDEXMAPS_ROUTE = "ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP";
		
		private static final String APP_CITIGUIDE = "cityguide.probki.net.CityGuide";
		private static final String APP_CITIGUIDE_TAXI = "cityguide.probki.net.taxi";
		
		/**
		 * Chooses the handler from PREF_NAVI_SYSTEM. Any Throwable raised while building or
		 * sending the intent is caught and reported with a toast. Callbacks from the dialogs run
		 * later, outside this try block.
		 */
		final void onAddressClick(final AddressInfo address_) {
			if (address_ == null)
				return;
			
			// Both coordinates must be present; one alone counts as no coordinates.
			final boolean hasLatLon = address_.Lat != null && address_.Lon != null;
			
			final int naviSystem = _owner.getParamInt("PREF_NAVI_SYSTEM");
			final Integer addressAction = _owner.getParamInt("PREF_ADDRESS_CLICK_ACTION");

			final MainTabs activity = _owner.getActivity();
			
			try {
				switch (naviSystem) {
					// Without coordinates, the CityGuide handler cannot be used. The driver is
					// asked to confirm copying the address name to the clipboard and opening the
					// app instead.
					case NaviSystems.CityGuide : // CG
						if (!hasLatLon)
							showNoLatLonDialog(
								activity, 
								naviSystem, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										copyAndOpenCG(address_, activity);
									}
								}
							);
						else
							performCG(addressAction, address_);
						break;
						
					// The Yandex Maps path checks coordinates itself and falls back to a text
					// search, so no confirmation dialog is needed here.
					case NaviSystems.YandexMaps : // YM
						performYM(address_, activity, addressAction);
						break;
						
					case NaviSystems.YandexNavi : // YN
						if (!hasLatLon)
							showNoLatLonDialog(
								activity, 
								naviSystem, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										copyAndOpenYN(address_, activity);
									}
								}
							);
						else
							performYN(addressAction, address_);
						break;
						
					case NaviSystems.GoogleMaps : // GM
						// Action 0 asks the driver. Dialog index 0 becomes action 1 (route) and
						// any other index becomes 2 (show); the other handlers below use the same
						// mapping.
						if (addressAction.intValue() == 0)
							showSelectAddressActionDialog(new Action1<Integer>() {
								@Override
								public void perform(Integer index_) {
									performGM(index_.intValue() == 0 ? 1 : 2, address_, hasLatLon);
								}
							});
						else
							performGM(addressAction, address_, hasLatLon);
						break;
						
						
					default :
						_owner.showToast("Не указана навигационная система");
				}
			} catch (Throwable ex) {
				_owner.showToast("Не удалось перейти к карте");
				CxLog.w(ex, "Error while sending intent");
			}
			
		}
		
		/**
		 * Builds a Google Maps URL and opens it with ACTION_VIEW. The current position is looked
		 * up only for action 1, and a route start is used only when both LAT and LON are present.
		 */
		final void performGM(int addressAction_, final AddressInfo address_, final boolean hasLatLon) {
			boolean draw = addressAction_ == 1, drawHasCoords = false, drawRequestPosition = false;
			Double drawLat = null, drawLon = null;
			if (draw) {
				final Map<String, Object> location = getLocation();
				drawRequestPosition = location != null;
				if (drawRequestPosition) {
					drawLat = (Double)location.get("LAT");
					drawLon = (Double)location.get("LON");
					drawHasCoords = drawLat != null && drawLon != null;
				}
			}
			
			String command;
			// With everything known, e.g. driver at 1.5,2.25 and address at 3.0,4.0, the URL is
			// ?saddr=1.500000,2.250000&daddr=3.000000,4.000000.
			if (hasLatLon && drawHasCoords) {
				command = String.format(Locale.US, "http://maps.google.com/?saddr=%1.6f,%1.6f&daddr=%1.6f,%1.6f", drawLat, drawLon, address_.Lat, address_.Lon);
			} else if (hasLatLon) {
				// Routing without a current position gives only a destination (daddr), so the maps
				// app picks the start; showing uses a plain q= point query.
				if (draw)
					command = String.format(Locale.US, "http://maps.google.com/?daddr=%1.6f,%1.6f", address_.Lat, address_.Lon);
				else
					command = String.format(Locale.US, "http://maps.google.com/?q=%1.6f,%1.6f", address_.Lat, address_.Lon);
			} else {
				// With no coordinates, the encoded address name is sent as a search query whatever
				// the action.
				command = "http://maps.google.com/?q=" + Uri.encode(address_.Name);
			}
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
			_owner.getActivity().startActivity(intent);
			CxLog.w("Sending intent to navigation system: " + command);
		}
		
		/**
		 * Returns a map whose LAT and LON values are read as Double; the map itself may be null.
		 */
		private Map<String, Object> getLocation() {
			return _owner.serviceCallAsMap("Taxi.GetLocation");
		}

		/**
		 * Sends a CityGuide command as EXTRA_TEXT. Action 0 opens the choice dialog and calls back
		 * into this method with 1 or 2.
		 */
		final void performCG(int addressAction_, final AddressInfo address_) {
			if (addressAction_ == 0)
				showSelectAddressActionDialog(new Action1<Integer>() {
					@Override
					public void perform(Integer index_) {
						performCG(index_.intValue() == 0 ? 1 : 2, address_);
					}
				});
			else {
				Intent intent = createCGIntent(true);

				final Map<String, Object> location = getLocation();
				Double lat = location == null ? null : (Double)location.get("LAT");
				Double lon = location == null ? null : (Double)location.get("LON");
				// no current position: use the address itself
				if (lat == null || lon == null) {
					lat = address_.Lat;
					lon = address_.Lon;
				}
				String command;
				// Action 1 clears the old route, sets the address as route point 1 and views the
				// position, e.g. "cgcmd delroute setroute 1 3.000000 4.000000 view 1.500000
				// 2.250000 0 0"; action 2 sends only the view part.
				if (addressAction_ == 1)
					command = String.format(Locale.US, "cgcmd delroute setroute 1 %f %f view %f %f 0 0", address_.Lat, address_.Lon, lat, lon);
				else
					command = String.format(Locale.US, "cgcmd view %f %f 0 0", lat, lon);
				intent.putExtra(Intent.EXTRA_TEXT, command);
				
				CxLog.w("Sending intent to navigation system: {0} {1}", APP_CITIGUIDE, command);
				// The taxi package is tried first without a toast; only the fallback to the other
				// package reports a missing app.
				if (!checkInstalledAndStart(NaviSystems.CityGuide, _owner.getActivity(), intent, false)) {
					intent = createCGIntent(false);
					intent.putExtra(Intent.EXTRA_TEXT, command);
					CxLog.w("Sending intent to navigation system: {0} {1}", APP_CITIGUIDE_TAXI, command);
					checkInstalledAndStart(NaviSystems.CityGuide, _owner.getActivity(), intent, true);
				}
			}
		}
		
		/**
		 * Reads the current position before deciding, because the dialog is worth showing only
		 * when a route from that position is possible.
		 */
		private void performYM(final AddressInfo address_, final MainTabs activity, final Integer addressAction) {
			final boolean hasLatLon = address_.Lat != null && address_.Lon != null;
			
			Double drawLat = null, drawLon = null;
			boolean drawRequestPosition = false;
			
			// if has lat/lon and draw address is selected by user
			// navigate from current position
			final Map<String, Object> location = getLocation();
			drawRequestPosition = location != null;
			if (drawRequestPosition) {
				drawLat = (Double)location.get("LAT");
				drawLon = (Double)location.get("LON");
			}
			
			// Final copies let the anonymous dialog callback below use the coordinates.
			final Double fromLon = drawLon, fromLat = drawLat;
			boolean drawHasCoords = drawLat != null && drawLon != null;
			
			// если нет координат, то просто ищем текст в навигационной системе
			if (!hasLatLon)
				serachYM(address_, activity);
			else if (drawHasCoords && addressAction.intValue() == 0)
				showSelectAddressActionDialog(new Action1<Integer>() {
					@Override
					public void perform(Integer index_) {
						routeOrShowYM(index_.intValue() == 0 ? 1 : 2, address_, fromLat, fromLon);
					}
				});
			else
				routeOrShowYM(addressAction, address_, drawLat, drawLon);
				
		}
		
		/**
		 * A route needs both start coordinates and action 1; every other combination shows the
		 * point instead.
		 */
		final void routeOrShowYM(int addressAction_, final AddressInfo address_, Double drawLat_, Double drawLon_) {
			if (drawLat_ != null && drawLon_ != null && addressAction_ == 1)
				routeYM(address_, _owner.getActivity(), drawLat_, drawLon_);
			else
				showPointYM(address_, _owner.getActivity());
		}

		/**
		 * Action 1 sends only the destination (lat_to/lon_to) to the navigator's build-route
		 * action; action 2 shows the point at zoom 14 with the address name as its description.
		 */
		final void performYN(int addressAction_, final AddressInfo address_) {
			if (addressAction_ == 0)
				showSelectAddressActionDialog(new Action1<Integer>() {
					@Override
					public void perform(Integer index_) {
						performYN(index_.intValue() == 0 ? 1 : 2, address_);
					}
				});
			else {
				Intent i;
				if (addressAction_ == 1) {
					i = createBaseYNIntent(INTENT_NAME_YANDEXNAVI_ROUTE);
					i.putExtra("lat_to", address_.Lat);
					i.putExtra("lon_to", address_.Lon);
				}
				else {
					i = createBaseYNIntent(INTENT_NAME_YANDEXNAVI_SHOW);
					i.putExtra("lat", address_.Lat);
					i.putExtra("lon", address_.Lon);
					i.putExtra("zoom", 14);
					i.putExtra("desc", address_.Name);
				}
				CxLog.w("Sending intent to navigation system: {0} ({1})", i.getAction(), String.format(Locale.US, "%f : %f", address_.Lat, address_.Lon));
				checkInstalledAndStart(NaviSystems.YandexNavi, _owner.getActivity(), i, true);
			}
		}

		/**
		 * Single-choice dialog over AddressAction.DIALOG_ITEMS with item 0 preselected; the chosen
		 * index is passed to okAction_.
		 */
		private void showSelectAddressActionDialog(final Action1<Integer> okAction_) {
			CxDialogs.singleChoice(_owner.getActivity(), 
				"Выберите действие",
				AddressAction.DIALOG_ITEMS, 
				0, 
				true, 
				okAction_, 
				null
			);
		}
		
		/**
		 * Limits the intent to the navigator package so that no other app receives the action.
		 */
		private Intent createBaseYNIntent(final String action_) {
			Intent i = new Intent(action_);
			i.setPackage(APP_YANDEXNAVI);
			return i;
		}
		
		/**
		 * Sends the address name as the search text; used whenever the address has no coordinates.
		 */
		private void serachYM(AddressInfo address_, MainTabs activity_) {
			Intent i = new Intent(INTENT_NAME_YANDEXMAPS_SEARCH);
			i.setPackage(APP_YANDEXMAPS);
			i.putExtra("text", address_.Name);
			CxLog.w("Sending intent to navigation system: {0} ({1})", INTENT_NAME_YANDEXMAPS_SEARCH, address_.Name);
			checkInstalledAndStart(NaviSystems.YandexMaps, activity_, i, true);
		}
		
		/**
		 * The start coordinates are primitive doubles, so callers must pass non-null values;
		 * routeOrShowYM checks this before calling.
		 */
		private void routeYM(final AddressInfo address_, final MainTabs activity, final double fromLat, final double fromLon) {
			final Intent i = new Intent(INTENT_NAME_YANDEXMAPS_ROUTE);
			i.setPackage(APP_YANDEXMAPS);
			i.putExtra("lat_from", fromLat);
			i.putExtra("lon_from", fromLon);
			i.putExtra("lat_to", address_.Lat);
			i.putExtra("lon_to", address_.Lon);
			CxLog.w("Sending intent to navigation system: {0} ({1})", INTENT_NAME_YANDEXMAPS_ROUTE, String.format(Locale.US, "%f : %f -> %f : %f", fromLat, fromLon, address_.Lat, address_.Lon), true);
			checkInstalledAndStart(NaviSystems.YandexMaps, activity, i, true);
		}

		/**
		 * Sends the address coordinates and name to the maps app's show-point action.
		 */
		private void showPointYM(AddressInfo address_, MainTabs activity) {
			Intent i = new Intent(INTENT_NAME_YANDEXMAPS_SHOW);
			i.setPackage(APP_YANDEXMAPS);
			i.putExtra("lat", address_.Lat);
			i.putExtra("lon", address_.Lon);
			i.putExtra("desc", address_.Name);
			CxLog.w("Sending intent to navigation system: {0} ({1} {2})", INTENT_NAME_YANDEXMAPS_SHOW, address_.Name, String.format(Locale.US, "%f : %f", address_.Lat, address_.Lon));
			checkInstalledAndStart(NaviSystems.YandexMaps, activity, i, true);
		}
		
		/**
		 * Copies the name to the clipboard, then sends the route action with no extras only to
		 * bring the navigator up, so the driver can paste the address there.
		 */
		final void copyAndOpenYN(final AddressInfo address_, final MainTabs activity) {
			copyToClipBoard(activity, address_.Name);
			Intent i = new Intent(INTENT_NAME_YANDEXNAVI_ROUTE);
			i.setPackage(APP_YANDEXNAVI);
			CxLog.w("Sending intent to navigation system: {0} (null : null Just to open application)", INTENT_NAME_YANDEXNAVI_ROUTE);
			checkInstalledAndStart(NaviSystems.YandexNavi, activity, i, true);
		}
		
		/**
		 * Copies the name, then sends a bare "cgcmd" to open the app. Here the non-taxi package is
		 * tried first and the taxi package second, the reverse of the order in performCG.
		 */
		final void copyAndOpenCG(final AddressInfo address_, final MainTabs activity) {
			copyToClipBoard(activity, address_.Name);
			final Intent intent = createCGIntent(false);
			String command = "cgcmd";
			intent.putExtra(Intent.EXTRA_TEXT, command);
			if (!checkInstalledAndStart(NaviSystems.CityGuide, activity, intent, false)) {
				final Intent intent2 = createCGIntent(true);
				intent2.putExtra(Intent.EXTRA_TEXT, command);
				checkInstalledAndStart(NaviSystems.CityGuide, activity, intent2, true);
			}
		}

		/**
		 * CityGuide commands travel as ACTION_SEND with a custom MIME type; callers put the
		 * command text in EXTRA_TEXT.
		 */
		private Intent createCGIntent(boolean isTaxi_) {
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setPackage(isTaxi_ ? APP_CITIGUIDE_TAXI : APP_CITIGUIDE);
			intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
			return intent;
		}

		/**
		 * Builds a confirmation message that names the selected system from NaviSystems.ITEMS;
		 * confirming runs okAction_.
		 */
		private static void showNoLatLonDialog(Activity activity_, int naviSystem_, DialogInterface.OnClickListener okAction_) {
			String message = "Для адреса не заданы координаты.\nСкопировать адрес в буфер обмена";			
			message += naviSystem_ < 0 
					&& NaviSystems.ITEMS.length >= naviSystem_ 
					? "?" 
					: " и запустить " + NaviSystems.ITEMS[naviSystem_] + "?";
						
			CxDialogs.confirm(activity_, 
				message,
				okAction_
			);
		}

		/**
		 * Uses the legacy android.text.ClipboardManager, whose setText stores plain text.
		 */
		private void copyToClipBoard(final MainTabs activity, String text_) {
			// copy to clipboard
			ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
			clipboard.setText(text_);
		}

		/**
		 * Starts the intent only when the check passes, and returns whether it did, so callers can
		 * try another package.
		 */
		private boolean checkInstalledAndStart(int naviSystem_, MainTabs activity, Intent intent, boolean showToast_) {
			if (checkNaviSystemInstalled(activity, intent, naviSystem_, showToast_)) {
				activity.startActivity(intent);
				return true;
			}
			return false;
		}
		
		/**
		 * Treats an intent that no activity can resolve as a missing app. The toast is optional so
		 * that a first attempt can fail silently before a fallback.
		 */
		private boolean checkNaviSystemInstalled(final MainTabs activity, final Intent intent_, final int naviSystem_, final boolean showToast_) {
			PackageManager pm = activity.getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(intent_, 0);
			if (activities == null || activities.size() == 0) {
				if (showToast_)
					_owner.showToast("Приложение {0} не установлено", NaviSystems.ITEMS[naviSystem_]);
				return false;
			}
			return true;
		}
		
	}
	
}
