/*
 * Models one node of a tree of tariff conditions and carries time and distance multipliers with
 * two flags. Reading and writing put these after the parent class's common properties. read and
 * readFromCache build the node's counters first and then its children, and each child points back
 * to this node as Parent, so the stream is a depth-first walk of the tree. CheckCondition tests
 * the node against the current area, zone, speed and motion state. When the node passes, it asks
 * the parent to activate it and then checks its children. StopHere walks the activated part of the
 * tree and hands the multipliers of Zone and NotInZone nodes to their counters.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

public class TaxConditionV3 extends TaxConditionV2 {

	/**
	 * The four multiplier settings stay at 0 and false until readCommonProperties fills them. The
	 * getters report them, and StopHere passes them to the counters of activated zone nodes.
	 */
	double DistanceMultiplier = 0;
	boolean AllDistance = false;
	double TimeMultiplier = 0;
	boolean AllTime = false;

	/**
	 * Integer codes compared with ConditionType. In CheckCondition, Unknown matches no case, so a
	 * child node of that type never passes.
	 */
	public static class TaxConditionTypes {

		/** Неопределенно */
		public static final int Unknown = 0;
		/** По зоне */
		public static final int Area = 1;
		/** По скорости */
		public static final int Speed = 2;
		/** В зоне */
		public static final int Zone = 3;
		/** Вне зоны */
		public static final int NotInZone = 4;
		/** В движении */
		public static final int Going = 5;
		/** На месте */
		public static final int Running = 6;


	}
////////////////////////////
	public TaxConditionV3(ITaxCondition parent) {
		// Used by readFromCache to make a child that is filled afterwards. Counters starts as an
		// empty array, so loops over it run zero times until loading replaces it.
		Parent = parent;
		SetNull();
		this.Counters = new TaxCounterV3[0];
	}
////////////////////////////
	public TaxConditionV3(DataReaderLevel level) throws IOException { 
		// The activation state follows Parent after reading: a node with no parent starts
		// activated, and a child starts inactive until CheckCondition has its parent activate it.
		read(level);
		ExclusiveChild = null;
		if (Parent != null)
			isActivated = false;
		else 
			isActivated = true;
	}
////////////////////////////
	protected TaxConditionV3(DataReaderLevel level, ITaxCondition parent) throws IOException { 
		// Used by read for each child. Parent is assigned after read returns, and by then the
		// grandchildren read inside it already point to this child.
		read(level);
		Parent = parent;
		ExclusiveChild = null;
		if (Parent != null)
			isActivated = false;
		else 
			isActivated = true;
	}
////////////////////////////
	public TaxConditionV3() {
		// Builds a bare root node: no parent, ID 0, type Area, zone 0 and no counters.
		Parent = null;
		SetNull();
		ID = 0;
		Name = null;

		ConditionType = TaxConditionTypes.Area;
		this.Counters = new TaxCounterV3[0];
		IDZone = 0;
	}

	
	
////////////////////////////
	@Override 
	protected void readCommonProperties(DataReaderLevel level) throws IOException { 
		// This order must match writeCommonProperties exactly: the time multiplier comes before
		// the distance multiplier, and AllTime before AllDistance. If only one method changes
		// order, stored data is read into the wrong fields.
		super.readCommonProperties(level);		
		TimeMultiplier = level.readDouble();
		DistanceMultiplier = level.readDouble();
		AllTime = level.readBool();
		AllDistance = level.readBool();
	}

////////////////////////////
	@Override 
	protected void writeCommonProperties(DataWriterLevel level) throws IOException { 
		super.writeCommonProperties(level);		
		level.putDouble(TimeMultiplier);
		level.putDouble(DistanceMultiplier);
		level.putBool(AllTime);
		level.putBool(AllDistance);
	}
	
