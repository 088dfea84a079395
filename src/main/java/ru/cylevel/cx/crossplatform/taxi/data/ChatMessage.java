/*
 * Chat message item that extends a named item with a timestamp, an incoming flag and a message
 * type. These fields are serialized after the base fields in that order and are added to the text
 * dump. The nested Type class holds the known message type codes and their captions.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

/**
 *	Сообщение чата
 */
public class ChatMessage extends NamedItem {
	/**
	 *	Дата и время сообщения
	 */
	public Date
		Date;
	
	/**
	 *	Признак входящего сообщения
	 */
	public boolean
		IsIncoming;
	
	/**
	 *	Тип сообщения
	 */
	public int
		MessageType;
	
	/*
	 * ############################ API - Constructors ###############################
	 */
	public ChatMessage() {
		super();
	}
	
	public ChatMessage(UUID uuid_) {
		super(uuid_);
	}
	
	/*
	 * ############################# BinarySerializable-that #########################
	 */
	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		boolean
			result;
		
		// The extra fields are read only if the base read succeeded; otherwise they keep their
		// earlier values and false is returned.
		if (result = super.read(level_)) {
			Date = level_.readDateTime();
			IsIncoming = level_.readBoolFromNInt();
			MessageType = level_.readInt();
		}
		
		return result;
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		boolean
			result;
		
		// Written in the order read expects: date, then the incoming flag as an int, then the
		// type.
		if (result = super.write(level_)) {
			level_.putDateTime(Date);
			level_.putBoolAsInt(IsIncoming);
			level_.putInt(MessageType);
		}
		
		return result;
	}
	
	/*
	 * ############################# Item-that #######################################
	 */
	@Override
	protected void appendPropertiesText(StringBuffer buf_) {
		super.appendPropertiesText(buf_);
		
		// Appends, for example, ", Date=..., IsIncoming=true, MessageType=1" after the base
		// properties.
		buf_
			.append(", Date=").append(Date)
			.append(", IsIncoming=").append(IsIncoming)
			.append(", MessageType=").append(MessageType);
	}

	@Override
	protected String getClassShortName() {
		// Fixed short name for this item type.
		return "ChatMessage";
	}
	
	/*
	 * ############################# Helpers #########################################
	 */
	/**
	 *	Тип сообщения
	 */
	public static class Type {
        /**
		 *	Обычное сообщение
		 */
		public static final int
			Message = 1,
		
		/**
		 *	Тревожное сообщение
		 */
			Alarm = 2;
		
		/**
		 * Maps 1 and 2 to their captions; any other value, such as 5, gives the invalid-type text
		 * with 5 appended.
		 */
		public static String getCaption(int value_) {
			final String
				result;
			
			switch (value_) {
				case Message:
					result = "Сообщение";
					break;
				case Alarm:
					result = "Тревога";
					break;
				default:
					result = "<Некорректный тип сообщения: " + value_ + ">";
					break;
			}
			
			return result;
		}
	}
}
