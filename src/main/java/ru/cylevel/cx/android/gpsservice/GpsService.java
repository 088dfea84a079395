/*
 * Keeps one process-wide object that listens to the GPS provider on the main looper and counts
 * visible and used satellites. It turns accepted fixes into a last location, a speed in km/h and,
 * while tracking is on, a running distance in kilometres. initialize or check must create the
 * instance before getInstance is used, and deinitialize drops it and unregisters the listeners.
 * Fixes arrive through locationListener, and satellite counts through either a GnssStatus callback
 * or gpsStatusListener, which update the same fields. write and read carry the distance and last
 * location through a binary stream in the same order.
 */
package ru.cylevel.cx.android.gpsservice;

import android.app.Service;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.Iterator;

import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.common.utils.PropertyWithEventSynchronized;
import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.exception.CxInvalidOperationException;

public class GpsService implements BinarySerializable, BinaryDeserializable {
	
	public final PropertyWithEventSynchronized<Double> TrackedDistance;
	public final PropertyWithEventSynchronized<Location> LastLocation;
	public final PropertyWithEventSynchronized<Double> LastSpeed;	
	
	private final static double KILO = 1000.0;
	/**
	 * Fixes whose accuracy estimate is larger than this many meters are ignored entirely.
	 */
	private final static int GPS_ACCURACY_METERS = 250;	
	private final static int GPS_NOTIFICATION_MIN_INTERVAL_MSEC = 1000;
	private final static int GPS_NOTIFICATION_MIN_DISTANCE_METERS = 1;
	/**
	 * The minimum movement before a fix counts depends on its accuracy: under 0.1 m it is 200,
	 * under 10 m it is 10, otherwise 50.
	 */
	private final static int GPS_NO_ACCURACY_ACTUAL_MIN_DISTANCE_METERS = 200;
	private final static int GPS_LOW_ACCURACY_ACTUAL_MIN_DISTANCE_METERS = 50;
	private final static int GPS_HIGH_ACCURACY_ACTUAL_MIN_DISTANCE_METERS = 10;
	private final static int GPS_HIGH_ACCURACY_METERS = 10;	
	
	private static GpsService instance;
	
	private LocationManager locationManager;
	private int satellitesTotal;
	private int satellitesInUse;
	
	/**
	 * Decides whether accepted fixes add to TrackedDistance; it starts false and is changed only
	 * by the tracking methods.
	 */
	private boolean IsTracked;

	private GnssStatus.Callback gnssStatusCallback;
	
	public static boolean initialize(Service service_) {
		return internalInitialize(service_, true);
	}

	/**
	 * Creates the instance only when none exists and returns true only when this call created it;
	 * a second initialize returns false and keeps the existing instance.
	 */
	private static boolean internalInitialize(Service service_, boolean checkSettings_) {
		boolean result = false;
		
		if (instance == null) {				
			CxLog.d(10, "GpsService: initialize");
			
			
			if (!checkSettings_ || checkSettings(service_)) {				
				instance = new GpsService(service_);				
				result = true;				
			}
		}
		
		return result;
	}
	
	public static void deinitialize() {
		CxLog.d(10, "GpsService: deinitialize");
		
		// The static field is cleared before close, so getInstance throws from here on even if
		// close fails.
		GpsService tmpInstance = instance;
		instance = null;
		
		if (tmpInstance != null) {
			tmpInstance.close();
		}
	}

	/**
	 * Tests whether GPS can be started by building a temporary instance and tearing it down again.
	 * If an instance already existed, internalInitialize returns false, the result is still true,
	 * and the running instance is left alone.
	 */
	public static boolean check(Service service_) {
		boolean isSuccessfull = false;
		
		if (checkSettings(service_)) {
			boolean initialized = false;
			try {
				initialized = internalInitialize(service_, false);
				
				isSuccessfull = hasInstance();
				
			} catch (Throwable ex) {
				CxLog.w(ex, "Unable to initialize GpsService");
			} finally {
				if (initialized) {
					deinitialize();
				}
			}
		}
		return isSuccessfull;
	}

