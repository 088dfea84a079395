/*
 * Serializes a flat set of terminal permission flags plus one int, WaitingMethod, with no count,
 * version or tags. write and read handle all 23 fields in one fixed order, so the layout depends
 * only on that order: swapping two lines on one side, or adding a field on one side only, shifts
 * every later value on the reading end. Both methods always return true. AfterLogonInfo writes
 * this block inside its own nested level.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_0.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class TerminalParams implements BinarySerializable, BinaryDeserializable
{
    /**
     * Fields keep their Java defaults, false and 0, until read or outside code sets them; nothing
     * else in this class assigns them.
     */
    public boolean CanRequestCall;
    public boolean CanRequestBalance;
    public boolean CanSetOrderCost;
    public boolean MustSelectParkingAfterOrder;
    public boolean CanGoOnline;
    public boolean CanCloseOrderUnpaid;
    public boolean CanReserveOrder;
    public boolean CanSendAlarm;
    public boolean CanCancelOrderByClient;
    public boolean CanCancelOrderByDriver;
    public boolean CanSetPause;
    public boolean CanSendMessage;
    public boolean CanRequestClientsCall;
    public boolean CanEditMarkups;
    public boolean CanGetCarsInfoOnParking;
    public boolean CanSkipOrdersStates;
    public boolean CanDoRoadsideOrders;
    public boolean MustChooseTime;
    public boolean CanBuyTariffsPlan;
    public boolean UseOrderTrading;
    public boolean UseReleaseMechanic;
    /**
     * The only non-boolean field; its value is passed through as given, with no range check here.
     */
    public int WaitingMethod;
    public boolean CanDirectCallToClient;

    /**
     * Writes the 21 flags from CanRequestCall to UseReleaseMechanic, then WaitingMethod, then
     * CanDirectCallToClient last; read must consume them in exactly this sequence.
     */
    @Override
    public boolean write(DataWriterLevel level_) throws IOException {
        level_.putBool(CanRequestCall);
        level_.putBool(CanRequestBalance);
        level_.putBool(CanSetOrderCost);
        level_.putBool(MustSelectParkingAfterOrder);
        level_.putBool(CanGoOnline);
        level_.putBool(CanCloseOrderUnpaid);
        level_.putBool(CanReserveOrder);
        level_.putBool(CanSendAlarm);
        level_.putBool(CanCancelOrderByClient);
        level_.putBool(CanCancelOrderByDriver);
        level_.putBool(CanSetPause);
        level_.putBool(CanSendMessage);
        level_.putBool(CanRequestClientsCall);
        level_.putBool(CanEditMarkups);
        level_.putBool(CanGetCarsInfoOnParking);
        level_.putBool(CanSkipOrdersStates);
        level_.putBool(CanDoRoadsideOrders);
        level_.putBool(MustChooseTime);
        level_.putBool(CanBuyTariffsPlan);
        level_.putBool(UseOrderTrading);
        level_.putBool(UseReleaseMechanic);
        // WaitingMethod sits between the booleans rather than at the end, so a reader that took
        // all flags first would misread it and every value after it.
        level_.putInt(WaitingMethod);
        // Last value in the block; read takes it right after WaitingMethod, matching this
        // position.
        level_.putBool(CanDirectCallToClient);
        return true;
    }

    /**
     * Fills this instance in place, field by field, so an IOException midway leaves the earlier
     * fields updated and the later ones unchanged.
     */
    @Override
    public boolean read(DataReaderLevel level_) throws IOException {
        CanRequestCall = level_.readBool();
        CanRequestBalance = level_.readBool();
        CanSetOrderCost = level_.readBool();
        MustSelectParkingAfterOrder = level_.readBool();
        CanGoOnline = level_.readBool();
        CanCloseOrderUnpaid = level_.readBool();
        CanReserveOrder = level_.readBool();
        CanSendAlarm = level_.readBool();
        CanCancelOrderByClient = level_.readBool();
        CanCancelOrderByDriver = level_.readBool();
        CanSetPause = level_.readBool();
        CanSendMessage = level_.readBool();
        CanRequestClientsCall = level_.readBool();
        CanEditMarkups = level_.readBool();
        CanGetCarsInfoOnParking = level_.readBool();
        CanSkipOrdersStates = level_.readBool();
        CanDoRoadsideOrders = level_.readBool();
        MustChooseTime = level_.readBool();
        CanBuyTariffsPlan = level_.readBool();
        UseOrderTrading = level_.readBool();
        UseReleaseMechanic = level_.readBool();
        // Read as a plain int to match putInt in write; it is the only field not read with
        // readBool.
        WaitingMethod = level_.readInt();
        CanDirectCallToClient = level_.readBool();
        return true;
    }

    /**
     * Uses the runtime class name, so a subclass prints its own name around the same list, e.g.
     * TerminalParams{CanRequestCall=false, ...}.
     */
    public String toString() {
        String propertiesText = this.getPropertiesText();
        return this.getClass().getSimpleName() + "{" + propertiesText + '}';
    }

    /**
     * Lists all 23 fields in serialization order; being protected, it can be overridden by a
     * subclass that appends its own fields to this text.
     */
    protected String getPropertiesText() {
        return new StringBuffer()
                .append("CanRequestCall=").append(this.CanRequestCall)
                .append(", CanRequestBalance=").append(this.CanRequestBalance)
                .append(", CanSetOrderCost=").append(this.CanSetOrderCost)
                .append(", MustSelectParkingAfterOrder=").append(this.MustSelectParkingAfterOrder)
                .append(", CanGoOnline=").append(this.CanGoOnline)
                .append(", CanCloseOrderUnpaid=").append(this.CanCloseOrderUnpaid)
                .append(", CanReserveOrder=").append(this.CanReserveOrder)
                .append(", CanSendAlarm=").append(this.CanSendAlarm)
                .append(", CanCancelOrderByClient=").append(this.CanCancelOrderByClient)
                .append(", CanCancelOrderByDriver=").append(this.CanCancelOrderByDriver)
                .append(", CanSetPause=").append(this.CanSetPause)
                .append(", CanSendMessage=").append(this.CanSendMessage)
                .append(", CanRequestClientsCall=").append(this.CanRequestClientsCall)
                .append(", CanEditMarkups=").append(this.CanEditMarkups)
                .append(", CanGetCarsInfoOnParking=").append(this.CanGetCarsInfoOnParking)
                .append(", CanSkipOrdersStates=").append(this.CanSkipOrdersStates)
                .append(", CanDoRoadsideOrders=").append(this.CanDoRoadsideOrders)
                .append(", MustChooseTime=").append(this.MustChooseTime)
                .append(", CanBuyTariffsPlan=").append(this.CanBuyTariffsPlan)
                .append(", UseOrderTrading=").append(this.UseOrderTrading)
                .append(", UseReleaseMechanic=").append(this.UseReleaseMechanic)
                .append(", WaitingMethod=").append(this.WaitingMethod)
                .append(", CanDirectCallToClient=").append(this.CanDirectCallToClient)
                .toString();
    }
}
