/*
 * Renders an expandable group header of taximeter readings: cost split into whole and fractional
 * parts, distance, satellite counts and speed. It has one child that shows a detail text. refresh
 * copies cost, detail and distance from the owning UIContent into fields. setupView draws those
 * cached values and makes a fresh GPS service call on every bind. Until refresh has run, cost and
 * distance show as zero.
 */
package ru.cylevel.cx.android.taxi.driver.order;

import android.view.View;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.Map;

import ru.cylevel.cx.android.common.ui.listex.CxExpandableListChildItem;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListChildItemBase;
import ru.cylevel.cx.android.common.ui.listex.CxExpandableListGroupItemTextBase;
import ru.cylevel.cx.android.taxi.driver.ui.UIContent;
import ru.cylevel.cx.taxi.driver.R;

public class CxExInfoListGroupItemTaximeterValues extends	CxExpandableListGroupItemTextBase<CxExpandableListChildItem> {

	private UIContent _owner;
	private Double	_cost;
	private String	_detailCost;
	private Double	_distance;

	public CxExInfoListGroupItemTaximeterValues(UIContent owner_, String text_) {
		super(text_);
		_owner = owner_;
	}

	@Override
	public int getLayoutID() {
		return R.layout.cx_list_group_item_taximeter_values;
	}

	@Override
	public void setupView(View view_) {

		// Queried on every bind, so satellite and speed values are current even when cost and
		// distance were cached earlier by refresh.
		Map<String, Object> info = _owner.serviceCallAsMap("Taxi.GetGPSInfo");
		
		double cost = _cost != null ? _cost : 0.0;
		
		TextView costInt = (TextView) view_.findViewById(R.id.text_cost_int);
		TextView costDec = (TextView) view_.findViewById(R.id.text_cost_dec);
		
		// Rounds to cents before splitting. For example, 12.346 becomes 1234.6, rounds to 1235 and
		// then to 12.35. The whole part is 12 and the remainder, about 0.35, is formatted with
		// pattern .00 as .35.
		cost = Math.round(cost * 100) / 100.0;
		int intCost = (int)cost;
		if (costInt != null) costInt.setText(String.valueOf(intCost));
		if (costDec != null) costDec.setText(MessageFormat.format("{0,number,.00}", cost - intCost));
		
		TextView distance = (TextView) view_.findViewById(R.id.text_total_distance);
		// A null distance prints a literal "0". Otherwise up to two decimals are kept, so 3.456
		// prints as 3.46 and 3.0 prints as 3.
		if (distance != null) distance.setText(_distance == null ? "0" : MessageFormat.format("{0,number,0.##}", _distance));
		
		TextView satInUse = (TextView) view_.findViewById(R.id.text_sat_in_use);
		TextView satTotal = (TextView) view_.findViewById(R.id.text_sat_total);
		if (satTotal != null) {
			// A missing key shows as 0, and a value that is not an Integer would fail the cast.
			Integer count = (Integer) info.get("SAT_TOTAL");
			satTotal.setText("/" + ((count == null) ? 0 : count));
		}
		if (satInUse != null) {
			Integer count = (Integer) info.get("SAT_IN_USE");
			satInUse.setText(String.valueOf((count == null) ? 0 : count));
		}
		
		TextView speed = (TextView) view_.findViewById(R.id.text_speed);
		if (speed != null) {
			Double value = (Double) info.get("SPEED");
			// Speed is truncated rather than rounded: 42.9 prints as 42.
			speed.setText(String.valueOf((value == null) ? 0 : value.intValue()));
		}
	}

	@Override
	public boolean hasChild() {
		return true;
	}

	@Override
	public void refresh() {
		// Only stores values and touches no views, so a later setupView is needed to show them.
		_cost = _owner.getCurrentOrderCost();
		_detailCost = _owner.getTaximeterDetail();
		_distance = _owner.getCurrentOrderDistance();
	}

	@Override
	protected CxExpandableListChildItem createChild() {
		// The child gets the detail text known at creation time, but its setupView rereads the
		// outer field on each bind.
		return new CxExInfoListChildItemTaximeterValues(_detailCost);
	}

	public class CxExInfoListChildItemTaximeterValues extends
	CxExpandableListChildItemBase {
		private View _view;
		public CxExInfoListChildItemTaximeterValues(String text_) {
			super(R.layout.cx_list_child_item_taximeter_values, text_);
		}
		
		@Override
		public void setupView(View view_) {
			_view = view_;
			// Uses the outer group's current _detailCost rather than the constructor text, so
			// after a group refresh a re-bind shows the newest detail.
			setText(_detailCost);
			super.setupView(_view);
		}
		
		public void refresh() {
			// Does nothing until setupView has stored a view to re-bind.
			if (_view != null) {
				setupView(_view);
			}
		}
	}
}
