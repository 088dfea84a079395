/*
 * Request body sent after logon: a taximeter flag, then optional offline data, then text
 * parameters, written in that order. The offline part is either raw bytes written with their size,
 * or an OfflineData object serialized into a nested level. Each constructor fills one of these two
 * sources and sets the other to null. Only writing is implemented.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public class AfterLogonRequestData implements BinarySerializable {
	public static final int
		OFFLINE_DATA_VERSION = 1;
	
	/**
     *	Массив текстовых параметров, просто для передачи доп информации в необходимых случаях
     */
	public ParamValue[]
		Params;
	
	/**
	 * Это таксометр или нет
	 */
	public boolean
		IsTaximeter;
	
	/**
	 * Used only when _offlineData is null; the two fields are never both set by the constructors.
	 */
	private final OfflineData
		_offlineContent;
	
	private final byte[]
		_offlineData;
	
	/*
	 * ################################# API - Constructor ###########################
	 */
	public AfterLogonRequestData(OfflineData offlineContent_) {
		_offlineContent = offlineContent_;
		_offlineData = null;
	}
	
	public AfterLogonRequestData(byte[] offlineData_) {
		_offlineContent = null;
		_offlineData = offlineData_;
	}

	/*
	 * ################################## BinarySerializable #########################
	 */
	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		level_.putBool(IsTaximeter);
		
		// Raw bytes take precedence. Otherwise a nested level is opened and released even when
		// there is no OfflineData object, and in that case nothing is written into it.
		if (_offlineData != null) {
			level_.putWithSize(_offlineData);
		} else {
			DataWriterLevel levelOfflineData = level_.getWriter().get();
			
			if (_offlineContent != null) {
				_offlineContent.write(levelOfflineData);
			}
			
			levelOfflineData.release();
		}
		
		ArraySerializer.write(Params, level_);
		
		return true;
	}
	
	/*
	 * *************************************** Helpers ********************************
	 */
	public static class OfflineData implements BinarySerializable {
		/**
		 * Nullable ids, written with putNLong so that a null id can be encoded.
		 */
		public Long
			IDCar,
			IDDriver;
		
		private final ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order[]
			_ordersCache;

		/*
		 * ********************************** API - Constructor **************************
		 */
		public OfflineData(ru.cylevel.cx.crossplatform.taxi.v1_1.data.Order[] ordersCache_) {
			_ordersCache = ordersCache_;
		}
		
		/*
		 * *********************************** BinarySerializable **************************
		 */
		@Override
		public boolean write(DataWriterLevel level_) throws IOException {
			level_.putNLong(IDCar);
			level_.putNLong(IDDriver);
			
			// A null cache is written as a null flag instead of a count. Otherwise the count comes
			// first and then each order in its cache form, so 2 orders give the int 2 followed by
			// two cached records.
			if (_ordersCache == null) {
				level_.putFlagNull();
			} else{
				level_.putInt(_ordersCache.length);
				
				for(int i = 0 ; i < _ordersCache.length; i++) {
					// Every element must be non-null, since writeToCache is called on each one
					// directly.
					_ordersCache[i].writeToCache(level_);
				}
			}
			
			return true;
		}
	}
}
