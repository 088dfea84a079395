/*
 * Holds the active tariff plan and the lists of all plans and purchased plans. They are serialized
 * as a nested level for the active plan followed by two length-prefixed arrays. write and read
 * must agree on this layout, and the reading constructor fills the object at once.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public final class TariffsPlanInfo implements BinarySerializable, BinaryDeserializable {
	
	public NamedItem ActivetedPlan;
	public NamedItem[] TariffPlanList;
	public NamedItem[] PurchasedPlanList;
	
	public TariffsPlanInfo() {
	}
	
	public TariffsPlanInfo(DataReaderLevel level_) throws IOException {
		read(level_);
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		// The active plan is written into a nested writer level, which is released before the
		// arrays follow. A null plan leaves that level empty.
		DataWriterLevel inner = level_.getWriter().get();
		if(this.ActivetedPlan != null)
			this.ActivetedPlan.write(inner);
		inner.release();
		ArraySerializer.write(this.TariffPlanList, level_);
		ArraySerializer.write(this.PurchasedPlanList, level_);
		return true;
	}

	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		// A null nested reader gives a null ActivetedPlan. Otherwise a NamedItem reads itself from
		// the nested level.
		DataReaderLevel inner = level_.getReader().get();
		this.ActivetedPlan = inner != null ? new NamedItem(inner) : null;
		this.TariffPlanList = deserializeNamedItems(level_);
		this.PurchasedPlanList = deserializeNamedItems(level_);
		return true;
	}
	
	/**
	 * A null length gives a null array, a negative length throws IOException, and a count of 0
	 * gives an empty array. The count items are read one after another from the same level.
	 */
	protected NamedItem[] deserializeNamedItems(DataReaderLevel level_) throws IOException {
		NamedItem[] resultArray = null;
		Integer length = level_.readNInt();
		if (length != null) {
			int count = length.intValue();
			if (count < 0)
				throw new IOException("Invalid array length: " + count);
			List<NamedItem> items = new ArrayList<NamedItem>();
			for (int i = 0; i < count; i++) {
				NamedItem newItem = new NamedItem(level_);
				items.add(newItem);
			}
			resultArray = items.toArray(new NamedItem[items.size()]);
		}
		return resultArray;
	}

}