	/**
	 * Returns false when the location service can't be fetched or the GPS provider is disabled.
	 */
	private static boolean checkSettings(Service service_) {
		LocationManager locManager;
		try {
			locManager = (LocationManager)service_.getSystemService(Context.LOCATION_SERVICE);
		} catch (Throwable ex) {
			CxLog.w(ex, "Unable to get LOCATION_SERVICE");
			return false;
		}
		if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			CxLog.w("GPS is disabled");
			return false;
		}
		return true;
	}
	
	/**
	 * Unregisters whichever status listener the constructor chose, then the location updates.
	 * Nulling locationManager in finally makes later close calls and restartTracking do nothing.
	 */
	public synchronized void close() {
		if (hasGpsProvider()) {
			CxLog.d(10, "GpsService: close");			

			try {
				if (gnssStatusCallback != null)
					locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
				else
					locationManager.removeGpsStatusListener(gpsStatusListener);
				locationManager.removeUpdates(locationListener);
			} finally {
				locationManager = null;
			}
		}		
	}
	
	public static GpsService getInstance() {
		if (instance == null) {
			throw new CxInvalidOperationException("Попытка получить не инициализированный GpsService");
		}
		return instance;
	}
	
	public static GpsService tryGetInstance() {
		return instance;
	}
	
	public static boolean hasInstance() {
		return instance != null;
	}
	
	public boolean hasGpsProvider() {
		return locationManager != null;
	}	

	public String getSatellitesInfo() {				
		return String.valueOf(satellitesTotal) + " / " + satellitesInUse;
	}

	/**
	 * Unlike startTracking, this zeroes the distance first and refuses when there is no provider.
	 */
	public boolean restartTracking() {		
		if (locationManager == null) {
			return false;
		}
		
		CxLog.d(10, "GpsService: restartTracking");
		
		TrackedDistance.set(0.0);
		IsTracked = true;
		
		return true;
	}
	
    /**
     * Keeps the current distance, for example one restored by read, and keeps adding to it.
     */
    public void startTracking() {
    	CxLog.d(10, "GpsService: startTracking(TrackedDistance: {0})", TrackedDistance.get());
    	
		IsTracked = true;
	}

	public void stopTracking() {
		CxLog.d(10, "GpsService: stopTracking");
		
		IsTracked = false;
	}	

	public int getSatellitesInUse() {		
		return satellitesInUse;
	}
	
	public int getSatellitesTotal() {		
		return satellitesTotal;
		
	}
	
	/**
	 * The two listener fields are initialized before this body runs, so they are set when
	 * registered here. If no LocationManager is returned, nothing is registered and hasGpsProvider
	 * stays false.
	 */
	private GpsService(Service service_) {
		TrackedDistance = new PropertyWithEventSynchronized<Double>("TrackedDistance", 30, 0.0);
		LastLocation = new PropertyWithEventSynchronized<Location>("LastLocation", 30, null);
		LastSpeed = new PropertyWithEventSynchronized<Double>("LastSpeed", 30, 0.0);
		
		locationManager = (LocationManager) service_.getSystemService(Context.LOCATION_SERVICE);		
		if (locationManager != null) {						
			
			// Fixes arrive on the main thread, at most once a second and after at least 1 m of
			// movement.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_NOTIFICATION_MIN_INTERVAL_MSEC, GPS_NOTIFICATION_MIN_DISTANCE_METERS, locationListener, Looper.getMainLooper());
			// GpsStatus is refused from Android 11 on for apps targeting it, so from Android 7 on
			// the satellites come through GnssStatus.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				gnssStatusCallback = new GnssStatus.Callback() {
					@Override
					public void onSatelliteStatusChanged(GnssStatus status_) {
						// Counts the satellites marked as used in the fix; e.g. 9 reported with 6
						// used makes getSatellitesInfo return "9 / 6".
						int inUse = 0;
						for (int i = 0; i < status_.getSatelliteCount(); i++)
							if (status_.usedInFix(i))
								inUse++;
						satellitesTotal = status_.getSatelliteCount();
						satellitesInUse = inUse;
					}
				};
				locationManager.registerGnssStatusCallback(gnssStatusCallback, new Handler(Looper.getMainLooper()));
			} else
				locationManager.addGpsStatusListener(gpsStatusListener);						
			
			satellitesTotal = 0;
			satellitesInUse = 0;
			
			IsTracked = false;
		}
	}
		
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider_, int status_, Bundle extras_) {
		}
		
		@Override
		public void onProviderEnabled(String provider_) {
		}
		
		@Override
		public void onProviderDisabled(String provider_) {
		}
		
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				
				float accuracy = location.getAccuracy();
				
				// A zero accuracy is rejected along with anything worse than 250 m.
				if (accuracy > GPS_ACCURACY_METERS || accuracy == 0) {
					return;
				}					
										
				// The first accepted fix only becomes the reference point; no speed or distance
				// comes from it.
				if (LastLocation.isNull()) {
					LastLocation.set(location); 
				} else {
					// m/s -> km/h
					double speed = (location.getSpeed() * 3600.0) / KILO;

					// e.g. a speed of 10 m/s is stored as 36.0 km/h.
					LastSpeed.set(speed);
					
   				   if (IsTracked) {
					   // The distance is measured from the last counted location, not the previous
					   // fix, so small steps below the threshold add up until they cross it.
					   float distanceMeters = location.distanceTo(LastLocation.get());
					   float distance = distanceMeters / (float) KILO;

					   boolean noAccuracy = accuracy < 0.1;
					   boolean highAccuracy = !noAccuracy && accuracy < GPS_HIGH_ACCURACY_METERS;
					   // Example: an accuracy of 8 m counts as high, so the minimum is 10 m and a
					   // 12 m move adds 0.012 km. An accuracy of 30 m gives a minimum of 50 m, so
					   // a 40 m move is held back.
					   int minDistance = noAccuracy ? 
							   GPS_NO_ACCURACY_ACTUAL_MIN_DISTANCE_METERS : 
							   (
						        (highAccuracy) ? GPS_HIGH_ACCURACY_ACTUAL_MIN_DISTANCE_METERS :
						        	               GPS_LOW_ACCURACY_ACTUAL_MIN_DISTANCE_METERS
						       );

					   if (distanceMeters > minDistance) {					   
 				           LastLocation.set(location);
 				           				         
 				           double newTrackedDistance = distance + TrackedDistance.get();
 				           				           				           				           
 				           TrackedDistance.set(roundToMeters(newTrackedDistance));
					  }
				   }  else {	   
   						// When not tracking, the reference follows every accepted fix, so tracking
   						// resumes from the newest position.
   						LastLocation.set(location); 
				   }
				}
			}			
		}
		
		
		private double roundToMeters(double value_) {
			// Truncates toward zero at whole meters: 1.23456 km becomes 1234, then 1.234.
			int value = (int)(value_ * KILO);				
			
			return  value / KILO;
		}
	};

	private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {						
			switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				{					
					if (locationManager != null) {
						GpsStatus gpsStatus = locationManager.getGpsStatus(null);
						
						// The counts are reset before reading, so a null status or satellite list
						// leaves both at zero.
						satellitesInUse = 0;
						satellitesTotal = 0;
						
						if (gpsStatus == null) {
							return;
						}							

						Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
						if (satellites == null) {
							return;
						}

						Iterator<GpsSatellite> sats = satellites.iterator();
						while (sats.hasNext()) {
							satellitesTotal++;

							GpsSatellite satellite = sats.next();
							if (satellite.usedInFix()) {								
								satellitesInUse++;
							}								
						}						
					}								
				}				
				break;
			}						
		}
	};
	
    // SERIALIZE ====================================================================================================================================
   @Override
   public boolean write(DataWriterLevel level_) throws IOException {    	
	   // The distance goes first, then the location as a size-prefixed Parcel byte array or a null
	   // flag; read expects this order.
	   level_.putNDouble(TrackedDistance.get());	   
	   
	   Location lastLocation = LastLocation.get();
	   if (lastLocation != null) {
			Parcel parcel = Parcel.obtain();
			lastLocation.writeToParcel(parcel, 0);

			byte[] bytes = parcel.marshall();
			
			level_.putWithSize(bytes);

			parcel.recycle();
	   } else {
		   level_.putFlagNull();
	   }
	   
	   return true;
   }

   // DESERIALIZE ===================================================================================================================================
   @Override
   public boolean read(DataReaderLevel level_) throws IOException {
	   CxLog.w("Reading GpsService data");
	   
	   TrackedDistance.set(level_.readNDouble());
	   
	   // When readByteArray yields null, LastLocation keeps its current value.
	   byte[] locationData = level_.readByteArray();
	   if (locationData != null) {
		   Parcel parcel = Parcel.obtain();
		   parcel.unmarshall(locationData, 0, locationData.length);
		   parcel.setDataPosition(0); // Rewind before reading

		   LastLocation.set(Location.CREATOR.createFromParcel(parcel));
	   
		   parcel.recycle();
	   }
	   
	   return true;
   }
   
}
