/*
 * Carries a view data request (instance, view name, public flag, provider name and parameter
 * values) and the numeric result codes for such requests. write() and read() use the same field
 * order, so they must change together. Parameters travel as a nullable count followed by each
 * ParamValue.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.Vector;

/**
 * Параметры запроса данных View и коды возврата запроса.
 */

public class GetDataRequestParams implements BinarySerializable
{
	/**
	 * Код возврата при успешном получении View.
	 */
	public static final int RESULT_OK=1;
	/**
	 * Код возврата при невозможности найти View.
	 */
	public static final int RESULT_VIEW_NOT_FOUND=2;
	/**
	 * Код возврата при невозможности найти экземпляр ядра.
	 */
	public static final int RESULT_INSTANCE_NOT_FOUND=3;
	/**
	 * Код возврата при запрете операции с View.
	 */
	public static final int RESULT_FORBIDDEN_OPERATION=4;
	
	public static final int RESULT_NOT_ENOUGH_PARAMS=5;
	
	/**
	 * Внутренняя ошибка обработки запроса.
	 */
	public static final int RESULT_INTERNAL_ERROR=6;
	
	/**
	 * Ошибка соединения.
	 */
	public static final int RESULT_CONNECTION_ERROR=7;
	
	public String instanceID;
	/**
	 * Имя представления обработки данных.
	 */
	public String viewName;
	/**
	 * Признак публичного View.
	 */
	public boolean isPublicView;
	/**
	 * Текстовое имя провайдера.
	 */
	public String providerName;
	/**
	 * A null array is written as the null flag and read back as null. An empty array is written as
	 * count 0.
	 */
	public ParamValue[] params;
	
	public boolean write(DataWriterLevel writer_) throws IOException
	{
		writer_.putString(this.instanceID);
		writer_.putString(this.viewName);
		writer_.putBool(this.isPublicView);
		writer_.putString(this.providerName);

		this.writeParameters(writer_);
		
		// Reports written data even when params is null, since the header fields are always sent.
		return true;
	}
	
	protected void writeParameters(DataWriterLevel writer_) throws IOException
	{
		if (this.params==null)
			writer_.putFlagNull();
		else {
			int length=this.params.length;
			writer_.putInt(length);
			
			for (int i=0;i<length;i++) 
				this.params[i].write(writer_);
		}
	}

	public void read(DataReaderLevel level_) throws IOException
	{
		this.instanceID=level_.readString();
		this.viewName=level_.readString();
		this.isPublicView=level_.readBool();
		this.providerName=level_.readString();
		
		Integer paramsCount=level_.readNInt();
		if (paramsCount==null)
			this.params=null;
		else {
			int count=paramsCount.intValue();
			// A negative count is rejected before any item is read. Items are collected in a
			// Vector and copied into an array of exactly count entries.
			if (count<0)
				throw new IOException("Invalid parameters count: "+count);
			Vector items=new Vector();
			for (int i=0;i<count;i++) 
				items.addElement(ParamValue.readNew(level_));
			this.params=new ParamValue[items.size()];
			items.copyInto(this.params);
		}
	}

	public String toString()
	{
		StringBuffer buffer_=new StringBuffer();
		buffer_.append("GetDataRequestParams{ instanceID=")
			.append(this.instanceID)
			.append(", viewName=")
			.append(this.viewName)
			.append(", isPublicView=")
			.append(this.isPublicView)
			.append(", providerName=")
			.append(this.providerName)
			.append(", params=");
		printParamsText(buffer_);
		buffer_.append(" }");
		return buffer_.toString();
	}

	/**
	 * Prints the items as "{ a, b }", or "null" when there is no array. An empty array gives only
	 * the closing " }".
	 */
	protected void printParamsText(StringBuffer buffer_) 
	{
		if (this.params!=null)
			for (int i=0;i<this.params.length;i++) {
				buffer_.append((i==0)?"{ ":", ");
				buffer_.append(this.params[i]);
			}

		if (this.params!=null)
			buffer_.append(" }");
		else	
			buffer_.append("null");
	}
	
}
