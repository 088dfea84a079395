/*
 * Base active-orders page bound to the version 1.1 order type, adding no behaviour of its own.
 */
package ru.cylevel.cx.android.taxi.driver.ui;

import android.content.Context;

import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;

public class PageActiveOrders_1_1
        extends PageActiveOrdersBase<Order> {
    
    public PageActiveOrders_1_1(UIContent owner_, Context context_, final String proxyTypeName_) {
        super(owner_, context_, proxyTypeName_);
    }

}
