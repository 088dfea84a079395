/*
 * Reads a tariff in the same two layouts as TaxTariffV2, but builds the root condition as
 * TaxConditionV3. Writing is inherited unchanged, and the OnlyFirstAndLast boolean is always part
 * of the scalar block because the constructor passes true. Both read paths go through superRead,
 * so the base named-item data is read once without running TaxTariffV2's own read body.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;

public class TaxTariffV3 extends TaxTariffV2
{
    public TaxTariffV3()
    {
        super(true);
    }

    @Override
    public boolean read(DataReaderLevel level_) throws IOException
    {        
        // Calling super.read here would run TaxTariffV2.read and parse the whole record with a
        // TaxConditionV2, so superRead is used instead.
        if (superRead(level_)) {
            readCommonProperties(level_);
            DataReaderLevel conditionLevel = level_.getReader().get();
            if (conditionLevel != null) {
                RootCondition = new TaxConditionV3(conditionLevel);
                conditionLevel.release();
            }
            ServiceMarkups = readMarkups(level_);
            DataReaderLevel zoneCostLevel = level_.getReader().get();
            if (zoneCostLevel != null) {
                ZonesCostInfo = new ZoneCostTable(zoneCostLevel);
                zoneCostLevel.release();
            }
            return true;
        } else {
            return false;
        }
    }

    
    @Override
    public void readFromCache(DataReaderLevel level_) throws IOException
    {
        if (superRead(level_)) {
            readCommonProperties(level_);
            ServiceMarkups = readMarkups(level_);
            DataReaderLevel conditionLevel = level_.getReader().get();
            if (conditionLevel != null) {
                // Cache layout: markups come before the condition, matching the inherited
                // writeToCache.
                RootCondition = new TaxConditionV3();
                RootCondition.readFromCache(conditionLevel);
                conditionLevel.release();
            }
            DataReaderLevel zoneCostLevel = level_.getReader().get();
            if (zoneCostLevel != null) {
                ZonesCostInfo = new ZoneCostTable(zoneCostLevel);
                zoneCostLevel.release();
            }
        }
    }

}
