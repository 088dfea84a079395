/*
 * Computes a waiting charge from the minutes between a start time and a stop time, or the current
 * time if there is no stop. The minutes are clipped against Min and Max by one of six counting
 * methods, divided by Step and multiplied by Cost. Start and Stop mark the interval, and GetValue
 * computes the charge and remembers it together with the waited minutes. Those remembered values
 * and the start/stop state go to and from a binary cache in a fixed field order.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.Date;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.InternalClock;

public class WaitingCounter {
	static public final int CM_MinOrMax = 7;
	static public final int CM_MinOrNull = 6;
	static public final int CM_XMinusMinOrMax = 4;
	static public final int CM_XMinusMinOrNull = 3;
	static public final int CM_XOrMax = 2;
	static public final int CM_XOrNull = 1;	
	
	static public final int RoundType_DOWN=1;
	static public final int RoundType_MATH=0;
	static public final int RoundType_UP=2;
	
	private int CountMethod;
	private double Cost;
	private boolean IsStarted;
	private int Min,Max,Step;
	private Date StartTime;
	private Date StopTime;
	private double WaitMin,Value;
	
	public WaitingCounter(int s_min,int s_max,int s_step,double s_cost,int s_count_method){
		Min=s_min;
		Max=s_max;
		Step=s_step;
		Cost=s_cost;
		CountMethod=s_count_method;
		IsStarted=false;
		Value=0;
		// A Step of zero or below is forced to 1, so the division in GetValue never divides by
		// zero.
		if(Step<=0)Step=1;
		StopTime=null;	
		StartTime=null;
	}

	public void SetStartTime(Date s_StartTime){
		StartTime=s_StartTime;
	}
	
	public void Start(){
		IsStarted=true;
		// A start time set earlier through SetStartTime is kept; the clock is used only when none
		// was given.
		if(StartTime==null)StartTime=InternalClock.now();
		StopTime=null;
	}

	public void Stop(){
		StopTime=InternalClock.now();
		IsStarted=false;
	}
	
	public double GetValue(){
		// With zero or negative Cost the charge is 0, and nothing is computed or stored.
		if(Cost<=0)return 0;
		if(IsStarted){
			if(StopTime==null){
				return GetValue(InternalClock.now());
			}
			return GetValue(StopTime); 
		}
		// Once stopped, the charge is measured up to StopTime.
		if(StopTime!=null)return GetValue(StopTime);
		// Never stopped and not running: returns the last stored value, which is 0 on a fresh
		// object.
		return GetLastValue();
	}
	
	public boolean isStarted(){
		return IsStarted;
	}
	
	public double GetValue(Date CurrenTime){
		if(StartTime==null)return 0;
		double wt_time;
		wt_time=CxDate.getDiffMinutes(StartTime,CurrenTime);
		// A time earlier than the start resets both the waited minutes and the value to 0.
		if(wt_time<0){
			WaitMin=0;
			Value=0;
			return 0;
		}
		WaitMin=wt_time;
		
		// Example with Min 5 and Max 20: 12 minutes stays 12 under CM_MinOrMax and becomes 7 under
		// CM_XMinusMinOrMax. At 3 minutes, CM_MinOrMax charges 5 minutes and CM_XOrMax charges 0.
		// At 25 minutes, CM_MinOrNull charges 0. A Max of 0 means no upper limit, and an unknown
		// method charges nothing.
		switch(CountMethod){
			case CM_MinOrMax:
				if(wt_time<Min){wt_time=Min;}else if(wt_time>Max&&Max!=0)wt_time=Max;
				break;
			case CM_MinOrNull:
				if(wt_time<Min){wt_time=Min;}else if(wt_time>Max&&Max!=0)wt_time=0;
				break;
			case CM_XMinusMinOrMax:
				if(wt_time<Min){wt_time=0;}else if(wt_time>Max&&Max!=0)wt_time=Max-Min;else wt_time-=Min;
				break;
			case CM_XMinusMinOrNull:
				if(wt_time<Min||wt_time>Max&&Max!=0)wt_time=0;else wt_time-=Min;
				break;
			case CM_XOrMax:
				if(wt_time<Min){wt_time=0;}else if(wt_time>Max&&Max!=0)wt_time=Max;
				break;
			case CM_XOrNull:
				if(wt_time<Min||wt_time>Max&&Max!=0)wt_time=0;
				break;
			default:wt_time=0;
		}
		
		// The quotient stays fractional, so 7 minutes with Step 2 and Cost 10 gives 3.5 × 10 = 35.
		wt_time/=Step;
		Value=wt_time*Cost;
		
		return Value;
	}
		
	public double GetLastValue(){
		return Value;	
	}
	
	public String GetInfo(){
		return ("Ожидание " + TaxCounterV1.getTimeFromMinutes(WaitMin) +" сумма " + TaxCounterV1.FORMAT_COST.format(Value));
	}
	
	
	/**
	 * The write order must match readFromCache exactly. Min, Max, Step, Cost and CountMethod are
	 * not cached and come only from the constructor.
	 */
	public void writeToCache(DataWriterLevel level_) throws IOException{
		level_.putBool(IsStarted);
		level_.putDateTime(StartTime);
		level_.putDateTime(StopTime);
		level_.putDouble(WaitMin);
		level_.putDouble(Value);
	}

	public void readFromCache(DataReaderLevel level_) throws IOException {
		IsStarted=level_.readBool();
		StartTime=level_.readDateTime();
		StopTime=level_.readDateTime();
		WaitMin=level_.readDouble();
		Value=level_.readDouble();
	}
	
}
