/*
 * Shows the driver's parkings as rows of several parkings each, with car and order counts and the
 * driver's current parking highlighted. If any parking has a caption, the rows go into an
 * expandable tree grouped by caption; otherwise they form a flat list. onShow clears the counts,
 * rebuilds the rows when the cached parkings or the per-row count changed, reads the default group
 * and starts two server data views. The reload callbacks of those views write counts into the
 * shared Parking objects and notify whichever adapter is active, while refresh polls the current
 * parking and the default group. Tapping a parking cell asks the server to make it current, and
 * its info button fetches extra text into a dialog.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableInfoListAdapter;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListChildItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItem;
import ru.cylevel.cx.android.common.ui.listex.GroupedItemsExListAdapterBase;
import ru.cylevel.cx.android.common.ui.listex.GroupedListItemBase;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.taxi.data.ParkingInfo;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.ItemConverter;
import ru.cylevel.cx.utils.ItemSelector;

public class PageParkings_1_2 extends CxViewPage {
    /**
     * Grouping key for raw parkings, passed to CxCollections.group in reloadItems.
     */
    public static ItemConverter<Parking, String> PARKING_INFO_GET_GROUP = new ItemConverter<Parking, String>() {

        public String convert(Parking item_) {
            return item_.GroupCaption;
        }
    };

    /**
     * Grouping key for built rows, handed to the tree adapter so it can place each row under its
     * caption.
     */
    public static ItemConverter<GroupedParkings, String> PARKINGS_INFO_GET_GROUP = new ItemConverter<PageParkings_1_2.GroupedParkings, String>() {

        public String convert(GroupedParkings item_) {
            return item_.GroupCaption;
        }
    };

    private final UIContent _owner;

    private ExpandableListView _exList;
    private List<Parking> _parkings;
    /**
     * Rows for flat mode; _adapterList holds this same list instance, so reloadItems clears and
     * refills it instead of replacing it.
     */
    private final ArrayList<CxExpandableListGroupItem> _listItems;
    private final CxExpandableInfoListAdapter _adapterList;
    /**
     * Rows per caption for tree mode; stays null until the first grouped rebuild.
     */
    private Map<String, List<GroupedParkings>> _groupedItems;

    private final GroupedItemsExListAdapterBase<GroupedParkings> _adapterTree;
    /**
     * Set by reloadItems; decides which adapter notifyDataSourceChanged and updateCurrentParking
     * work with.
     */
    private boolean _hasGroups;

    /**
     * Slots per row; reloadItems divides by it and allocates arrays of this length, so it must be
     * above zero.
     */
    private int _parkingsPerItem;
    private Long _idDefaultGroup;

    /**
     * Cached answer of the CanRequestParkingInfo service and when it was fetched; see
     * canRequestParkingInfo.
     */
    private boolean _canRequestParkingInfo;
    private Date _canRequestParkingInfoDate;
    private Long _idCurrentParking;

    /**
     * View without parameters whose data supplies both cars and orders counts for every parking it
     * lists.
     */
    private final GenericDataProxyWrapperUI<ParkingInfo> _viewParkingsInfo = new GenericDataProxyWrapperUI<ParkingInfo>("Taxi.ParkingInfo", "Taxi.Parkings.Info.Common", true) {

        @Override
        protected ParamValue[] getParameters() {
            return null;
        }

        @Override
        public void onError(boolean isConnectionError_, String message_) {
            if (isActive())
                _owner.getActivity().showToast("Не удалось обновить информацию о стоянках" + (message_ == null ? "" : ":\n" + message_));
        }

        @Override
        protected void beforeSubscribeOnDelta() {
            update();
        }

        @Override
        public void afterReload(DataProxy proxy_) {
            super.afterReload(proxy_);
            update();
        }

        // Common info resets all counts and writes them, then group info runs after it so its
        // order counts overwrite the common ones for parkings in the default group.
        private void update() {
            if (isActive()) {
                updateCommonInfo();
                updateGroupInfo();
                notifyDataSourceChanged();
            }
        }
    };

    /**
     * Carries the default group as IDGroup; startLoadParkingInfoViews starts it only when that ID
     * is non-null and non-zero.
     */
    private GenericDataProxyWrapperUI<ParkingInfo> _viewParkingsInfoByGroup = new GenericDataProxyWrapperUI<ParkingInfo>("Taxi.ParkingInfo", "Taxi.Parkings.Info.ByGroup", true) {

        @Override
        protected ParamValue[] getParameters() {
            return new ParamValue[] {
                new ParamValue("IDGroup", _idDefaultGroup)
            };
        }

        @Override
        public void onError(boolean isConnectionError_, String message_) {
            super.onError(isConnectionError_, message_);

            if (isActive())
                _owner.getActivity().showToast("Не удалось обновить количество заказов для группы" + (message_ == null ? "" : ":\n" + message_));
        }

        @Override
        protected void beforeSubscribeOnDelta() {
            update();
        }

        @Override
        public void afterReload(DataProxy proxy_) {
            super.afterReload(proxy_);
            update();
        }

        // Only group info is reapplied, so just order counts change here; cars counts keep what
        // the common view set.
        private void update() {
            if (isActive()) {
                updateGroupInfo();
                notifyDataSourceChanged();
            }
        }
    };

    public PageParkings_1_2(final UIContent owner_, final Context context_) {
        super(context_, R.drawable.art_655_flag1, R.string.title_page_parkings, "Parkings");
        _owner = owner_;

        _parkings = new ArrayList<Parking>();
        _listItems = new ArrayList<CxExpandableListGroupItem>();
        _adapterList = new CxExpandableInfoListAdapter(context_, _listItems);
        // The tree adapter renders each row with the parkings row layout and fills it through
        // GroupedParkings.setupView.
        _adapterTree = new GroupedItemsExListAdapterBase<PageParkings_1_2.GroupedParkings>(_context, PARKINGS_INFO_GET_GROUP, R.layout.dialog_single_choice_grouped_item, -1, R.drawable.art_655_flag1_disabled, R.drawable.art_655_flag1) {

            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // Selection is matched by reference, so the selected row must be one of the
                // objects now in _children; reloadItems sets it from the freshly built rows.
                final GroupedParkings child = _children.get(groupPosition).get(childPosition);
                final boolean selected = (child == _selectedItem);

                View view;
                if (!selected) {
                    view = _inflater.inflate(R.layout.cx_list_item_parkings, null);

                } else {
                    view = _inflater.inflate(R.layout.cx_list_item_parkings, null);
                }
                child.setupView(view);
                // Remembers the view of the highlighted row for the base adapter.
                if (selected)
                    _lastSelectedView = view;
                return view;

            }
        };
    }

    @Override
    public View createView(final ViewGroup parent_) {
        return inflate(parent_, R.layout.page_parkings);
    }

    @Override
    protected void onViewCreated(final View view_) {
        super.onViewCreated(view_);
        // _exList stays null until the view exists; every method touching it checks for null
        // first.
        _exList = (ExpandableListView) view_.findViewById(R.id.parkings_exlist);
    }

    @Override
    public void onShow() {
        super.onShow();

        // Counts are cleared before anything else so stale numbers show as "-" until the views
        // deliver fresh data.
        resetParkingsProperties();
        tryReload();
        notifyDataSourceChanged();

        updateIDDefaultGroup();
        startLoadParkingInfoViews();

        // If a view already holds data, it is applied at once rather than waiting for its next
        // reload callback.
        if (_viewParkingsInfo.hasView() || _viewParkingsInfoByGroup.hasView()) {
            updateCommonInfo();
            updateGroupInfo();
            notifyDataSourceChanged();
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        // Polled on each refresh so the highlight follows server-side changes of the current
        // parking.
        updateCurrentParking();

        // Loads restart only when the default group changed, so the group view picks up the new
        // IDGroup.
        if (updateIDDefaultGroup())
            startLoadParkingInfoViews();

    }

    /**
     * Returns true when the service returned a group ID that CxComparer.isEqual does not match
     * with the stored one; the new value is stored before returning.
     */
    private boolean updateIDDefaultGroup() {
        boolean changed = false;

        final Long idDefaultGroup = _owner.serviceCallLong("Taxi.GetDefaultGroupID");
        if (!CxComparer.isEqual(idDefaultGroup, _idDefaultGroup)) {

            _idDefaultGroup = idDefaultGroup;
            changed = true;
        }
        return changed;
    }

    private boolean startLoadParkingInfoViews() {
        // A null or zero ID means no default group; then only the common view starts and a warning
        // is logged. Returns true if either startLoad returned true.
        final boolean hasDefaultGroup = (_idDefaultGroup != null && _idDefaultGroup != 0);

        boolean start = _viewParkingsInfo.startLoad();
        if (hasDefaultGroup) {
            if (_viewParkingsInfoByGroup.startLoad())
                start = true;
        } else
            CxLog.w("{0}.startLoadParkingInfoViews: ParkingsInfoByGroup is not loading, IDDefaultGroup: {1}", this.getClass().getSimpleName(), _idDefaultGroup);
        return start;
    }

    private boolean updateCurrentParking() {
        boolean changed = false;

        final Long idCurrentParking = _owner.serviceCallLong("Taxi.GetIDCurrentParking");
        if (!CxComparer.isEqual(_idCurrentParking, idCurrentParking)) {
            // Before the list view exists the new ID is not stored, so the next refresh sees the
            // change again; reloadItems reads it anyway.
            if (_exList != null) {
                _idCurrentParking = idCurrentParking;
                if (_hasGroups) {
                    if (_groupedItems != null) {
                        // Each row recomputes its current slot, which clears the highlight on the
                        // row that lost it, and a matching row becomes the adapter's selection.
                        for (List<GroupedParkings> group : _groupedItems.values())
                            for (GroupedParkings item : group)
                                if (item.checkIsCurrent(_idCurrentParking))
                                    _adapterTree.setSelectedItem(item);
                    }
                } else {
                    if (_listItems != null)
                        for (CxExpandableListGroupItem item : _listItems)
                            ((GroupedParkingsItem) item).checkIsCurrent(_idCurrentParking);
                }
                notifyDataSourceChanged();
            }
            changed = true;
        }
        return changed;
    }

    @Override
    protected void closeTemporaryData() {
        super.closeTemporaryData();
        // Both views are closed with the page's temporary data; onShow starts them again.
        _viewParkingsInfo.close();
        _viewParkingsInfoByGroup.close();
    }

    /**
     * Rebuilds only when the cached list is a different instance (compared by reference) or the
     * per-row count changed; a null cached list leaves the rows as they are.
     */
    private boolean tryReload() {
        boolean loaded = false;

        final int parkingsPerItem = _owner.getParkingsPerRow();

        final List<Parking> parkings = _owner.getCachedParkings();
        if (parkings != null && (parkings != _parkings || _parkingsPerItem != parkingsPerItem)) {

            _parkings = parkings;
            _parkingsPerItem = parkingsPerItem;
            reloadItems();

            loaded = true;
        }
        return loaded;
    }

    private void notifyDataSourceChanged() {
        if (_exList != null)
            if (_hasGroups)
                _adapterTree.notifyDataSetChanged();
            else
                _adapterList.notifyDataSetChanged();
    }

    private void updateCommonInfo() {
        if (_viewParkingsInfo.hasView()) {
            updateParkingsProperties(_viewParkingsInfo.get().getInnerList(), true, true);
        }
    }

    private void updateGroupInfo() {
        if (_viewParkingsInfoByGroup.hasView()) {
            updateParkingsProperties(_viewParkingsInfoByGroup.get().getInnerList(), false, false);
        }
    }

    /**
     * These Parking objects are the ones returned by getCachedParkings, so the cleared counts are
     * the ones every row displays.
     */
    private void resetParkingsProperties() {
        for (Parking parking : _parkings) {
            parking.TmpCarsCount = null;
            parking.TmpOrderCount = null;
        }
    }

    /**
     * For each parking, the info list is scanned for the first entry with the same ID.
     * resetValues_ first clears the counts so parkings missing from the view show "-". Example:
     * the common view gives parking 5 two orders and three cars, then the group view gives it one
     * order. The result is TmpOrderCount 1 and TmpCarsCount 3.
     */
    private void updateParkingsProperties(final Iterable<ParkingInfo> values_, final boolean updateCarsCount_, final boolean resetValues_) {
        for (Parking parking : _parkings) {

            if (resetValues_) {
                parking.TmpOrderCount = null;
                if (updateCarsCount_)
                    parking.TmpCarsCount = null;
            }

            for (ParkingInfo info : values_)
                if (parking.ID == info.ID) {

                    parking.TmpOrderCount = info.OrdersCount;

                    if (updateCarsCount_)
                        parking.TmpCarsCount = info.CarsCount;

                    break;
                }
        }
    }

    protected void reloadItems() {
        _hasGroups = hasGroups();

        // Re-read here so the current slot of each new row is computed against a fresh value.
        _idCurrentParking = _owner.serviceCallLong("Taxi.GetIDCurrentParking");
        Iterator<Parking> iterator;

        final boolean hasExList = (_exList != null);
        if (_hasGroups) {

            final Map<String, List<Parking>> grouped = CxCollections.group(_parkings, PARKING_INFO_GET_GROUP, "<Без наименования>");

            _groupedItems = new HashMap<String, List<GroupedParkings>>();
            GroupedParkings currentItem = null;

            for (Map.Entry<String, List<Parking>> group : grouped.entrySet()) {

                final List<Parking> parkings = group.getValue();
                // Capacity is the row-count estimate. Example with 7 parkings and 3 per row: rows
                // are [a,b,c], [d,e,f] and [g,null,null], and the null trailing slots are skipped
                // by checkIsCurrent and onClick.
                final List<GroupedParkings> groupItems = new ArrayList<GroupedParkings>(parkings.size() / _parkingsPerItem + 1);
                iterator = parkings.iterator();

                while (iterator.hasNext()) {
                    final Parking[] itemParkings = new Parking[_parkingsPerItem];

                    int currentIndex = -1;
                    for (int i = 0; i < itemParkings.length; i++) {
                        if (!iterator.hasNext())
                            break;

                        final Parking next = iterator.next();
                        itemParkings[i] = next;

                        // Records the slot of the current parking; if it shows up in several rows,
                        // currentItem ends as the last of them.
                        if (CxComparer.isEqual(Long.valueOf(next.ID), _idCurrentParking))
                            currentIndex = i;
                    }

                    final GroupedParkings item = new GroupedParkings(group.getKey(), currentIndex, itemParkings);
                    groupItems.add(item);

                    if (currentIndex != -1)
                        currentItem = item;
                }
                _groupedItems.put(group.getKey(), groupItems);
            }

            // Selection is set before refreshData so getChildView can compare against the new
            // rows.
            _adapterTree.setSelectedItem(currentItem);
            _adapterTree.refreshData(_groupedItems);

            if (hasExList) {
                // setAdapter is called only when switching from the other mode; otherwise a notify
                // keeps the existing binding and scroll state.
                final boolean isSameAdapter = (_exList.getAdapter() == _adapterTree);
                if (isSameAdapter)
                    _adapterTree.notifyDataSetChanged();
                else
                    _exList.setAdapter(_adapterTree);

                // Either every group is expanded, or only the one holding the current parking so
                // the highlight is visible.
                if (_owner.getExpandParkings()) {
                    final int groupCount = _adapterTree.getGroupCount();
                    for (int i = 0; i < groupCount; i++)
                        _exList.expandGroup(i);

                } else if (currentItem != null) {
                    final int groupIndex = _adapterTree.getGroupIndexByItem(currentItem);
                    if (groupIndex >= 0)
                        _exList.expandGroup(groupIndex);
                }
            }
        } else {

            // Flat mode chunks the parkings the same way but ignores captions and wraps each row
            // as a list group item.
            _listItems.clear();

            iterator = _parkings.iterator();

            while (iterator.hasNext()) {
                final Parking[] items = new Parking[_parkingsPerItem];

                int currentIndex = -1;
                for (int i = 0; i < items.length; i++) {
                    if (!iterator.hasNext())
                        break;

                    final Parking next = iterator.next();
                    items[i] = next;

                    if (CxComparer.isEqual(Long.valueOf(next.ID), _idCurrentParking))
                        currentIndex = i;
                }

                _listItems.add(new GroupedParkingsItem(currentIndex, items));
            }

            if (hasExList) {
                final boolean isSameAdapter = (_exList.getAdapter() == _adapterList);
                if (isSameAdapter)
                    _adapterList.notifyDataSetChanged();
                else
                    _exList.setAdapter(_adapterList);
            }
        }
    }

    /**
     * True as soon as one parking has a non-blank caption, so a single captioned parking switches
     * the whole page to tree mode.
     */
    private boolean hasGroups() {
        return CxCollections.any(_parkings, new ItemSelector<Parking>() {

            public boolean allow(final Parking item_) {
                return item_.GroupCaption != null && item_.GroupCaption.trim().length() > 0;
            }
        });
    }

    // The server answer is cached for 30 seconds.
    private boolean canRequestParkingInfo() {
        final Date now = new Date();
        final boolean result;

        // Within 30000 ms of the last fetch the stored flag is returned. Otherwise the timestamp
        // is reset and the service is asked again, even if that call fails afterwards.
        if (_canRequestParkingInfoDate != null && now.getTime() - _canRequestParkingInfoDate.getTime() < 30000)
            result = _canRequestParkingInfo;
        else {
            _canRequestParkingInfoDate = now;
            result = _owner.serviceCallBool("Taxi.CanRequestParkingInfo");
            _canRequestParkingInfo = result;
        }
        return result;
    }

    /**
     * One row of parkings. Its view ID arrays have three entries, so slot indexes 0 to 2 are
     * supported.
     */
    class GroupedParkings extends GroupedListItemBase<Parking> {
        /**
         * Evaluated once when the row is built, so button visibility stays fixed until the rows
         * are rebuilt.
         */
        private final boolean _canRequestParkingInfo = canRequestParkingInfo();

        public GroupedParkings(final String groupCaption_, final int currentIndex_, final Parking[] items_) {
            super(groupCaption_, currentIndex_, items_);
        }

        private final int[] _button = { R.id.button_info_1, R.id.button_info_2, R.id.button_info_3 };

        private final int[] _viewCarsCount = { R.id.text_cars_1, R.id.text_cars_2, R.id.text_cars_3 };

        private final int[] _viewOrdersCount = { R.id.text_orders_1, R.id.text_orders_2, R.id.text_orders_3 };

        /**
         * Listeners for the info buttons, kept apart from the cell listeners that
         * createClickListeners builds with isButton false.
         */
        private final View.OnClickListener[] _buttonClickListeners = { new ClickListener(0, true), new ClickListener(1, true), new ClickListener(2, true) };

        /**
         * The index is cleared first, so a row not holding the given parking ends with no
         * highlighted slot; a null ID clears every row.
         */
        @Override
        public boolean checkIsCurrent(final Long idCurrentParking_) {
            setCurrentIndex(-1);

            boolean isCurrent = false;
            if (idCurrentParking_ != null)
                for (int i = 0; i < Items.length; i++) {
                    final Parking parking = Items[i];
                    if (parking != null) {
                        if (idCurrentParking_.equals(parking.ID)) {
                            setCurrentIndex(i);
                            isCurrent = true;
                            break;
                        }
                    }
                }

            return isCurrent;
        }

        @Override
        protected void setupItem(final View view_, final int index_, final Parking item_) {
            super.setupItem(view_, index_, item_);

            // The button is visible only while info requests are allowed; a listener is attached
            // only if setVisible returned a view.
            final View button = setVisible(view_, _button[index_], _canRequestParkingInfo);
            if (button != null)
                button.setOnClickListener(_buttonClickListeners[index_]);

            // A count still null, because it was reset or not yet delivered, is shown as "-".
            setText(view_, _viewCarsCount[index_], getCountAsText(item_.TmpCarsCount));
            setText(view_, _viewOrdersCount[index_], getCountAsText(item_.TmpOrderCount));
        }

        @Override
        protected int getSelectedItemBackground() {
            return R.drawable.cx_list_item_parking_current;
        }

        private String getCountAsText(final Integer value_) {
            return value_ == null ? "-" : value_.toString();
        }

        @Override
        protected ClickListenerBase[] createClickListeners() {
            return new ClickListenerBase[] { new ClickListener(0, false), new ClickListener(1, false), new ClickListener(2, false) };
        }

        private class ClickListener extends ClickListenerBase {
            private final boolean _isButton;

            public ClickListener(final int index_, final boolean isButton_) {
                super(index_);
                _isButton = isButton_;
            }

            /**
             * Empty slots are ignored. A button click asks for extra info by IDParking and shows
             * the RESULT string in a dialog. A cell click sends SetParking only when that slot is
             * not already current, so tapping the current parking does nothing.
             */
            public void onClick(final View v) {
                final Parking item = Items[_index];
                if (item != null)
                    if (_isButton) {

                        _owner.startCall("Taxi.GetParkingExtraInfo", new UIContentBase.ServiceCallCB(_owner) {

                            @Override
                            protected void onSuccess(final Map<String, Object> results_, final byte[] resultData_) {
                                final String message = (String) results_.get("RESULT");
                                CxDialogs.information(_owner.getActivity(), message, null);
                            }
                        }, new ParamValue("IDParking", item.ID));

                    } else if (getCurrentIndex() != _index)
                        _owner.startCall("Taxi.SetParking", new UIContentBase.ServiceCallCB(_owner), new ParamValue("ID", item.ID), new ParamValue("Name", item.Name));
            }
        }
    }

    /**
     * Flat-mode row with no caption, adapted to CxExpandableInfoListAdapter: it has no child, uses
     * the same parkings row layout and needs no refresh work.
     */
    public class GroupedParkingsItem extends GroupedParkings implements CxExpandableListGroupItem {

        public GroupedParkingsItem(final int currentIndex_, final Parking[] items_) {
            super(null, currentIndex_, items_);
        }

        public int getItemType() {
            return 3;
        }

        public CxExpandableListChildItem getChild() {
            return null;
        }

        public int getLayoutID() {
            return R.layout.cx_list_item_parkings;
        }

        public void refresh() {}

        public boolean hasChild() {
            return false;
        }

    }
}
