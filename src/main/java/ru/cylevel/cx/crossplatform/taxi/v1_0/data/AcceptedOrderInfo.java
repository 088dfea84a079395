/*
 * Carries an order ID, a nullable TradingTime and an optional TaxTariffV1 through the binary data
 * levels. write emits the ID, then the time, then the tariff inside a nested writer level, and
 * read consumes the same sequence, so the two must change together. write releases its nested
 * level itself, while on input readTaxTariff releases the reader's.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_0.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV1;

public class AcceptedOrderInfo implements BinarySerializable, BinaryDeserializable
{
	public long OrderID;
	public Integer TradingTime;

	private TaxTariffV1 _taxTariff;

	public TaxTariffV1 getTaxTariff_1_0()
	{
		return _taxTariff;
	}

	/**
	 * TradingTime stays null with this constructor, so write emits it as an absent nullable int.
	 */
	public AcceptedOrderInfo(long OrderID,
							 TaxTariffV1 taxTariff)
	{
		this.OrderID = OrderID;
		this._taxTariff = taxTariff;
	}

	public AcceptedOrderInfo()
	{
	}


	@Override
	public boolean write(DataWriterLevel level_) throws IOException
	{
		level_.putLong(OrderID);
		level_.putNInt(TradingTime);
		DataWriterLevel nLevel = level_.getWriter().get();
		writeTaxTariff(nLevel);
		nLevel.release();

		return true;
	}

	@Override
	public boolean read(DataReaderLevel level_) throws IOException
	{
		OrderID = level_.readLong();
		TradingTime = level_.readNInt();
		DataReaderLevel nLevel = level_.getReader().get();
		readTaxTariff(nLevel);

		return true;
	}


	protected void writeTaxTariff(DataWriterLevel nLevel) throws IOException
	{
		if (_taxTariff != null)
			_taxTariff.write(nLevel);
	}

	protected void readTaxTariff(DataReaderLevel nLevel) throws IOException
	{
		// A null nested level clears the tariff; otherwise a fresh TaxTariffV1 is read, and the
		// level is released even if that read throws.
		if (nLevel != null)
		{
			try
			{
				_taxTariff = new TaxTariffV1();
				_taxTariff.read(nLevel);
			}
			finally
			{
				if (nLevel != null)
					nLevel.release();
			}
		}
		else
			_taxTariff = null;
	}
}
