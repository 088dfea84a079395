/*
 * Keeps the driver's local settings as a name-to-value map saved in the app-private file
 * LocalParams.dat. Two side maps go with it: one holds default values and one holds the feature
 * index that gates each setting. readParameters must run first, because _parameters stays null
 * until then: it loads the file, or starts empty, and checkParameters then fills missing entries
 * and rebuilds both side maps. getValue returns the stored value only when the setting's gate is
 * within the level given to setFeaturesIndex, and the default otherwise. The three SyncCallMethod
 * fields expose get, availability and set to callers; a set stores the value, rewrites the file
 * and raises EventSetParam.
 */
package ru.cylevel.cx.android.taxi.driver.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.service.CxServiceContentInitializeException;
import ru.cylevel.cx.android.common.service.SyncCallMethod;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.utils.SimpleEventContainer;

/**
 * Хранилище параметров настроек пользователя на устройстве
 */
public class Params
{
	/**
	 * Payload of EventSetParam: the name and the new value of a setting that methodSetParam has
	 * just stored.
	 */
	public class EventArgs
	{
		private final String _name; 
		private final Object _value;
		
		public EventArgs(final String name_, final Object value_)
		{
			_name = name_;
			_value = value_;
		}
		
		public final String getName()
		{
			return _name;
		}
		
		public final Object getValue()
		{
			return _value;
		}
	}
	
	/**
	 * Raised by methodSetParam after the value is stored and written; the raise happens while
	 * holding this container's monitor.
	 */
	public final SimpleEventContainer<EventArgs> EventSetParam = new SimpleEventContainer<EventArgs>();
	
	/** Версия формата файла локальных параметров */
	private static final int VERSION_LOCAL_PARAMETERS = 1;
	
	/** Имя файла хранилища локальных параметров настроек */
	private static final String FILE_LOCAL_PARAMS = "LocalParams.dat";
	
	/**
	 * Current values by name; null until readParameters has assigned a map. Values are the
	 * Integer, Double, Boolean and String entries created by checkParameters, or any object
	 * methodSetParam receives.
	 */
	private Map<String, Object> _parameters;
	/**
	 * Default for each setting declared in checkParameters; getValue falls back to it when the
	 * setting's feature gate is above the current level.
	 */
	private final Map<String, Object> _parametersDefault = new HashMap<String, Object>();
	/**
	 * Minimum feature index per setting; a name with no entry here counts as available at every
	 * level (see isAvailable).
	 */
	private final Map<String, Integer> _parametersFeatures = new HashMap<String, Integer>();
	private final Context _owner;
	/**
	 * Starts at 0, so every setting gated at 1 reads as its default until setFeaturesIndex raises
	 * the level.
	 */
	private int _featuresIndex = 0;
	/**
	 * Set only by methodSetParam; loading the file and filling in defaults leave it false, so
	 * defaults reach the file only after some setting is changed.
	 */
	private boolean _parametersChanged = false;
	
	public Params(final Context owner_)
	{
		_owner = owner_;
	}
	
