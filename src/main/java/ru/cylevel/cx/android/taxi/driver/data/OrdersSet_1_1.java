/*
 * Keeps the orders of a v1_1 Orders collection in one private ArrayList and routes the base
 * class's protected element hooks (add, index read, remove, clear) to it. getIterable and
 * getInnerList hand out that same live list, so changes made through them are seen by the base
 * class and the other way round.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.Orders;
import ru.cylevel.cx.exception.CxInvalidOperationException;

public class OrdersSet_1_1 extends Orders implements GenericDataProxy<Order> {

 private List<Order> _items = new ArrayList<Order>();
 
 public Iterable<Order> getIterable() {
  return _items;
 }

 public List<Order> getInnerList() {
  return _items;
 }

 protected void addElement(DataItem item_) {
  _items.add((Order)item_);
 }

 protected DataItem elementAt(int location_) {
  return _items.get(location_);
 }

 protected void removeAllElements() {
  _items.clear();
 }

 protected void removeElementAt(int location_) {
  _items.remove(location_);
 }

 public int size() {
  return _items.size();
 }

 protected boolean removeElement(Object element_) {
  return _items.remove((Order)element_);
 }

 public ParamValue[] getParams() {
  // Any non-null getParameters() result is cast to ParameterValuesParcelable, so another parameter
  // type would throw ClassCastException here.
  return getParameters() == null ? null : ((ParameterValuesParcelable) getParameters()).createValuesArray();
 }

 public Order first(String message_) {
  // On an empty list the caller's message becomes the exception text, while firstOrNull returns
  // null instead.
  if(_items.isEmpty())
   throw new CxInvalidOperationException(message_);
  
  return _items.get(0);
 }

 public Order firstOrNull() {
  return _items.isEmpty() ? null : _items.get(0);
 }
 
}
