/*
 * Renders one order as an expandable list row. The group row shows the order name, the time left
 * until the order's delivery time, and the straight-line distance in kilometres from the car's
 * cached location to the delivery point. The child row repeats the name and carries a button. The
 * owner UIContent supplies the activity for the base item and the cached location read on every
 * setupView call.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.location.Location;
import android.view.View;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import ru.cylevel.cx.android.common.ui.listex.CxExpandableInfoGroupDataItem;
import ru.cylevel.cx.android.taxi.driver.order.PageCurrentOrder;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.taxi.driver.R;

public class CxListExItemOrder<TOrder extends Order>
        extends CxExpandableInfoGroupDataItem<Order> {

    private UIContent _owner;

    public CxListExItemOrder(UIContent owner_, Order dataItem_) {
        super(owner_.getActivity(), dataItem_);
        _owner = owner_;
    }


    public int getLayoutID() {
        return R.layout.cx_list_item_order_distibution;
    }

    @Override
    protected int getChildLayoutID() {
        return R.layout.cx_list_item_child_accept;
    }

    @Override
    public void setupView(View view_) {
        Order order = getDataItem();
        TextView vText = (TextView) view_.findViewById(R.id.cx_list_item_text);
        // Each view lookup is null-checked, so the layout may leave out any of the three fields.
        if (vText != null)
            vText.setText(order.Name);

        TextView vTime = (TextView) view_.findViewById(R.id.text_time);
        if (vTime != null) {
            String text;

            Date t = order.DeliveryTime;
            // With no delivery time the field shows a plain dash.
            if (t == null) {
                text = "-";
            } else {
                Date tNow = InternalClock.now();

                // Seconds until the delivery time, negative once it has passed; a delivery time 90
                // s ago gives tSec = -90, shown as a dash followed by getSecAsHHMM(90).
                int tSec = (int) (t.getTime() - tNow.getTime()) / 1000;
                if (tSec >= 0) {
                    text = PageCurrentOrder.getSecAsHHMM(tSec);
                } else {
                    text = "-" + PageCurrentOrder.getSecAsHHMM(-tSec);
                }
            }
            vTime.setText(text);
        }

        TextView vDistance = (TextView) view_.findViewById(R.id.text_distance);
        if (vDistance != null) {
            Double dist = null;

            // Distance needs both delivery coordinates and the LAT and LON entries of the owner's
            // cached location map; any missing value leaves dist null and shows '?'.
            if (order.DeliveryLat != null && order.DeliveryLon != null) {
                Map<String, Object> loc = _owner.getCachedLocation();
                Double latCar = (Double) loc.get("LAT");
                Double lonCar = (Double) loc.get("LON");

                if (latCar != null && lonCar != null) {
                    float[] results = new float[1];
                    // distanceBetween writes metres into results[0]; dividing by 1000 gives
                    // kilometres, so 1234 m becomes 1.234.
                    Location.distanceBetween(latCar, lonCar, order.DeliveryLat, order.DeliveryLon, results);
                    dist = results[0] / 1000d;
                }

            }

            if (dist == null) {
                vDistance.setText("?");
            } else {
                // Pattern 0.# keeps at most one decimal digit, so 1.234 is shown as 1.2 and 3.0 as
                // 3.
                vDistance.setText(MessageFormat.format("{0,number,0.#}", dist));
            }
        }

    }


    public void setupChildView(View view_) {
        super.setupChildView(view_);
        TextView text = (TextView) view_.findViewById(R.id.cx_list_item_text);
        text.setText(getDataItem().Name);
    }

    public boolean childHasButton() {
        return true;
    }

    public int getChildButtonID() {
        return R.id.cx_list_item_button;
    }

    public String getDialogText() {
        return null;
    }
}
