/*
 * Shows the taxi driver's markups on a list page: the markups applied to the current order, plus,
 * for drivers allowed to edit, every markup they may add. onShow requests two data sets from the
 * repository, and each load callback stores its set and calls tryReload. Only when both sets and
 * the adapter exist is the list rebuilt and the page subscribed to reloads of both sets, so later
 * reloads rebuild it through afterReload. List items open a confirmation dialog and, once
 * confirmed, start a service call to remove or add a markup. closeTemporaryData unsubscribes and
 * releases both sets.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.cylevel.cx.android.common.data.DataActionCallback;
import ru.cylevel.cx.android.common.data.GetDataRequestParamsTyped;
import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.android.common.ui.CxViewPage;
import ru.cylevel.cx.android.common.ui.list.CxListAdapter;
import ru.cylevel.cx.android.common.ui.list.CxListItemBase;
import ru.cylevel.cx.android.common.ui.list.CxListNoItemInfo;
import ru.cylevel.cx.android.common.ui.list.CxListSeparator;
import ru.cylevel.cx.android.taxi.driver.data.ActiveMarkupsSet;
import ru.cylevel.cx.android.taxi.driver.data.MarkupsSet;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyReloadListener;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.taxi.driver.R;

/**
 * Registers as a reload listener on both data sets, but only once both are loaded.
 */
public class PageMarkups extends CxViewPage implements DataProxyReloadListener {
	public PageMarkups(UIContent owner_, Context context_) {
		super(context_, R.drawable.art_708_salary, R.string.title_page_markups, "Markups");
		_owner = owner_;
	}
	
	@Override
	public View createView(ViewGroup parent_) {
		return this.inflate(parent_, R.layout.page_markups);
	}
	
	@Override
	protected void onViewCreated(View view_) {
		super.onViewCreated(view_);
		// The adapter is created only here, so tryReload does nothing until the view exists.
		_adapter = new CxListAdapter(_context);
		ListView listView = (ListView)view_.findViewById(R.id.listView);
		listView.setAdapter(_adapter);
	}
	
	private CxListAdapter _adapter;
	private final UIContent _owner;
	
	/**
	 * Both sets are owned by the page: they are released in releaseData, or in a callback when the
	 * page is no longer active.
	 */
	private MarkupsSet _markups;
	private ActiveMarkupsSet _activeMarkups;

	/**
	 * Result of the "Taxi.Markups" request; the first callback to see both sets present rebuilds
	 * the list and subscribes.
	 */
	private CxViewPage.DataActionCallbackEx<MarkupsSet> _markupsLoadCallback = new CxViewPage.DataActionCallbackEx<MarkupsSet>() {
		@Override
		public void onSuccess(MarkupsSet result_) {
			if (isActive()) { // actual requested data
				_markups = result_;
				if (tryReload()) {
					hideProgressBar();
					subscribeOnReload();
				}
			} else if (result_ != null) { // old request
				result_.release();
				hideProgressBar();
			}
		}
	};
	
	/**
	 * Result of the active-markups request, filtered by the current order; unlike the markups
	 * callback, a stale result here does not hide the progress bar.
	 */
	private DataActionCallback<ActiveMarkupsSet> _activeMarkupsLoadCallback = new DataActionCallback<ActiveMarkupsSet>() {
		@Override
		public void onSuccess(ActiveMarkupsSet result_) {
			if (isActive()) { // actual requested data
				_activeMarkups = result_;
				if (tryReload()) {
					hideProgressBar();
					subscribeOnReload();
				}
			} else if (result_ != null) { // old request
				result_.release();
			}
		}

		// Only this callback overrides onError; the progress bar is hidden and the list stays as
		// it was.
		@Override
		public void onError(boolean isConnectionError_, String message_) {
			hideProgressBar();
		}
	};
	
	/**
	 * Rebuilds the whole list and returns true only when both sets and the adapter are present;
	 * otherwise nothing changes and false is returned. Active markups are joined to markups by
	 * IDMarkup, and an active markup with no matching markup is skipped and not counted.
	 */
	private boolean tryReload() {
		if (_markups != null && _activeMarkups != null && _adapter != null) {
			// Asked on every rebuild, so a change in edit rights shows up on the next reload.
			boolean canEdit = _owner.serviceCallBool("Taxi.CanEditMarkups");
			_adapter.clear();
			
			_adapter.add(new CxListSeparator("Текущие наценки"));
			
			int count = 0;
			// Only active markups flagged ViewOnTerminal are shown; a markup becomes removable
			// only if the driver can edit and the entry allows deletion.
			for (ActiveMarkup a : _activeMarkups.getInnerList()) {
				if (a.ViewOnTerminal) {
					Markup m = (Markup)_markups.getDataItemByID(a.IDMarkup);
					if (m != null) {
						_adapter.add((canEdit && a.CanDelete) ?
								new Active(a, m) : 
								new ActiveOnlyView(m));
						count++;
					}
				}
			}
			
			// If no active markup was shown, for example when all are hidden or unmatched, a
			// single "no items" row takes their place.
			if (count == 0) {
				_adapter.add(new CxListNoItemInfo("Нет активных наценок"));
			}
			
			// The available section exists only for editors and lists each markup whose access is
			// Terminal or All.
			if (canEdit) {
				_adapter.add(new CxListSeparator("Доступные наценки"));
				for (Markup m : _markups.getInnerList()) {
					if (m.Accessibility == Markup.Access.Terminal || m.Accessibility == Markup.Access.All) {
						_adapter.add(new Available(m));
					}
				}
			}
			
			return true;
		}
		return false;
	}