	/** Считывание локальных параметров из файла */
	public void readParameters()
	{
		try
		{
			// Starts from null so that a failed read leaves null, which is replaced by an empty
			// map further down.
			_parameters = null;
			try
			{
				final FileInputStream inputStream = _owner.openFileInput(FILE_LOCAL_PARAMS);
				try
				{
					// File layout: int version, int count, then for each entry a string name, an
					// int type code and a value decoded by that code; it mirrors the writer in
					// writeParameters.
					_parameters = BinaryRWHelper.read(inputStream, new BinaryRWHelper.ReadAction<HashMap<String, Object>>()
					{
						@Override
						public HashMap<String, Object> read(final DataReaderLevel level_) throws IOException
						{
			    			final HashMap<String, Object> result = new HashMap<String, Object>();
			    			final int paramsVersion = level_.readInt();
			    			// On a version mismatch nothing after the version is read and an empty
			    			// map is returned, so checkParameters gives every setting its default.
			    			if(paramsVersion != VERSION_LOCAL_PARAMETERS)
			    			{
			    				//неподдерживаемая версия файла локальных параметров
			    				CxLog.w("Unable to read local parameters. Unsupported version: " + paramsVersion);
			    			}
			    			else
			    			{
			    				final int paramsCount = level_.readInt();
			    				for(int i = 0; i < paramsCount; i++)
			    				{
			    					final String paramName = level_.readString();
			    					final int paramTypeCode = level_.readInt();
			    					final Object paramValue = level_.readValue(paramTypeCode);
			    					result.put(paramName, paramValue);
			    				}
			    			}
			    			return result;
						}
					});
				}
				catch(IOException e)
				{
					// A failed read or decode leaves _parameters null, so loading carries on with
					// defaults instead of failing.
					CxLog.w(e, "IOException while reading local params");
				}
				catch(Exception e)
				{
					CxLog.w(e, "Exception while reading local params");
				}
				finally
				{
					try
					{
						inputStream.close();
					}
					catch(IOException e)
					{
						CxLog.w(e, "Error while closing local params input data file");
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// A missing file is the normal first-run case and is only logged.
				CxLog.w("Local parameters file does not exist");
			}
		    if(_parameters == null)
	    		_parameters = new HashMap<String, Object>();
		    // Needs the non-null map guaranteed by the line above; it inserts defaults and gates
		    // but does not set _parametersChanged.
		    checkParameters();
		}
		catch(Throwable th)
		{
			// Any other failure, including one thrown from checkParameters, is rethrown as the
			// service initialisation exception.
			throw new CxServiceContentInitializeException(th, "Не удалось прочитать локальные параметры");
		}
	}
	
	/**
	 * Declares every known setting. Each call keeps a usable stored value or inserts the default,
	 * records the default, and records a feature gate when a trailing index is given. Both side
	 * maps are cleared first, so a repeat call rebuilds them from scratch.
	 */
	private void checkParameters()
	{
		//сбрасываем хранилища типовых значений параметров для проверки новых параметров
		_parametersDefault.clear();
		_parametersFeatures.clear();
		
		checkNotificationParam("NOTIFICATION_ORDER_ASSIGNED", NotificationTypes.DEFAULT_VALUE_ORDER_ASSIGNED, "SOUND_ORDER_ASSIGNED");
		checkNotificationParam("NOTIFICATION_ORDER_CLOSED", NotificationTypes.DEFAULT_VALUE_ORDER_CLOSED, "SOUND_ORDER_CLOSED");
		checkNotificationParam("NOTIFICATION_ORDER_PLANNED", NotificationTypes.DEFAULT_VALUE_ORDER_PLANNED, "SOUND_ORDER_PLANNED");
		checkNotificationParam("NOTIFICATION_ORDER_NEW", NotificationTypes.DEFAULT_VALUE_ORDER_NEW, "SOUND_ORDER_NEW");
		// The trailing 1 gates this mode setting at feature index 1; its sound setting is gated at
		// max(1, 1) = 1.
		checkNotificationParam("NOTIFICATION_ORDER_FOR_RESERVE", NotificationTypes.DEFAULT_VALUE_ORDER_FOR_RESERVE, "SOUND_ORDER_FOR_RESERVE", 1);
		checkNotificationParam("NOTIFICATION_ORDER_HOT", NotificationTypes.DEFAULT_VALUE_ORDER_HOT, "SOUND_ORDER_HOT", 1);
		checkNotificationParam("NOTIFICATION_ORDER_CHANGED", NotificationTypes.DEFAULT_VALUE_ORDER_CHANGED, "SOUND_ORDER_CHANGED");
		checkNotificationParam("NOTIFICATION_NEW_MESSAGE", NotificationTypes.DEFAULT_VALUE_NEW_MESSAGE, "SOUND_NEW_MESSAGE");
		checkNotificationParam("NOTIFICATION_INTERNAL_MESSAGE", NotificationTypes.DEFAULT_VALUE_INTERNAL_MESSAGE, "SOUND_INTERNAL_MESSAGE");
		checkNotificationParam("NOTIFICATION_CONNECTION_LOST", NotificationTypes.DEFAULT_VALUE_CONNECTION_LOST, "SOUND_CONNECTION_LOST");
		checkNotificationParam("NOTIFICATION_CONNECTION_ESTABLISHED", NotificationTypes.DEFAULT_VALUE_CONNECTION_ESTABLISHED, "SOUND_CONNECTION_ESTABLISHED");
		
		checkIntParam("PREF_NAVI_SYSTEM", NaviSystems.SETTING_DEFAULT_VALUE);
		checkBoolParam("GET_FROM_DISTRIBUTION_CONFIRMATION", false);
		checkBoolParam("AUTO_HIDE_TABS_FOR_CHAT", true);
		checkBoolParam("EXPAND_PARKINGS", false);
		checkIntParam("PARKINGS_PER_ROW", OtherSettings.DEFAULT_PARKINGS_PER_ROW, 1);
		// No trailing index, so this setting is available at every feature level.
		checkIntParam("PREF_ADDRESS_CLICK_ACTION", 1);
		checkIntParam("ACTIVE_ORDERS_SORT", ActiveOrdersSortMode.SETTING_DEFAULT_VALUE, 1);
		checkIntParam(ReservedOrdersSortMode.SETTING_NAME, ReservedOrdersSortMode.SETTING_DEFAULT_VALUE, 1);
		checkBoolParam("ORDERS_BACKGROUND_NOTIFY", false);
		checkDoubleParam("SCREEN_BRIGHTNESS", OtherSettings.DEFAULT_SCREEN_BRIGHTNESS, 1);
	}
	
	/** Запись локальных параметров в файл */
	public void writeParameters()
	{
		// Nothing has changed since the last completed write, so the file on disk is left
		// untouched.
		if(!_parametersChanged)
		{
			CxLog.write("Service: Writing parameters was skipped");
			return;
		}
		try
		{
			if(_parametersChanged)
				_owner.deleteFile(FILE_LOCAL_PARAMS);
			// The old file was deleted just above, so a fresh private file is written rather than
			// appended to.
			final FileOutputStream outputStream = _owner.openFileOutput(FILE_LOCAL_PARAMS, Context.MODE_PRIVATE);
			try
			{
				if(_parametersChanged && _parameters != null && (!_parameters.isEmpty()))
				{
					BinaryRWHelper.write(outputStream, new BinaryRWHelper.WriteAction()
					{
						@Override
						public void write(final DataWriterLevel level_) throws IOException
						{
							level_.putInt(VERSION_LOCAL_PARAMETERS);
							// The count is the size of the whole map, so unknown names added
							// through methodSetParam are saved and read back too.
							level_.putInt(_parameters.size());
							for(Map.Entry<String, Object> paramPair : _parameters.entrySet())
							{
								final String paramName = paramPair.getKey();
								final Object paramValue = paramPair.getValue();
								// The code is derived from the value's runtime type, and
								// readParameters decodes the value with that same code.
								final int paramTypeCode = CommonTypeCodes.getTypeCode(paramValue);
								level_.putString(paramName);
								level_.putInt(paramTypeCode);
								level_.putValue(paramValue, paramTypeCode);
							}
						}
					});
				}
				else
					CxLog.write("Service: Writing parameters was skipped");
			}
			catch(IOException e)
			{
				CxLog.w(e, "IOException while writing local params");
			}
			catch(Exception e)
			{
				CxLog.w(e, "Exception while writing local params");
			}
			finally
			{
				try
				{
					outputStream.close();
					// Cleared only after close succeeds; if close throws, the flag stays set and
					// the next call writes again.
					_parametersChanged = false;
				}
				catch(IOException e)
				{
					CxLog.w(e, "Error while closing local params output data file");
				}
			}
		}
		catch(FileNotFoundException e)
		{
			// Raised when openFileOutput cannot open the file; it is only logged and the flag
			// stays set.
			CxLog.w("Local parameters file does not exist");
		}
	}
	
	/**
	 * Возвращает значение указанного параметра
	 * @param name_	- имя параметра
	 * @return	- текущее значение параметра или значение по умолчанию
	 */
	public Object getValue(final String name_)
	{
		Object value = null;
		if(name_ != null)
		{
			// Example: with _featuresIndex 0, NOTIFICATION_ORDER_HOT (gated at 1) returns its
			// default even if a user value is stored; after setFeaturesIndex(1) the stored value
			// is returned. Unknown names and a null name give null.
			if(isAvailable(name_))
				value = _parameters.get(name_);
			else
			{
				value = _parametersDefault.get(name_);
			}
		}
		return value;
	}
	
	/**
	 * Устанавливает индекс фич.
	 * @param value_	- значение индекса
	 */
	public void setFeaturesIndex(final int value_)
	{
		// Takes effect on the next getValue or isAvailable call; nothing is reloaded.
		_featuresIndex = value_;
	}
	
	protected boolean isAvailable(final String parameterName_)
	{
		final Integer parameterFeatureIndex = _parametersFeatures.get(parameterName_);
		// Example: a gate of 1 with level 0 gives false, the same gate with level 1 gives true,
		// and no gate gives true.
		return (parameterFeatureIndex == null || parameterFeatureIndex <= _featuresIndex);
	}
	
	protected void checkIntParam(final String name_, final int default_, final int featuresIndex_)
	{
		checkIntParam(name_, default_);
		_parametersFeatures.put(name_, featuresIndex_);
	}
	
	protected void checkDoubleParam(final String name_, final double default_, final int featuresIndex_)
	{
		checkDoubleParam(name_, default_);
		_parametersFeatures.put(name_, featuresIndex_);
	}
	
	protected void checkBoolParam(final String name_, final boolean default_, final int featuresIndex_)
	{
		checkBoolParam(name_, default_);
		_parametersFeatures.put(name_, featuresIndex_);
	}
	
	protected void checkNotificationParam(final String paramMode_, final UINotificationType default_, final String paramSound_)
	{
		// With no feature index, the mode setting is ungated, while its sound setting is still
		// gated at 1.
		this.checkNotificationParam(paramMode_, default_, paramSound_, null);
	}
	
	protected void checkNotificationParam(final String paramMode_, final UINotificationType default_, final String paramSound_, final Integer feature_)
	{
		final Integer defaultValue = UINotificationType.toInt(default_);
		// A missing mode, or one stored with a type other than Integer, is replaced by the
		// default's integer code.
		if(!(_parameters.get(paramMode_) instanceof Integer))
			_parameters.put(paramMode_, defaultValue);
		_parametersDefault.put(paramMode_, defaultValue);
		
		// The sound setting holds a ringtone URI string; an empty string is the default, and it
		// replaces any value that is not a String.
		if(!(_parameters.get(paramSound_) instanceof String))
			_parameters.put(paramSound_, "");
		_parametersDefault.put(paramSound_, "");
		if(feature_ != null)
		{
			_parametersFeatures.put(paramMode_, feature_);
			// The sound gate is never below 1, even when the mode is gated at 0.
			_parametersFeatures.put(paramSound_, Math.max(feature_, 1));
		}
		else
			_parametersFeatures.put(paramSound_, 1);
	}
	
	protected void checkIntParam(final String name_, final int default_)
	{
		// Only a missing (null) value is replaced; a stored value of another type is kept as it
		// is.
		if(_parameters.get(name_) == null)
			_parameters.put(name_, default_);
		_parametersDefault.put(name_, default_);
	}
	
	protected void checkDoubleParam(final String name_, final double default_)
	{
		if(_parameters.get(name_) == null)
			_parameters.put(name_, default_);
		_parametersDefault.put(name_, default_);
	}
	
	protected void checkBoolParam(final String name_, final boolean default_)
	{
		if(_parameters.get(name_) == null)
			_parameters.put(name_, default_);
		_parametersDefault.put(name_, default_);
	}
	
	
	public final SyncCallMethod methodGetParam = new SyncCallMethod()
    {
		@Override
		public void perform(final ParamValue[] parameters_, final ParameterValuesParcelable results_)
		{
        	CxLog.d(30, "Common.GetParam");
			// The name is the first argument. The reply is a single "Result" value, which is null
			// for an unknown name.
			final String name = (String)parameters_[0].getValue();
			final Object value = Params.this.getValue(name);
	    	results_.getValues().add(ParamValue.fromObject("Result", value));
		}
    };
    
	public final SyncCallMethod methodCanSetParam = new SyncCallMethod()
    {
		@Override
		public void perform(final ParamValue[] parameters_, final ParameterValuesParcelable results_)
		{
        	CxLog.d(30, "Common.GetParam");
			// A result is added only for a non-null name, so a null name yields an empty result
			// list.
			final String name = (String)parameters_[0].getValue();
			if(name != null)
				results_.getValues().add(new ParamValue("Result", isAvailable(name)));
		}
    };
    
    public final SyncCallMethod methodSetParam = new SyncCallMethod()
    {
		@Override
		public void perform(final ParamValue[] parameters_, final ParameterValuesParcelable results_)
		{
            //доступ к параметрам по имени
            final ParamValue nameParam;
            final ParamValue valueParam;
            // The two arguments may arrive in either order: if the first is named NAME it is the
            // name, otherwise the second one is.
            if("NAME".equals(parameters_[0].getName()))
            {
                nameParam = parameters_[0];
                valueParam = parameters_[1];
            }
            else
            {
                nameParam = parameters_[1];
                valueParam = parameters_[0];
            }
            
        	final String name = (String)nameParam.getValue();
        	if(name != null)
            {
            	final Object value = valueParam.getValue();
                CxLog.d(30, "Common.SetParam(\"{0}\", {1})", name, value);
            	// Any name is stored, known or not, with no type check, and the file is rewritten
            	// at once instead of in batches.
            	_parameters.put(name, value);
            	_parametersChanged = true;
            	writeParameters();
            	// Listeners run on the calling thread after the write has finished, while the lock
            	// on EventSetParam is held.
            	synchronized(EventSetParam)
            	{
	            	if(EventSetParam.hasListeners())
	            		EventSetParam.raise(new EventArgs(name, value));
            	}
            }
		}
    };
	
}
