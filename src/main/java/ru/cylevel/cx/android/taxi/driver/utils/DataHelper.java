/*
 * Holds shared data helpers. Reader callbacks build NamedItem and NamedDefaultItem objects from a
 * binary level, and getErrorMessage builds error texts. Three putAsBase64 overloads serialize one
 * item, a collection or an array with BinaryRWHelper, Base64-encode the bytes and append them to a
 * ParameterValuesParcelable as a DATA_BASE64 value.
 */
package ru.cylevel.cx.android.taxi.driver.utils;

import java.io.IOException;
import java.util.Collection;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.android.common.utils.Base64;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.exception.CxException;

public class DataHelper {
	/**
	 * Each call creates a fresh item and lets it read its own fields from the given level.
	 */
	public static final BinaryRWHelper.ReadAction<NamedItem> NAMED_ITEM_READER = new BinaryRWHelper.ReadAction<NamedItem>() {
		public NamedItem read(DataReaderLevel level_) throws IOException {
			NamedItem item = new NamedItem();
			item.read(level_);
			return item;
		}
	};

	public static final BinaryRWHelper.ReadAction<NamedDefaultItem> NAMED_DEFAULT_ITEM_READER = new BinaryRWHelper.ReadAction<NamedDefaultItem>() {
		@Override
		public NamedDefaultItem read(DataReaderLevel level_)
				throws IOException {
			NamedDefaultItem item = new NamedDefaultItem();
			item.read(level_);
			return item;
		}
	};

	@SuppressWarnings("StringBufferReplaceableByString")
	public static String getErrorMessage(String text_, String errorMessage_, boolean isConnectionError_) {
		// String.valueOf turns a null text into "null", and the error part is appended directly,
		// with no separator.
		StringBuilder builder = new StringBuilder(String.valueOf(text_));
		// With no error message given, a generic connection-error or internal-error text is used,
		// depending on isConnectionError_.
		if (errorMessage_ == null)
			if (isConnectionError_)
				errorMessage_ = "Ошибка связи";
			else
				errorMessage_ = "Внутренння ошибка";		
		builder.append(errorMessage_);
		return builder.toString();
	}
	
	public static <TItem extends BinarySerializable> void putAsBase64(
		TItem item_,
		ParameterValuesParcelable results_,
		String contentCaption_
	) {
		// Stays null when item_ is null, so a DATA_BASE64 entry with a null value is still added.
		String result = null;
		
		if (item_ != null) {
			byte[] resultData;
			try {
				resultData = BinaryRWHelper.write(item_);
			} catch (IOException error) {
				// A serialization failure becomes a CxException whose message names
				// contentCaption_, or a generic word for data when the caption is null.
				throw new CxException(
					error,
					"Не удалось сериализовать {0}",
						contentCaption_ == null ? "данные" : contentCaption_
				);
			}
			result = Base64.encodeLines(resultData);
		}

		results_
			.getValues()
			.add(
				new ParamValue(
					"DATA_BASE64", 
					result
				)
			);
	}

	public static <TItem extends BinarySerializable> void putAsBase64(
		Collection<TItem> items_,
		ParameterValuesParcelable results_,
		String contentCaption_
	) {
		String result = null;
		
		// An empty collection is treated like null: nothing is serialized and the entry gets a
		// null value.
		if (items_ != null && !items_.isEmpty()) {
			byte[] resultData;
			
			try {
				resultData = BinaryRWHelper.write(items_);
			} catch(IOException error) {
				throw new CxException(
					error,
					"Не удалось сериализовать {0}",
					contentCaption_ == null ? "данные" : contentCaption_
				);
			}
			
			result = Base64.encodeLines(resultData);
		}
		
		results_
			.getValues()
			.add(
				new ParamValue(
					"DATA_BASE64",
					result
				)
			);
	}
	
	public static <TItem extends BinarySerializable> void putAsBase64(
		TItem[] items_,
		ParameterValuesParcelable results_,
		String contentCaption_
	) {
		String result = null;
		
		// As in the collection overload, a null or zero-length array yields a null DATA_BASE64
		// value.
		if (items_ != null && items_.length > 0) {
			byte[] resultData;
			
			try {
				resultData = BinaryRWHelper.write(items_);
			} catch(IOException error) {
				throw new CxException(
					error,
					"Не удалось сериализовать {0}", 
					contentCaption_ == null ? "данные" : contentCaption_
				);
			}
			
			result = Base64.encodeLines(resultData);
		}
		
		results_
			.getValues()
			.add(
				new ParamValue(
					"DATA_BASE64",
					result
				)
			);
	}
}
