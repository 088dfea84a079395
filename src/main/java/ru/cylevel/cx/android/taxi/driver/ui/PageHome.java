/*
 * Builds the home menu from three sources: the visible custom items, then a row for each other
 * page that switches the tabs to it, then the visible preference items. The rows are rebuilt into
 * _items on each setItems, onShow and refresh. refreshItems copies them into the list adapter once
 * the view exists, so rows built before onViewCreated appear when it runs.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;

import ru.cylevel.cx.android.common.ui.CxStaticTabsAdapter;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.ui.list.CxListAdapter;
import ru.cylevel.cx.android.common.ui.list.CxListItem;
import ru.cylevel.cx.android.common.ui.list.CxListSeparatorLight;
import ru.cylevel.cx.android.common.ui.list.MenuListItem;
import ru.cylevel.cx.taxi.driver.R;

public class PageHome extends CxViewPage {
	private ArrayList<CxListItem> _items = new ArrayList<CxListItem>();
	
	private MenuListItem[] _customItems, _paramsItems;
	private CxStaticTabsAdapter _tabsAdapter;
	private Collection<CxViewPage> _pages;
	private CxListAdapter _listAdapter;
	
	public PageHome(UIContentBase owner_, Context context_) {
		super(context_, R.drawable.art_612_home, R.string.title_page_home, "Home");
	}
	
	public void setTabsAdapter(CxStaticTabsAdapter tabsAdapter_) {
		_tabsAdapter = tabsAdapter_;
	}
	
	@Override
	public View createView(ViewGroup parent_) {
		return inflate(parent_, R.layout.page_home);
	}
	
	public void setItems(MenuListItem[] customItems_, Collection<CxViewPage> pages_, MenuListItem[] preferencesItems_) {
		_customItems = customItems_;
		_pages = pages_;
		_paramsItems = preferencesItems_;
		
		refreshMenuItems();
	}
	
	@Override
	protected void onViewCreated(View view_) {
		super.onViewCreated(view_);
		
		ListView listView = (ListView) view_.findViewById(R.id.listView);
		_listAdapter = new CxListAdapter(_context);
		listView.setAdapter(_listAdapter);
		
		refreshItems();
	}
	
	@Override
	public void onShow() {
		super.onShow();
		refreshMenuItems();
	}
	
	@Override
	public void refresh() {
		super.refresh();
		refreshMenuItems();
	}
	
	/**
	 * A separator is added only when at least one custom item was visible and at least one other
	 * page follows, and it goes before the first page row. For example, two visible custom items
	 * and three other pages give 2 + 1 + 3 rows, then the visible preference items, with no
	 * separator before them.
	 */
	private void refreshMenuItems() {
		_items.clear();
		
		boolean createSeparator = false;
		if (_customItems != null && _customItems.length > 0) {
			for (MenuListItem item: _customItems) {
				if (item.isVisible()) {
					_items.add(item);
					createSeparator = true;
				}
			}
		}
		
		if (_pages != null) {
			for (CxViewPage page: _pages) {
				// The home page itself never gets a row.
				if (page != this) {
					if (createSeparator) {
						createSeparator = false;
						_items.add(new CxListSeparatorLight(""));
					}
					_items.add(new PageListItem(_tabsAdapter, page));
				}
			}
		}
		
		if (_paramsItems != null)
			for (MenuListItem item: _paramsItems) {
				if (item.isVisible()) {
					_items.add(item);
				}
			}
		
		refreshItems();
	}
	
	/**
	 * _listAdapter is null until onViewCreated; until then the built rows live only in _items.
	 */
	private void refreshItems() {
		if (_listAdapter != null) {
			_listAdapter.clear();
			if (!_items.isEmpty())
				for (CxListItem item: _items)
					_listAdapter.add(item);
		}
	}

	/**
	 * Each row takes the tabs adapter held at the time it was built, so after setTabsAdapter the
	 * rows only switch tabs once they are rebuilt. A null tab label shows a fixed placeholder
	 * text.
	 */
	class PageListItem extends MenuListItem {
		private CxStaticTabsAdapter _tabsAdapter;
		private CxViewPage _page;
		
		public PageListItem(CxStaticTabsAdapter tabsAdapter_, CxViewPage page_) {
			super(true, page_.getDrawableID());
			_tabsAdapter = tabsAdapter_;
			_page = page_;
		}
		
		@Override
		public String getItemText() {
			CharSequence s = _page.getTabLabel();
			return s == null ? "<Нет названия>" : s.toString();
		}
		
		@Override
		public void onItemClick(View view_) {
			super.onItemClick(view_);
			_tabsAdapter.setCurrentPage(_page);
		}
	}
}
