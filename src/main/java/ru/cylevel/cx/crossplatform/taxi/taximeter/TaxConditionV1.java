/*
 * Models a tree of tariff conditions in which the root starts active and each child activates when
 * its area ID or speed range matches, each node carrying its own fare counters. Callers push
 * inputs down the tree with CheckCondition and SetCurrDistance, and GetCost sums the counters of
 * every node. When a parent's Activate activates one child, it deactivates all of that child's
 * siblings, and an active exclusive child keeps non-exclusive siblings out until it stops
 * matching. read/write carry only configuration, while readFromCache/writeToCache also carry
 * runtime state so that a ride in progress can be restored.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;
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

public class TaxConditionV1 extends NamedItem implements ITaxCondition {
    /**
     * Null only for the root; it sets the starting activation state in SetNull and makes
     * CheckCondition match unconditionally.
     */
    private TaxConditionV1 Parent;
    private boolean IsActiveted;
    public boolean IsArea;
    private double CurrDistanceKm;
    /**
     * Distance reading at the moment this condition was activated; distance counters are charged
     * for LastDistanceKm minus this value.
     */
    private double StartDistanceKm;
    public int SpeedMin;
    public int SpeedMax;
    public TaxCounterV1[] Counters;
    public int ActivateAfter;
    public TaxConditionV1[] Children;
    private double LastDistanceKm;
    /**
     * Moment the speed range was first matched; it times the ActivateAfter delay and is cleared
     * when the speed leaves the range.
     */
    private Date ConditionTimeForActivate;
    /**
     * Start of the current activation; time counters in GetCost measure minutes from this point.
     */
    private Date LastActivationTime;
    public boolean IsExclusive;
    /**
     * Last activated child if that child is exclusive; while it is set, a non-exclusive sibling
     * activates only once this child stops matching.
     */
    private TaxConditionV1 ExclusiveChild;

    public TaxConditionV1(final DataReaderLevel level_) throws IOException {
        super(level_);
        // A root read without a parent starts active, like the root constructor.
        SetNull();
    }

    /**
     * Used by read for child conditions. Parent is assigned after the delegated constructor has
     * run, so SetNull runs again to make the child start inactive.
     */
    private TaxConditionV1(final DataReaderLevel level_, final TaxConditionV1 parent) throws IOException {
        this(level_);
        Parent = parent;
        SetNull();
    }

    @Override
    public boolean read( final DataReaderLevel r ) throws IOException {
        readCommonProperties(r);

        final int CountersLen;
        {
            final Integer lengthCountersLen = r.readNInt();
            CountersLen = (lengthCountersLen == null) ? 0 : lengthCountersLen.intValue();
        }
        Counters = new TaxCounterV1[CountersLen];
        for ( int i = 0; i < CountersLen; ++i )
            Counters[i] = new TaxCounterV1(r);

        final int ChildrenLen;
        {
            final Integer lengthChildrenLen = r.readNInt();
            ChildrenLen = (lengthChildrenLen == null) ? 0 : lengthChildrenLen.intValue();
        }
        Children = new TaxConditionV1[ChildrenLen];
        for ( int i = 0; i < ChildrenLen; ++i )
            Children[i] = new TaxConditionV1(r, this);

        return true;
    }

    @Override
    public boolean write( final DataWriterLevel w ) throws IOException {
        writeCommonProperties(w);

        if ( (Counters == null) || (Counters.length == 0) )
            w.putFlagZero();
        else {
            w.putInt(Counters.length);
            for ( int i = 0; i < Counters.length; ++i )
                Counters[i].write(w);
        }

        if ( (Children == null) || (Children.length == 0) )
            w.putFlagZero();
        else {
            w.putInt(Children.length);
            for ( int i = 0; i < Children.length; ++i )
                Children[i].write(w);
        }

        return true;
    }

    @Override
    public void readFromCache( final DataReaderLevel r ) throws IOException {
        readCommonProperties(r);
        readPrivateFields(r);

        final int CountersLen;
        {
            final Integer lengthCountersLen = r.readNInt();
            CountersLen = (lengthCountersLen == null) ? 0 : lengthCountersLen.intValue();
        }
        Counters = new TaxCounterV1[CountersLen];
        for ( int i = 0; i < CountersLen; ++i ) {
            TaxCounterV1 counter = new TaxCounterV1();
            counter.readFromCache(r);
            Counters[i]=counter;
        }

        final int ChildrenLen;
        {
            final Integer lengthChildrenLen = r.readNInt();
            ChildrenLen = (lengthChildrenLen == null) ? 0 : lengthChildrenLen.intValue();
        }
        Children = new TaxConditionV1[ChildrenLen];
        for ( int i = 0; i < ChildrenLen; ++i ) {
            TaxConditionV1 cond = new TaxConditionV1(this);
            cond.readFromCache(r);
            Children[i] = cond;
            // ExclusiveChild is not among the cached fields, so it is rebuilt from whichever child
            // comes back both active and exclusive.
            if (cond.IsActiveted && cond.IsExclusive)
                ExclusiveChild = cond;
        }

    }

    @Override
    public boolean writeToCache( final DataWriterLevel w ) throws IOException {
        writeCommonProperties(w);
        writePrivateFields(w);

        if ( (Counters == null) || (Counters.length == 0) )
            w.putFlagZero();
        else {
            w.putInt(Counters.length);
            for ( int i = 0; i < Counters.length; ++i )
                Counters[i].writeToCache(w);
        }

        if ( (Children == null) || (Children.length == 0) )
            w.putFlagZero();
        else {
            w.putInt(Children.length);
            for ( int i = 0; i < Children.length; ++i )
                Children[i].writeToCache(w);
        }
        return true;

    }

    protected void writeCommonProperties(DataWriterLevel w) throws IOException{
        super.write(w);
        w.putBool(IsArea);
        w.putInt(SpeedMin);
        w.putInt(SpeedMax);
        w.putInt(ActivateAfter);
        w.putBool(IsExclusive);
    }

    /**
     * Builds a root condition: it has no parent, so it starts active, with ID 0, no name, the area
     * flag set and no counters.
     */
    public TaxConditionV1() {
        super((UUID)null);
        Parent = null;
        SetNull();
        this.ID = 0;
		this.Name = null;
        this.IsArea = true;

        Counters = new TaxCounterV1[]{};
    }

    /**
     * Builds a child of the given parent; it starts inactive with no counters.
     */
    public TaxConditionV1(TaxConditionV1 Parent_) {
		super((UUID)null);
        Parent = Parent_;
        SetNull();
		Counters = new TaxCounterV1[]{};
	}

    /**
     * At level 0 (the root) only the children's text is emitted. From level 1 down, each condition
     * adds its name header and one indented line per counter, then recurses with level + 1.
     */
    public String GetInfo(int level) {
        String infos = "";
        if (level > 0) {
            infos = new StringBuffer().append("Условие \"").append(Name).append("\" :\n").toString();
            for (int i = 0; i < Counters.length; i++)
                infos = new StringBuffer().append(infos).append("  ").append(Counters[i].GetInfo()).append("\n").toString();
        }
        for (int i = 0; i < Children.length; i++)
            infos = new StringBuffer().append(infos).append(Children[i].GetInfo(level + 1)).toString();
        return infos;
    }

    public String getShortInfo(int level) {
        String infos = "";
        if (level > 0) {
            infos = new StringBuffer().append(Name).append(":\n").toString();
            for (int i = 0; i < Counters.length; i++)
                infos = new StringBuffer().append(infos).append("\t").append(Counters[i].getShortInfo()).append("\n").toString();
        }
        for (int i = 0; i < Children.length; i++)
            infos = new StringBuffer().append(infos).append(Children[i].getShortInfo(level + 1)).toString();
        return infos;
    }

    /**
     * Returns the whole subtree to its starting state: runtime fields cleared, the root active,
     * every child inactive and every counter reset.
     */
    public void Reset() {
        SetNull();
        for (int i = 0; i < Counters.length; i++) {
            Counters[i].Reset();
        }
        for (int i = 0; i < Children.length; i++) {
            Children[i].Reset();
        }
    }

    /**
     * Only an active condition updates its distance counters, using the distance covered since
     * activation. For example, a condition activated at 3.2 km with a reading now of 5.0 km gives
     * each distance counter a step of 1.8. Every child receives the reading whether active or not,
     * so each node holds the current distance that Activate uses as a child's start; distRun and
     * timeRun are only passed on.
     */
    public void SetCurrDistance(double DistanceKm, double distRun, int timeRun) {
        CurrDistanceKm = DistanceKm;

        if (IsActiveted) {
            double stepDistance;
            LastDistanceKm = CurrDistanceKm;
            for (int i = 0; i < Counters.length; i++) {
                if (!Counters[i].IsTime) {
                    stepDistance = (LastDistanceKm - StartDistanceKm);
                    Counters[i].SetCurrentStepValue(stepDistance);
                }
            }
        }
        for (int i = 0; i < Children.length; i++) {
            Children[i].SetCurrDistance(DistanceKm, distRun, timeRun);
        }
    }

    /**
     * The root starts active and children start inactive; all distances, timers and the exclusive
     * child are cleared.
     */
    private void SetNull() {
        ExclusiveChild = null;
        if (Parent != null)
            IsActiveted = false;
        else
            IsActiveted = true;
        CurrDistanceKm = 0;
        StartDistanceKm = 0;
        LastDistanceKm = 0;
        ConditionTimeForActivate = null;
        LastActivationTime = null;
    }

    /**
     * Shortcut that checks with exclusive and recalc off; zoneID and going are not passed on.
     */
    public boolean CheckCondition(long areaID, Long zoneID, int speed, boolean going) {
        return CheckCondition(areaID, null, speed, false, false, going);
    }

    /**
     * Decides whether this node's parameter matches and, if the node was inactive, activates it
     * through the parent. Unless exclusive is set, it then checks every child, so a single call
     * from the root walks every branch below each matching node.
     */
    public boolean CheckCondition(long areaID, Long zoneID, int speed, boolean exclisive, boolean recalc, boolean going) {
        boolean paramOK = false;
        if (Parent == null) {
            paramOK = true;
        } else if (IsArea) {
            // An area condition matches only when the current area ID equals its own ID.
            if (areaID == ID)
                paramOK = true;
            else {
                paramOK = false;
            }
        } else {
            // A SpeedMax of 0 leaves the range open at the top, so with SpeedMin 20 and SpeedMax 0
            // a speed of 90 matches.
            if ((SpeedMin <= speed) &&
                    ((speed <= SpeedMax) || (SpeedMax == 0))) {
                // The speed condition starts its activation delay on first match
                if ((ConditionTimeForActivate == null) && (!recalc)) {
                    // With no delay the first match counts at once. Otherwise the first match only
                    // starts the clock and returns false until ActivateAfter seconds have passed;
                    // with ActivateAfter 30, a check 31 seconds later matches.
                    if (ActivateAfter <= 0) {
                        paramOK = true;
                    } else
                        InternalLog.log("TAXIMETR: Условие ", Name, " будет активировано через ", DataUtils.getInt(ActivateAfter), " секунд)");
                    ConditionTimeForActivate = InternalClock.now();
                } else {
                    long secs = CxDate.getSecondSince(ConditionTimeForActivate);
                    if (ActivateAfter <= secs)
                        paramOK = true;
                    else
                        paramOK = false;
                }
            } else {
                // Leaving the range restarts the delay from the next match.
                ConditionTimeForActivate = null;
            }
        }
        if (paramOK) {
            if ((Parent != null) && (!IsActiveted)) {
                // An exclusive candidate, or one with no active exclusive sibling, activates at
                // once. Otherwise the active exclusive sibling is rechecked with exclusive set, so
                // its own children are not visited, and this node takes over only if that sibling
                // fails.
                if ((Parent.ExclusiveChild == null) || (IsExclusive)) {
                    Parent.Activate(this);
                } else if (!Parent.ExclusiveChild.CheckCondition(areaID, null, speed, true, false, false))
                    Parent.Activate(this);
            }
            if (!exclisive)
                for (int i = 0; i < Children.length; i++) {
                    Children[i].CheckCondition(areaID, null, speed, false, false, false);
                }
        }
        return paramOK;
    }

    public void Recalculate(int timeMin, float distanceKm, long areaID, Long zoneID, int speed) {
        // Backdates the activation clock by timeMin, and recalc makes the check use that stored
        // time; with timeMin 5, an ActivateAfter of 120 seconds is already met.
        ConditionTimeForActivate = CxDate.addMinutes(InternalClock.now(), -timeMin);
        if (CheckCondition(areaID, null, speed, false, true, false)) {
            // On a match, each counter runs FixCounter and then gets the full timeMin (time
            // counters) or distanceKm (distance counters) as its step, and the children are
            // recalculated the same way.
            LastActivationTime = ConditionTimeForActivate;
            StartDistanceKm = 0;
            LastDistanceKm = distanceKm;
            int i;
            for (i = 0; i < Counters.length; i++) {
                Counters[i].FixCounter();
                if (Counters[i].IsTime)
                    Counters[i].SetCurrentStepValue(timeMin);
                else
                    Counters[i].SetCurrentStepValue(distanceKm);
            }
            for (i = 0; i < Children.length; i++) {
                Children[i].Recalculate(timeMin, distanceKm, areaID, null, speed);
            }
        }
    }

    public void SetStartDistance(double DistanceKm) {
        StartDistanceKm = DistanceKm;
    }

    /**
     * Activates the given child by stamping its activation time and taking the current distance as
     * its start, and deactivates every other child. The child becomes ExclusiveChild only if it is
     * exclusive; otherwise that slot is cleared. Passing null, as Deactivate does, deactivates all
     * children.
     */
    public void Activate(ITaxCondition child) {
        for (int i = 0; i < Children.length; i++) {
            if (child == Children[i]) {
                if (Children[i].IsExclusive)
                    ExclusiveChild = Children[i];
                else
                    ExclusiveChild = null;
                Children[i].LastActivationTime = InternalClock.now();
                Children[i].SetStartDistance(CurrDistanceKm);
                Children[i].IsActiveted = true;
                InternalLog.log(
                        "TAXIMETR: Активировано условие (Name: ", (Children[i].Name),
                        " StartDistance: ", DataUtils.getDouble(CurrDistanceKm),
                        " LastActivationTime: ", (LastActivationTime==null?"null":CxFormat.format(LastActivationTime)), ")");
            } else {
                Children[i].Deactivate();
            }
        }
    }

    /**
     * Before summing, time counters get the minutes since activation (90 seconds gives 1.5, or 0
     * if never activated). The total adds every child's cost, active or not.
     */
    public double GetCost(double distRun, int timeRun) {
        int i;
        double cost = 0;
        for (i = 0; i < Counters.length; i++) {
            if (Counters[i].IsTime) {
                double time = 0;
                if (LastActivationTime != null)
                    time = CxDate.getSecondSince(LastActivationTime) / 60d;
                Counters[i].SetCurrentStepValue(time);
            }
            cost += Counters[i].GetSum();
        }
        for (i = 0; i < Children.length; i++) {
            cost += Children[i].GetCost(distRun, timeRun);
        }
        return cost;
    }

    /**
     * Fixes counters only if the node was active, then deactivates all children recursively and
     * clears both timers, leaving the counters in place.
     */
    public void Deactivate() {
        if (IsActiveted) {
            for (int j = 0; j < Counters.length; j++) {
                Counters[j].FixCounter();
            }
            IsActiveted = false;
        }
        Activate(null);
        ConditionTimeForActivate = null;
        LastActivationTime = null;
    }

	@Override
	public void collectAreaList(Vector areas) {
		if (IsArea && ID!=0)
			areas.addElement(new NamedItem(ID, Name));
		int cLen = Children.length;
		for (int i = 0; i < cLen; i++) {
			Children[i].collectAreaList(areas);
		}
	}

	protected void appendPropertiesText( final StringBuffer buf_ ) {
        super.appendPropertiesText(buf_);
        buf_
                .append(", IsArea=").append(IsArea)
                .append(", SpeedMin=").append(SpeedMin)
                .append(", SpeedMax=").append(SpeedMax)
                .append(", ActivateAfter=").append(ActivateAfter)
                .append(", IsExclusive=").append(IsExclusive)
                .append(", Counters=").append(CxArrays.toString(Counters))
                .append(", Children=").append(CxArrays.toString(Children))
        ;
    }

    protected String getClassShortName() {
        return "TaxCondition";
    }

    private void readCommonProperties(DataReaderLevel r) throws IOException{
        super.read(r);

        IsArea = r.readBool();
        SpeedMin = r.readInt();
        SpeedMax= r.readInt();
        ActivateAfter =r.readInt();
        IsExclusive =r.readBool();
    }

    /**
     * Runtime state present only in the cache form; its order must match writePrivateFields.
     */
    private void readPrivateFields(DataReaderLevel r) throws IOException{
        IsActiveted = r.readBool();
        CurrDistanceKm = r.readDouble();
        StartDistanceKm = r.readDouble();
        LastDistanceKm = r.readDouble();
        ConditionTimeForActivate = r.readDateTime();
        LastActivationTime = r.readDateTime();
    }

    private void writePrivateFields(DataWriterLevel w) throws IOException{
        w.putBool(IsActiveted);
        w.putDouble(CurrDistanceKm);
        w.putDouble(StartDistanceKm);
        w.putDouble(LastDistanceKm);
        w.putDateTime(ConditionTimeForActivate);
        w.putDateTime(LastActivationTime);
    }

    /**
     * From here on the methods give fixed answers: no going or running condition, no all-distance
     * or all-time charging, and multipliers of 1. The remaining setters and getters expose state
     * to ITaxCondition callers.
     */
    public void StopHere() {
    }

    public boolean HasGoingCondition() {
        return false;
    }

    public boolean HasRunningCondition() {
        return false;
    }

    public boolean GetAllDistance() {
        return false;
    }

    public boolean GetAllTime() {
        return false;
    }

    public double GetDistanceMultiplier() {
        return 1;
    }

    public double GetTimeMultiplier() {
        return 1;
    }

    public String GetName() {
        return Name;
    }

    public void SetIsActivated(boolean v) {
        IsActiveted = v;
    }

    public void SetLastActivationTime(Date v) {
        LastActivationTime = v;
    }

    public boolean GetIsExclusive() {
        return IsExclusive;
    }

    public ITaxCondition GetExclusiveChild() {
        return ExclusiveChild;
    }
}