	@Override
	public void onShow() {
		super.onShow();
		
		boolean markupsEnabled = _markups != null;
		boolean activeMarkupsEnabled = _activeMarkups != null;
		// Exactly one set is held, so it is released before both are requested again.
		if (markupsEnabled != activeMarkupsEnabled) {
			if (markupsEnabled)
				_markups.release();
			else
				_activeMarkups.release();
		}
		// Both sets survived from an earlier show, so no request is made: the page resubscribes
		// and redraws.
		if (markupsEnabled && activeMarkupsEnabled) {
			subscribeOnReload();
			tryReload();
		} else {
			// The active-markups request is parameterised by the current order id under
			// "inIDOrder".
			Long idOrder = _owner.getCurrentOrder();
			GetDataRequestParamsTyped<MarkupsSet> markupsParams = 
					GetDataRequestParamsTyped.newLocal("Taxi.Markup", "Taxi.Markups", _markupsLoadCallback);
			GetDataRequestParamsTyped<ActiveMarkupsSet> activeMarkupsParams = 
					GetDataRequestParamsTyped.newLocal("Taxi.ActiveMarkup", "Taxi.Markups.Active", _activeMarkupsLoadCallback, true,
							new ParamValue("inIDOrder", idOrder));
			// A result below 2 shows the progress bar; the load callbacks hide it again.
			int success = getRepository().load(markupsParams, activeMarkupsParams);
			if (success < 2)
				showProgressBar();
		}
	}
	
	@Override
	protected void closeTemporaryData() {
		super.closeTemporaryData();
		// Listeners are removed before the sets are released, while the references are still
		// non-null.
		unsubscribeOnReload();
		releaseData();
	}
	
	/**
	 * Nested try/finally makes sure markups are still released if releasing the active set throws,
	 * and that each field is nulled even if its own release throws.
	 */
	private void releaseData() {
		try {
			if (_activeMarkups != null)
				try {
					_activeMarkups.release();
				} finally {
					_activeMarkups = null;
				}
		} finally {
			if (_markups != null)
				try {
					_markups.release();
				} finally {
					_markups = null;
				}
		}
	}
	
	/**
	 * Precondition: both fields are non-null; callers invoke it only after tryReload succeeded or
	 * both sets were found present.
	 */
	private void subscribeOnReload() {
		_markups.addOnReload(this);
		_activeMarkups.addOnReload(this);
	}

	private void unsubscribeOnReload() {
		if (_markups != null)
			_markups.removeOnReload(this);
		if (_activeMarkups != null)
			_activeMarkups.removeOnReload(this);
	}

	@Override
	public void afterReload(DataProxy proxy_) {
		tryReload();
	}

	@Override
	public void beforeReload(DataProxy proxy_) {}
	
	/** ActiveMarkup + deletable at current moment */
	class Active extends CxListItemBase implements DialogInterface.OnClickListener {
		/** ActiveMarkup */
		private ActiveMarkup _active;
		/** Markup, assigned to Active Markup */
		private Markup _markup;
		public Active(ActiveMarkup active_, Markup markup_) {
			_active = active_;
			_markup = markup_;
		}
		@Override public int getViewLayoutID() { return R.layout.cx_list_item_remove; }
		@Override public int getTextViewID() { return R.id.cx_list_item_text; }
		/**
		 * All three item types report type 2.
		 */
		@Override public int getItemType() { return 2; }
		@Override public String getItemText() { return _markup.Name; }
		@Override public boolean allowClick() { return true; }
		
		@Override
		public void onItemClick(View v) {
			CxDialogs.confirm(_owner.getActivity(), "Удалить наценку " + _markup.Name + "?", this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Checks again after the dialog closes, because the page may have closed or the sets
			// may have reloaded without these entries in the meantime.
			if (isActive() && _activeMarkups.getDataItemByID(_active.ID) != null && _markups.getDataItemByID(_markup.ID) != null) { // still actual
				// The call sends the active entry's ID, not the markup's ID.
				_owner.startCall("Taxi.RemoveMarkup", new ParamValue("IDMarkup", _active.ID));
			}
		}
	}
	
	/** Markup, that is currently applied, but cannot be removed now */
	class ActiveOnlyView extends CxListItemBase {
		private Markup _markup;
		public ActiveOnlyView(Markup markup_) {
			_markup = markup_;
		}
		@Override public int getViewLayoutID() { return R.layout.cx_list_item; }
		@Override public int getTextViewID() { return R.id.cx_list_item_text; }
		@Override public int getItemType() { return 2; }
		@Override public String getItemText() { return _markup.Name; }
	}
	
	/**
	 * A markup the driver may add; confirmation starts "Taxi.AddMarkup" with the markup's ID.
	 */
	class Available extends CxListItemBase implements DialogInterface.OnClickListener {
		private Markup _markup;
		public Available(Markup markup_) {
			_markup = markup_;
		}
		@Override public int getViewLayoutID() { return R.layout.cx_list_item_add; }
		@Override public int getTextViewID() { return R.id.cx_list_item_text; }
		@Override public int getItemType() { return 2; }
		@Override public String getItemText() { return _markup.Name; }
		@Override public boolean allowClick() { return true; }
		
		@Override
		public void onItemClick(View v) {
			CxDialogs.confirm(_owner.getActivity(), "Добавить наценку " + _markup.Name + "?", this);
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the markup set is checked here, since adding does not depend on the active
			// entries.
			if (isActive() && _markups.getDataItemByID(_markup.ID) != null) { // still actual
				_owner.startCall("Taxi.AddMarkup", new ParamValue("IDMarkup", _markup.ID));
			}
		}
	}
}