////////////////////////////
	@Override
	public boolean read(DataReaderLevel level) throws IOException {
		int length;
		readCommonProperties(level);
		
		
		// A null count from readNInt is read as zero. For example, a counter count of 2 followed
		// by a null child count gives two counters and an empty Children array.
		Integer objLength = level.readNInt();
		if (objLength == null)
			length = 0;
		else
			length = objLength;
		
		Counters = new TaxCounterV3[length];
		for (int i = 0; i < length; i++) {
			Counters[i] = new TaxCounterV3(level);
		}
		objLength = level.readNInt();
		if (objLength == null)
			length = 0;
		else
			length = objLength;
		Children = new TaxConditionV3[length];
		for (int i = 0; i < length; i++) {
			// Each child gets this node as its parent and reads its own counters and children from
			// the same stream before the next sibling begins.
			Children[i] = new TaxConditionV3(level, this);
		}
		return true;
	}
////////////////////////////
	@Override
	public void readFromCache(DataReaderLevel level) throws IOException {
		// Uses the same layout as read, with readPrivateFields placed between the common
		// properties and the counters. Counters come through readFromCache, so their running
		// values are restored along with their settings.
		readCommonProperties(level);
		int length;
		
		readPrivateFields(level);		

		
		Integer objLength = level.readNInt();
		if (objLength == null)
			length = 0;
		else
			length = objLength;		
		
		Counters = new TaxCounterV3[length];
		TaxCounterV3 taxCounter;
		for (int i = 0; i < length; i++) {
			taxCounter = new TaxCounterV3();
			taxCounter.readFromCache(level);
			Counters[i] = taxCounter;
		}
		
		
		objLength = level.readNInt();
		if (objLength == null)
			length = 0;
		else
			length = objLength;
		
		Children = new TaxConditionV3[length];
		TaxConditionV3 taxCondition;
		for (int i = 0; i < length; i++) {
			// The child is built with this node as parent first, and readFromCache then fills it,
			// including its own subtree.
			taxCondition = new TaxConditionV3(this);
			taxCondition.readFromCache(level);
			Children[i] = taxCondition;
		}
	}
////////////////////////////
	@Override
	public boolean CheckCondition(long areaID, Long zoneID, int speed,  boolean exclisive, boolean recalc, boolean going) {

		// Only the root, which has no parent, passes without a test. A child passes only when its
		// type's case below sets paramOK.
		boolean paramOK = false;

		// Простые, неизменные условия
		if (Parent == null) {
			paramOK = true;
		} else {
			// Сложное условие
			switch (ConditionType) {
			case TaxConditionTypes.Area:
				// Area compares the area id with this node's own ID, not with IDZone.
				paramOK = areaID == this.ID;

				break;
			case TaxConditionTypes.Speed:
				// The speed must lie between SpeedMin and SpeedMax, and a SpeedMax of 0 means
				// there is no upper bound. For example, SpeedMin 5, SpeedMax 0 and speed 80 is in
				// range.
				if ((SpeedMin <= speed)
						&& ((speed <= SpeedMax) || (SpeedMax == 0))) {
					// This branch runs when a start time is already recorded or recalc is true.
					// The node then passes only once ActivateAfter seconds have elapsed since
					// ConditionTimeForActivate.
					if (!((ConditionTimeForActivate == null) && (!recalc))) {
						if (ActivateAfter <= CxDate.getSecondSince(ConditionTimeForActivate)) {
							paramOK = true;
						} else {
							paramOK = false;
						}
					} else {
						// On the first in-range call, it passes at once only if ActivateAfter is 0
						// or less; otherwise it logs the delay. In both cases the start time is
						// recorded. With ActivateAfter 30, the first call fails, and later calls
						// pass after 30 seconds.
						if (ActivateAfter <= 0) {
							paramOK = true;
						} else {
							InternalLog.log("TAXIMETR: Условие ", Name, " будет активировано через ", DataUtils.getInt(ActivateAfter), " секунд)");
						}
						ConditionTimeForActivate = InternalClock.now();
					}
				} else {
					// Leaving the speed range clears the start time, so the delay starts over the
					// next time the speed is in range.
					ConditionTimeForActivate = null;
				}
				break;
			case TaxConditionTypes.Zone:
				// A null zone never matches, and any failure deactivates the node.
				if (zoneID != null) {
					paramOK = IDZone == zoneID.longValue();
				} else {
					paramOK = false;
				}
				if (!paramOK)
					Deactivate();
				break;
			case TaxConditionTypes.NotInZone:
				if (zoneID != null) {
					// A null zone counts as outside, so NotInZone passes. Only an exact match with
					// IDZone fails it and deactivates the node.
					paramOK = IDZone != zoneID.longValue();
				} else {
					paramOK = true;
				}
				if (!paramOK)
					Deactivate();
				break;
			case TaxConditionTypes.Going:
				paramOK = going;
				break;
			case TaxConditionTypes.Running:
				paramOK = !going;
				break;

			}

		}

		if (paramOK) {
			// Only an inactive child asks its parent to activate it. The parent's Activate makes
			// the change.
			if ((Parent != null) && (!isActivated)) {
				// Если для "Родителя" есть ExclusiveChild и изначально
				// для this вышестоящего equals false то проверяем,
				// если ExclusiveChild CheckCondition успешен, то - this
				// не активируем, если нет, то активируем
				if ((Parent.GetExclusiveChild() == null) || (IsExclusive)) {
					Parent.Activate(this);
				} else {
					// The parent's exclusive child is checked with exclisive true and recalc
					// false, so its children are not walked. This node is activated only if that
					// check fails.
					if (!Parent.GetExclusiveChild().CheckCondition(areaID, zoneID, speed, true, false, going)) {
						Parent.Activate(this);
					} else {
						if (IsExclusive)
							Parent.Activate(this);
					}
				}

			}
			// Children are checked only when this node passes. exclisive true stops the walk at
			// this node, and children are always checked non-exclusively with recalc false.
			if (!exclisive) {
				for (int i = 0; i < Children.length; i++) {
					Children[i].CheckCondition(areaID, zoneID, speed, false,
							false, going);
				}
			}
		}
		return paramOK;

	}
