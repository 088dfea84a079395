/*
 * Models one tariff rule tree for the taximeter, where each condition node holds fare counters and
 * child conditions and the root node has no parent. The fields declared in the first block are
 * configuration, and `read`/`write` exchange only those. `readFromCache`/`writeToCache` also carry
 * the protected runtime state, in the same nested order: properties, counters, then children.
 * While a ride runs, `CheckCondition` decides which children are active and activates one through
 * its parent's `Activate`, which deactivates its siblings. `SetCurrDistance` feeds odometer
 * readings down the tree, and `GetCost` sums every counter recursively.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.CxArrays;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.CxFormat;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

public class TaxConditionV2 extends NamedItem implements ITaxCondition {
	/**
	 * Holds one of the `TaxConditionTypes` values and selects the branch taken in
	 * `CheckCondition`; a root ignores it and always passes.
	 */
	public int ConditionType;
	/**
	 * Lower speed bound, inclusive, for a `Speed` condition.
	 */
	public int SpeedMin;
	/**
	 * Upper speed bound, inclusive; a value of 0 means no upper bound in `CheckCondition`.
	 */
	public int SpeedMax;
	public ITaxCounter[] Counters;
	/**
	 * Seconds a `Speed` condition must stay in range before it passes; 0 lets it pass on the first
	 * matching check.
	 */
	public int ActivateAfter;
	public ITaxCondition[] Children;
	/**
	 * When true, the parent remembers this child as `ExclusiveChild` on activation, and a
	 * non-exclusive sibling can then take over only if this child's own check fails.
	 */
	public boolean IsExclusive;
	/**
	 * Compared with the `zoneID` argument in the `Zone` branch of `CheckCondition`.
	 */
	public long IDZone;

	public TaxConditionV2(DataReaderLevel level_) throws IOException {
		read(level_);
		// A root read without a parent starts active, like the root constructor.
		SetNull();
	}

	/**
	 * Used for children while reading; `Parent` is set before `SetNull`, so every child read this
	 * way starts inactive.
	 */
	protected TaxConditionV2(DataReaderLevel level_, ITaxCondition parent) throws IOException {
		read(level_);
		this.Parent = parent;
		SetNull();
	}

	public boolean read(DataReaderLevel level_) throws IOException {
		readCommonProperties(level_);
		// A null count is treated as zero elements, so the arrays are never null after reading.
		Integer objLength = level_.readNInt();
		int counterLength;
		if (objLength == null)
			counterLength = 0;
		else
			counterLength = objLength.intValue();
		Counters = new TaxCounterV2[counterLength];
		for (int i = 0; i < counterLength; ++i) {
			Counters[i] = new TaxCounterV2(level_);
		}
		objLength = level_.readNInt();
		int childrenLength;
		if (objLength == null)
			childrenLength = 0;
		else
			childrenLength = objLength.intValue();
		Children = new TaxConditionV2[childrenLength];
		for (int i = 0; i < childrenLength; ++i) {
			// Passing `this` makes each nested condition a child, which starts inactive and
			// answers to this node's `Activate`.
			Children[i] = new TaxConditionV2(level_, this);
		}
		return true;
	}

	/**
	 * Emits the configuration only, in the order `read` consumes it; a null or empty array is
	 * written as the zero flag instead of a count.
	 */
	public boolean write(DataWriterLevel level_) throws IOException {
		this.writeCommonProperties(level_);
		if (Counters == null || Counters.length == 0)
			level_.putFlagZero();
		else {
			level_.putInt(Counters.length);
			for (int i = 0; i < Counters.length; ++i)
				Counters[i].write(level_);
		}
		if (Children == null || Children.length == 0)
			level_.putFlagZero();
		else {
			level_.putInt(Children.length);
			for (int i = 0; i < Children.length; ++i)
				Children[i].write(level_);
		}
		return true;
	}

	/**
	 * Reads the same layout as `read` plus the runtime state, which comes right after the common
	 * properties, so it must mirror `writeToCache` step by step.
	 */
	public void readFromCache(DataReaderLevel level_) throws IOException {
		readCommonProperties(level_);
		readPrivateFields(level_);
		Integer objLength = level_.readNInt();
		int counterLength;
		if (objLength == null)
			counterLength = 0;
		else
			counterLength = objLength.intValue();
		Counters = new TaxCounterV2[counterLength];
		for (int i = 0; i < counterLength; ++i) {
			TaxCounterV2 taxCounter = new TaxCounterV2();
			taxCounter.readFromCache(level_);
			Counters[i] = taxCounter;
		}
		objLength = level_.readNInt();
		int childrenLength;
		if (objLength == null)
			childrenLength = 0;
		else
			childrenLength = objLength.intValue();
		Children = new TaxConditionV2[childrenLength];
		for (int i = 0; i < childrenLength; ++i) {
			// The parent constructor resets the state first; `readFromCache` on the child then
			// overwrites it with the cached values.
			TaxConditionV2 taxCondition = new TaxConditionV2(this);
			taxCondition.readFromCache(level_);
			Children[i] = taxCondition;
		}
	}

	public boolean writeToCache(DataWriterLevel level_) throws IOException {
		this.writeCommonProperties(level_);
		this.writePrivateFields(level_);
		if (Counters == null || Counters.length == 0)
			level_.putFlagZero();
		else {
			level_.putInt(Counters.length);
			for (int i = 0; i < Counters.length; ++i)
				Counters[i].writeToCache(level_);
		}
		if (Children == null || Children.length == 0)
			level_.putFlagZero();
		else {
			level_.putInt(Children.length);
			for (int i = 0; i < Children.length; ++i)
				Children[i].writeToCache(level_);
		}
		return true;
	}

	/**
	 * Field order here must match `readCommonProperties` exactly, since both cached and plain
	 * formats depend on it.
	 */
	protected void writeCommonProperties(DataWriterLevel level_) throws IOException {
		super.write(level_);
		level_.putInt(this.ConditionType);
		level_.putInt(this.SpeedMin);
		level_.putInt(this.SpeedMax);
		level_.putInt(this.ActivateAfter);
		level_.putBool(this.IsExclusive);
		level_.putLong(this.IDZone);
	}

	public static class TaxConditionTypes {
		public static final int Unknown = 0;
		public static final int Area = 1;
		public static final int Speed = 2;
		public static final int Zone = 3;
	}

	/**
	 * Null marks the root, which is always active and always passes `CheckCondition`.
	 */
	protected ITaxCondition Parent;
	protected boolean isActivated;
	/**
	 * Set by `Activate` when the activated child is exclusive; cleared when a non-exclusive child
	 * is activated or `Activate(null)` runs.
	 */
	protected ITaxCondition ExclusiveChild;
	/**
	 * Time a speed condition first came into range; reset to null whenever speed leaves the range.
	 */
	protected Date ConditionTimeForActivate;
	protected Date LastActivationTime;
	/**
	 * Odometer reading at activation; counters measure distance as the current reading minus this
	 * value.
	 */
	protected double StartDistanceKm;
	protected double CurrDistanceKm;
	protected double LastDistanceKm;

	/**
	 * Builds an empty root area condition whose arrays are empty rather than null.
	 */
	public TaxConditionV2() {
		this.Parent = null;
		SetNull();
		this.ID = 0;
		this.Name = null;
		this.ConditionType = TaxConditionTypes.Area;
		this.Counters = new TaxCounterV2[0];
		this.Children = new TaxConditionV2[0];
		this.IDZone = 0L;
	}

	/**
	 * Leaves `Children` for `readFromCache` to fill.
	 */
	public TaxConditionV2(TaxConditionV2 parent) {
		this.Parent = parent;
		SetNull();
		this.Counters = new TaxCounterV2[0];
	}

	/**
	 * @Title: GetInfo
	 * @Description: Возвращает строку, содержащую текущую информацию о счетчиках, отформатированную по уровням
	 * @param level  Уровень вложенности информации
	 * @return       Строка с информацией о счетчике и его дочерних счетчиках, отформатированная по уровням.
	 */
	public String GetInfo(int level) {
		String infos = "";
		// Level 0 is the root, which adds no header of its own and only gathers its children's
		// text at level 1.
		if (level > 0) {
			infos = "Условие \"" + this.Name + "\" :\n";
			for (int j = 0; j < this.Counters.length; j++)
				infos += ("  " + this.Counters[j].GetInfo() + "\n");
		}
		for (int i = 0; i < this.Children.length; i++) infos += (this.Children[i].GetInfo(level + 1));
		return infos;
	}

	public String getShortInfo(int level)
	{
		String infos = "";
		if (level > 0) {
			infos =  this.Name + ":\n";
			for (int j = 0; j < this.Counters.length; j++)
				infos += "\t" +this.Counters[j].getShortInfo() + "\n";
		}
		for (int i = 0; i < this.Children.length; i++) infos += (this.Children[i].getShortInfo(level + 1));
		return infos;

	}
	/**
	 * @Title: Reset
	 * @Description: Сбрасывает все текущие значения счетчиков и их дочерних счетчиков
	 */
	public void Reset() {
		// `SetNull` runs first so this node's activation and distance state clear before the
		// counters and subtree reset.
		SetNull();
		int i;
		for (i = 0; i < Counters.length; i++) {
			Counters[i].Reset();
		}
		for (i = 0; i < Children.length; i++) {
			Children[i].Reset();
		}
	}

	/**
	 * @Title: SetCurrDistance
	 * @Description: Запоминает текущее пройденное расстояние и передает его счетчикам расстояния и дочерним условиям
	 * @param DistanceKm  Текущее пройденное расстояние (в км) для рассчета пройденного с момента активации расстояния в режиме работы на счетчике
	 */
	public void SetCurrDistance(double DistanceKm, double distRun, int timeRun) {
		// The current reading is always stored, even when inactive, because `Activate` on this
		// node hands it to a newly activated child as that child's start distance.
		CurrDistanceKm = DistanceKm;
		if (isActivated) {
			double stepDistance;
			LastDistanceKm = CurrDistanceKm;
			for (int i = 0; i < Counters.length; i++) {
				if (!Counters[i].GetIsTime()) {
					// Example: started at 3.0 km, now at 5.5 km, so each distance counter receives
					// 2.5; time counters are skipped here and updated in `GetCost`.
					stepDistance = LastDistanceKm - StartDistanceKm;
					Counters[i].SetCurrentStepValue(stepDistance, distRun, timeRun);
				}
			}
		}
		// Children get the absolute reading and each subtracts its own start distance.
		for (int i = 0; i < Children.length; i++) Children[i].SetCurrDistance(DistanceKm, distRun, timeRun);
	}

	protected void SetNull() {
		ExclusiveChild = null;
		// A root starts active and a child starts inactive until its parent activates it.
		if (Parent != null)
			isActivated = false;
		else
			isActivated = true;
		CurrDistanceKm = 0;
		StartDistanceKm = 0;
		LastDistanceKm = 0;
		ConditionTimeForActivate = null;
		LastActivationTime = null;
	}

	/**
	 * @Title: CheckCondition
	 * @Description: Проверяет, выполняется ли условие в данный момент.
	 */
	public boolean CheckCondition(long areaID, Long zoneID, int speed, boolean going) {
		// A normal check that is neither an exclusive probe nor a recalculation.
		return CheckCondition(areaID, zoneID, speed, false, false, going);
	}

	public boolean CheckCondition(long areaID, Long zoneID, int speed, boolean exclisive, boolean recalc, boolean going) {
		boolean paramOK = false;
		if (Parent == null) {
			paramOK = true;
		}
		else {
			switch (ConditionType) {
				case TaxConditionTypes.Unknown:
					paramOK = false;
					break;
				case TaxConditionTypes.Area: {
					if (areaID == ID) paramOK = true; else paramOK = false;
					break;
				}
				case TaxConditionTypes.Speed:
					// Example: SpeedMin 0, SpeedMax 5, ActivateAfter 30; the first check at speed
					// 3 logs and records the time and fails, while checks 30 or more seconds later
					// pass. With `recalc` true, the time set by `Recalculate` is used instead.
					if ((SpeedMin <= speed) && (speed <= SpeedMax || SpeedMax == 0)) {
						if (ConditionTimeForActivate == null && recalc == false) {
							if (ActivateAfter > 0) {
								InternalLog.log("TAXIMETR: Условие ", Name, " будет активировано через ", DataUtils.getInt(ActivateAfter), " секунд)");
							}
							else {
								paramOK = true;
							}
							ConditionTimeForActivate = InternalClock.now();
						}
						else {
							if (ActivateAfter <= CxDate.getSecondSince(ConditionTimeForActivate)) paramOK = true; else paramOK = false;
						}
					}
					else {
						// Leaving the range restarts the delay, so the speed must hold
						// continuously for `ActivateAfter` seconds.
						ConditionTimeForActivate = null;
					}
					break;
				case TaxConditionTypes.Zone:
					if (zoneID != null) {
						if (IDZone == zoneID.longValue()) paramOK = true; else paramOK = false;
					}
					else {
						paramOK = false;
					}
					// A zone mismatch or missing zone actively deactivates this node; area and
					// speed failures leave deactivation to a sibling's activation through the
					// parent.
					if (!paramOK) Deactivate();
					break;
			}
		}
		if (paramOK) {
			if (Parent != null && isActivated == false) {
				// When a sibling is the exclusive child, this node activates only if that
				// sibling's probe, made with `exclisive` true so it does not recurse, now fails.
				if ((Parent.GetExclusiveChild() != null) && IsExclusive == false) {
					if (!Parent.GetExclusiveChild().CheckCondition(areaID, zoneID, speed, true, false, false)) Parent.Activate(this);
					else {
						if (IsExclusive) Parent.Activate(this);
					}
				}
				else {
					Parent.Activate(this);
				}
			}
			// Children are checked only when this node passes, and not during an exclusive probe.
			if (!exclisive) {
				for (int i = 0; i < Children.length; i++) Children[i].CheckCondition(areaID, zoneID, speed, false, false, false);
			}
		}
		return paramOK;
	}

	/**
	 * @Title: Recalculate
	 * @Description: Пересчитывает в текущей точке время расчета для счетчика и всех его дочерних счетчиков.
	 *               При вызове метода из конкретного счетчика (например из Root) все все его дочерние счетчики будут пересчитаны.
	 * @param timeMin  Время для пересчета (в минутах)
	 */
	public void Recalculate(int timeMin, float distanceKm, long areaID, Long zoneID, int speed) {
		// The activation time is moved timeMin minutes back from now before the check, so the speed
		// branch with recalc true measures from this time.
		ConditionTimeForActivate = CxDate.addMinutes(InternalClock.now(), -timeMin);
		// The check runs with `recalc` true, so a speed condition compares `ActivateAfter` against
		// the backdated time; children are recalculated only if this node passes.
		if (CheckCondition(areaID, zoneID, speed, false, true, false)) {
			LastActivationTime = ConditionTimeForActivate;
			// Counters are set directly from the given totals, so the start distance is zero
			// rather than an odometer reading.
			StartDistanceKm = 0;
			LastDistanceKm = distanceKm;
			int i;
			for (i = 0; i < Counters.length; i++) {
				// Each counter is fixed before its step is replaced with `timeMin` or
				// `distanceKm`.
				Counters[i].FixCounter();
				if (Counters[i].GetIsTime())
					Counters[i].SetCurrentStepValue(timeMin, 0, 0);
				else
					Counters[i].SetCurrentStepValue(distanceKm, 0, 0);
			}
			for (i = 0; i < Children.length; i++) Children[i].Recalculate(timeMin, distanceKm, areaID, zoneID, speed);
		}
	}

	public void SetStartDistance(double DistanceKm) {
		StartDistanceKm = DistanceKm;
	}

	/**
	 * Marks the matching child active with the current time and this node's current distance as
	 * its start, and deactivates every other child; `Activate(null)` deactivates them all.
	 */
	public void Activate(ITaxCondition child) {
		for (int i = 0; i < Children.length; i++) {
			if (child == Children[i]) {
				if (Children[i].GetIsExclusive()) ExclusiveChild = Children[i]; else ExclusiveChild = null;
				Children[i].SetLastActivationTime(InternalClock.now());
				Children[i].SetStartDistance(CurrDistanceKm);
				Children[i].SetIsActivated(true);

				InternalLog.log("TAXIMETR: Активировано условие (Name: ", Children[i].GetName(), " StartDistance: ", DataUtils.getDouble(CurrDistanceKm), " LastActivationTime: ", ((LastActivationTime != null) ? CxFormat.format(LastActivationTime) : "null"), ")");
			}
			else Children[i].Deactivate();
		}
	}

	public double GetCost(double distRun, int timeRun) {
		double cost = 0;
		int i;
		for (i = 0; i < Counters.length; i++) {
			if (Counters[i].GetIsTime()) {
				double time = 0;
				// Example: activated 150 seconds ago gives 2.5 minutes; a node never activated
				// gives 0.
				if (LastActivationTime != null) time = CxDate.getSecondSince(LastActivationTime) / 60.0;
				Counters[i].SetCurrentStepValue(time, distRun, timeRun);
			}
			else {
				Counters[i].updateSum(distRun, timeRun);
			}
			cost += Counters[i].getSum();
		}
		// Inactive children are summed too, so their counter sums stay in the total.
		for(i = 0; i < Children.length; i++) {
			cost += Children[i].GetCost(distRun, timeRun);
		}
		return cost;
	}

	public void Deactivate() {
		// Counters are fixed only on a real transition from active, so repeated calls do not fix
		// them again.
		if (isActivated) {
			int j = 0;
			while (j < Counters.length) {
				Counters[j].FixCounter();
				j++;
			}
			isActivated = false;
		}
		// Passing null deactivates every child, so deactivation cascades through the whole
		// subtree.
		Activate(null);
		ConditionTimeForActivate = null;
		LastActivationTime = null;
	}

	/** 
	 * @Title: collectAreaList
	 * @Description: Заполняет вектор элементами NamedItem с именами и ID текущего условия, типа Area, и всех дочерних условий такого же типа
	 * @param areas  Вектор, который должен быть заполнен информацией об условиях
	 */
	public void collectAreaList(Vector areas)
	{
		if (this.ConditionType == TaxConditionTypes.Area) {
			// ID 0 is skipped, which excludes the default root; recursion visits children of every
			// type, so areas nested under speed or zone conditions are still collected.
			if (this.ID != 0) areas.addElement(new NamedItem(this.ID, this.Name));
		}
		int cLen = this.Children.length;
		for (int i = 0; i < cLen; i++) {
			this.Children[i].collectAreaList(areas);
		}
	}

	protected void appendPropertiesText(StringBuffer buf_) {
		super.appendPropertiesText(buf_);
		buf_
		.append(", ConditionType=").append(ConditionType)
		.append(", SpeedMin=").append(SpeedMin)
		.append(", SpeedMax=").append(SpeedMax)
		.append(", ActivateAfter=").append(ActivateAfter)
		.append(", IsExclusive=").append(IsExclusive)
		.append(", IDZone=").append(IDZone)
		.append(", Counters=").append(CxArrays.toString(Counters))
		.append(", Children=").append(CxArrays.toString(Children));
	}

	protected String getClassShortName() {
		return "TaxConditionV2";
	}

	/**
	 * Must read in the same order as `writeCommonProperties` writes.
	 */
	protected void readCommonProperties(DataReaderLevel level_) throws IOException {
		super.read(level_);
		ConditionType = level_.readInt();
		SpeedMin = level_.readInt();
		SpeedMax = level_.readInt();
		ActivateAfter = level_.readInt();
		IsExclusive = level_.readBool();
		IDZone = level_.readLong();
	}

	/**
	 * Must read in the same order as `writePrivateFields` writes; this restores activation state,
	 * distances and both timers.
	 */
	protected void readPrivateFields(DataReaderLevel level_) throws IOException {
		isActivated = level_.readBool();
		CurrDistanceKm = level_.readDouble();
		StartDistanceKm = level_.readDouble();
		LastDistanceKm = level_.readDouble();
		ConditionTimeForActivate = level_.readDateTime();
		LastActivationTime = level_.readDateTime();
	}

	protected void writePrivateFields(DataWriterLevel level_) throws IOException {
		level_.putBool(isActivated);
		level_.putDouble(CurrDistanceKm);
		level_.putDouble(StartDistanceKm);
		level_.putDouble(LastDistanceKm);
		level_.putDateTime(ConditionTimeForActivate);
		level_.putDateTime(LastActivationTime);
	}

	@Override
	public ITaxCondition GetExclusiveChild() {
		return this.ExclusiveChild;
	}

	@Override
	public boolean GetIsExclusive() {
		return this.IsExclusive;
	}

	@Override
	public void SetLastActivationTime(Date now) {
		this.LastActivationTime = now;
	}

	@Override
	public void SetIsActivated(boolean b) {
		this.isActivated = b;
	}

	@Override
	public String GetName() {
		return Name;
	}

	// ITaxCondition
	@Override public double GetTimeMultiplier() {return 1;}
	/**
	 * These interface members return fixed values: multipliers of 1, false flags, and `StopHere`
	 * does nothing.
	 */
	@Override public double GetDistanceMultiplier() {return 1;}
	@Override public boolean GetAllTime() {return false;}
	@Override public boolean GetAllDistance() {return false;}
	@Override public boolean HasGoingCondition() {return false;}
	@Override public boolean HasRunningCondition() {return false;}
	@Override public void StopHere() {}
	// ~ITaxCondition
}
