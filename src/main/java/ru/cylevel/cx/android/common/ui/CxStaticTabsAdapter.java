/*
 * Keeps a TabHost and a ViewPager showing the same set of pages, each page supplying its tab tag,
 * label, icon and view. Tab indexes count every added page, while pager positions count only
 * visible pages. Hidden pages keep their tab, set to GONE, and the helpers near the end translate
 * between the two numberings. Switching by tab runs onTabChanged and switching by swipe runs
 * onPageSelected; each sets a flag so that when it triggers the other, the page's onHide and
 * onShow run once. endInitialize must be called before any page callbacks fire.
 */
package ru.cylevel.cx.android.common.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.ItemSelector;

public class CxStaticTabsAdapter extends PagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    private final Context _context;
    private final TabHost _tabHost;
    private final ViewPager _viewPager;
    /**
     * Until endInitialize sets this, callOnShow and callOnHide do nothing, so pages added and
     * switched during setup receive no callbacks.
     */
    private boolean _isInitialzied = false;
    private boolean _isRefreshing = false;
    /**
     * Cleared by refreshAndSetCurrentPage while it switches pages itself, so both change listeners
     * ignore the tab and pager events it causes.
     */
    private boolean _allowUpdates = true;
    /**
     * Visible page count cached by getCount. addTab and setPageVisibility reset it to null, so
     * page visibility must change through setPageVisibility for the count to stay right.
     */
    private Integer _cachedVisiblePagesCount = null;
    /**
     * Set while onTabChanged runs, as _pageSelectHandler is while onPageSelected runs. The other
     * handler then skips its onHide and onShow calls and leaves them to the outer one.
     */
    private boolean _tabChangeHandler = false;
    private boolean _pageSelectHandler = false;
    private static ItemSelector<CxViewPage> _visiblePagesSelector = new ItemSelector<CxViewPage>() {
        public boolean allow(CxViewPage item_) {
            return item_ != null && item_.isVisible();
        }
    };

    private List<CxViewPage> _pages = new ArrayList<CxViewPage>();

    public CxStaticTabsAdapter(Activity activity, TabHost tabHost, ViewPager pager) {

        _context = activity;
        _tabHost = tabHost;
        _viewPager = pager;

        _tabHost.setOnTabChangedListener(this);

        _viewPager.setAdapter(this);
        _viewPager.setOnPageChangeListener(this);
    }

    public void endInitialize() {
        if(!_isInitialzied) _isInitialzied = true;
    }

    public boolean isViewFromObject(View view, Object key) {
        // instantiateItem returns the page view itself as the key, so a view matches its own key.
        return view.equals(key);
    }

    public Object instantiateItem(View collection, int position) {
        // The view is added only when it has no parent; otherwise the case is logged. When no
        // visible page is at the position, the method logs and returns null.
        CxViewPage page = getVisiblePageAt(position);
        if(page != null) {
            View result;
            result = page.getView((ViewGroup) collection);
            if(result.getParent() == null)
                ((ViewPager) collection).addView(result, 0);
            else
                CxLog.d(30,"UI: CxStaticTabsAdapter.instantiateItem. View already has a parent (CurrentContainer: {0}, Position: {1})", collection, position);

            return result;
        } else {
            CxLog.d(30,"UI: CxStaticTabsAdapter.instantiateItem. Visible page is null (CurrentContainer: {0}, Position: {1})", collection, position);
            return null;
        }
    }

    public int getCount() {
        Integer visiblePagesCount = _cachedVisiblePagesCount;
        if (visiblePagesCount == null) {
            visiblePagesCount = CxCollections.count(_pages, _visiblePagesSelector);
            _cachedVisiblePagesCount = visiblePagesCount;
        }
        return visiblePagesCount;
    }

    @Override
    public int getItemPosition(Object object_) {
        // During refresh every item reports POSITION_NONE, which makes the ViewPager discard its
        // current views and instantiate them again for the new set of visible pages.
        return _isRefreshing ? POSITION_NONE : super.getItemPosition(object_);
    }

    public void destroyItem(View collection, int position, Object view) {
        if(view == null)
            CxLog.d(30, "UI: CxStaticTabsAdapter.destroyItem. View object is null (CollectionView: {0} Position: {1})", collection, position);
        else
          ((ViewPager) collection).removeView((View) view);
    }

    public void addTab(final CxViewPage page_) {
        _pages.add(page_);
        _cachedVisiblePagesCount = null;


        TabHost.TabSpec tabSpec = _tabHost.newTabSpec(page_.getTabTag());

        View tabIndicatorView = LayoutInflater.from(_context).inflate(R.layout.tab_indicator, _tabHost.getTabWidget(), false);
        TextView tv = (TextView) tabIndicatorView.findViewById(R.id.title);
        tv.setText(page_.getTabLabel());
        ImageView iv = (ImageView) tabIndicatorView.findViewById(R.id.icon);
        iv.setImageResource(page_.getDrawableID());

        tabSpec.setIndicator(tabIndicatorView);

        // The tab's own content is an empty zero-size view; the page's real view is shown by the
        // ViewPager through instantiateItem.
        tabSpec.setContent(new TabHost.TabContentFactory() {

            public View createTabContent(String tag) {
                View result = new View(_context);
                result.setMinimumWidth(0);
                result.setMinimumHeight(0);
                return result;
            }
        });

        _tabHost.addTab(tabSpec);

        notifyDataSetChanged();
    }

    public void setCurrentPage(CxViewPage page_) {
        _tabHost.setCurrentTab(_pages.indexOf(page_));
    }

    public CxViewPage getCurrentPage() {
        int pageIndex = _tabHost.getCurrentTab();
        // The tab index counts hidden pages too, so it indexes _pages directly; an out-of-range
        // index gives null.
        return pageIndex >= 0 && pageIndex < _pages.size() ? _pages.get(pageIndex) : null;
    }

    /**
     * page_ must already have been added with addTab, since its index in _pages is used to find
     * its tab indicator. Hiding sets the tab to GONE instead of removing it, which keeps tab
     * indexes equal to page indexes, and takes the page's current view out of the pager.
     */
    public void setPageVisibility(CxViewPage page_, boolean visible_, boolean refresh_) {
        boolean oldAllowUpdates = _allowUpdates;
        try {
            _cachedVisiblePagesCount = null;

            if(visible_) {
                page_.setIsVisible(true);
                int index = _pages.indexOf(page_);
                _tabHost.getTabWidget().getChildAt(index).setVisibility(View.VISIBLE);
            } else {
                page_.setIsVisible(false);

                if(page_.hasCurrentView())
                    _viewPager.removeView(page_.getCurrentView());

                int index = _pages.indexOf(page_);
                _tabHost.getTabWidget().getChildAt(index).setVisibility(View.GONE);
            }
        } finally {
            _allowUpdates = oldAllowUpdates;
        }

        if(refresh_) refresh();
    }

    public void refresh() {
        boolean oldIsRefreshing = _isRefreshing;
        // The flag is set only around notifyDataSetChanged, so getItemPosition answers
        // POSITION_NONE just during that call. Afterwards the pager is moved to the current tab's
        // visible position.
        _isRefreshing = true;
        try {
            notifyDataSetChanged();
        } finally {
            _isRefreshing = oldIsRefreshing;
        }
        int currentTabIndex = _tabHost.getCurrentTab();
        CxViewPage currentPage = _pages.get(currentTabIndex);


            _viewPager.setCurrentItem(getVisiblePosition(currentPage));
    }

    /**
     * Returns true only when the selection changed. With updates off, the tab change from
     * setCurrentPage does not reach the listeners' hide and show logic. This method instead calls
     * onHide on the old page and onShow on the new one directly, without the endInitialize check.
     * newSelected_ must not be null when it differs from oldSelected_.
     */
    public boolean refreshAndSetCurrentPage(CxViewPage oldSelected_, CxViewPage newSelected_) {
        boolean result = false;


        boolean oldAllowUpdates = _allowUpdates;
        _allowUpdates = false;

        try {
            if(oldSelected_ != newSelected_) {
                if(oldSelected_ != null) oldSelected_.onHide();
                setCurrentPage(newSelected_);

                refresh();

                newSelected_.onShow();

                result = true;
            } else  refresh();
        } finally {
            _allowUpdates = oldAllowUpdates;
        }

        return result;
    }

    /**
     * Example for the three helpers, with pages A visible, B hidden and C visible:
     * getVisiblePageAt(1) gives C, getPageIndexByVisiblePosition(1) gives 2 and
     * getVisiblePosition(C) gives 1. A position past the visible pages, or a page not visible,
     * yields null or -1.
     */
    protected CxViewPage getVisiblePageAt(int position_) {
        int index = 0;

        for(CxViewPage page : _pages) {
            if(page.isVisible()) {
                if(index == position_) return page;else
                    index++;
            }
        }

        return null;
    }

    protected int getPageIndexByVisiblePosition(int visiblePageIndex_) {
        int index = 0;

        for(int i = 0, pagesCount = _pages.size(); i < pagesCount; i++) {
            CxViewPage page = _pages.get(i);
            if(page.isVisible()) {
                if(index == visiblePageIndex_) return i; else
                    index++;
            }
        }

        return -1;
    }

    protected int getVisiblePosition(CxViewPage page_) {
        int index = 0;

        for(CxViewPage page : _pages) {
            if(page.isVisible()) {
            if(page == page_) return index;else
                    index++;
            }
        }

        return -1;
    }

    /**
     * Returns the first page whose tag matches, ignoring case, or null if none does.
     */
    protected CxViewPage getPage(String tag_) {
        for(CxViewPage page : _pages)
            if(page.getTabTag().equalsIgnoreCase(tag_)) return page;

        return null;
    }

    /**
     * The pager still shows the old page here, so hideSelectedPage hides it before the pager moves
     * to the new tab's page. When onPageSelected caused this tab change, it does the hiding and
     * showing itself, so both are skipped here.
     */
    public void onTabChanged(String tabId) {
        if(_allowUpdates) {
            _tabChangeHandler = true;
            try {
                if(!_pageSelectHandler)
                    hideSelectedPage();

                int currentTabIndex = _tabHost.getCurrentTab();
                CxViewPage currentPage = _pages.get(currentTabIndex);
                _viewPager.setCurrentItem(getVisiblePosition(currentPage));
                if(!_pageSelectHandler)
                    showCurrentTab();
            } finally {
                _tabChangeHandler = false;
            }

        }
    }

    public void onPageScrolled(int position_, float positionOffset_, int positionOffsetPixels_) {
    }

    public void onPageScrollStateChanged(int state_) {
    }

    public void onPageSelected(int position_) {
        if(_allowUpdates) {
            _pageSelectHandler = true;
            try {
                // Hides the page of the tab still selected, then selects the tab matching the new
                // pager position. Focus is blocked for the tab widget's children while the tab
                // switches, and the earlier focus setting is restored afterwards, even on an
                // exception.
                if(!_tabChangeHandler) hideCurrentTab();

                TabWidget tabWidget = _tabHost.getTabWidget();
                int descendantFocusability = tabWidget.getDescendantFocusability();

                try {
                    tabWidget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    _tabHost.setCurrentTab(getPageIndexByVisiblePosition(position_));
                    if(!_tabChangeHandler) showCurrentTab();
                } finally {
                    tabWidget.setDescendantFocusability(descendantFocusability);
                }
            } finally {
                _pageSelectHandler = false;
            }

        }
    }

    /**
     * May pass null when no visible page is at the pager's current item; callOnHide skips null.
     */
    private void hideSelectedPage() {
        callOnHide(getVisiblePageAt(_viewPager.getCurrentItem()));
    }

    private void hideCurrentTab() {
        int oldTabPosition = _tabHost.getCurrentTab();

        if(oldTabPosition >= 0 && oldTabPosition < _pages.size()) {
            CxViewPage oldSelectedPage = _pages.get(oldTabPosition);
            callOnHide(oldSelectedPage);
        }
    }

    private void showCurrentTab() {
        int currentTabIndex = _tabHost.getCurrentTab();
        if(currentTabIndex >= 0 && currentTabIndex < _pages.size()) {
            CxViewPage currentPage = _pages.get(currentTabIndex);
            callOnShow(currentPage);
        }
    }

    /**
     * An exception from a page is logged and reported as a long toast rather than thrown on to the
     * listener.
     */
    private void callOnShow(CxViewPage page_) {
        if(_isInitialzied) {
            try {
                page_.onShow();
            } catch(Exception e) {
                CxLog.w(e, "Error while showing page: " + page_);
                showToast("Ошибка при отображении вкладки");
            }
        }
    }

    private void showToast(String message_) {
        Toast.makeText(_context, message_,Toast.LENGTH_LONG).show();
    }

    private void callOnHide(CxViewPage page_) {
        if(_isInitialzied && page_ != null) {
            try {
                page_.onHide();
            } catch(Exception e) {
                CxLog.w(e, "Error while showing page: " + page_);
                showToast("Ошибка при скрытии вкладки");
            }
        }
    }

}