////////////////////////////
	@Override
	public double GetTimeMultiplier() {
		return TimeMultiplier;
	}
////////////////////////////
	@Override
	public double GetDistanceMultiplier() {
		return DistanceMultiplier;
	}
////////////////////////////
	@Override
	public boolean GetAllTime() {
		return AllTime;
	}
////////////////////////////
	@Override
	public boolean GetAllDistance() {
		return AllDistance;
	}

////////////////////////////
	@Override
	protected String getClassShortName() {
		return "TaxConditionV3";
	}

	////////////////////////////
	@Override
	public boolean HasGoingCondition() {

		// Returns true when this node or any descendant is of type Going. The depth-first search
		// stops at the first hit.
		boolean result = true;
		if (ConditionType != TaxConditionTypes.Going) {
			result = false;
			for (int i = 0; i < Children.length; i++) {
				if (Children[i].HasGoingCondition()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	////////////////////////////
	@Override
	public boolean HasRunningCondition() {

		// Does the same search as HasGoingCondition, but for the Running type.
		boolean result = true;
		if (ConditionType != TaxConditionTypes.Running) {
			result = false;
			for (int i = 0; i < Children.length; i++) {
				if (Children[i].HasRunningCondition()) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
	////////////////////////////
	@Override
	public void StopHere() {
		InternalLog.log(new StringBuffer().append("TAXIMETR: StopHere Условие ").append(Name)
				.append(" isActivated = ").append(isActivated)
				.append(" ConditionType = ").append(ConditionType).toString());
		// An inactive node ends the walk, so nothing below it is visited.
		if (isActivated) {
			// Only Zone and NotInZone nodes pass their multipliers and flags to their own
			// counters. Other activated nodes just pass the call on to their children.
			if ((ConditionType == TaxConditionTypes.Zone)
					|| (ConditionType == TaxConditionTypes.NotInZone)) {
				for (int i = 0; i < this.Counters.length; i++) {
					this.Counters[i].SetMultiplier(DistanceMultiplier,
							AllDistance, TimeMultiplier, AllTime);
				}
			}
			for (int i = 0; i < Children.length; i++) {
				Children[i].StopHere();
			}
		}
	}
	
	/////////////////////// 
	@Override
	protected void appendPropertiesText(StringBuffer buf)  {
		super.appendPropertiesText(buf);
		buf.append(", TimeMultiplier=")
		.append(TimeMultiplier)
		.append(", DistanceMultiplier=")
		.append(DistanceMultiplier)
		.append(", AllTime=")
		.append(AllTime)
		.append(", AllDistance=")
		.append(AllDistance);
		
	}

}
