/*
 * Extends the older accepted-order record so that its tax tariff block is read into a concrete
 * tariff object. The tariff class is chosen by a version number fixed at construction. The
 * overridden hooks read and write the tariff through a nested data level, and the parsed tariff is
 * kept for getTaxTariff.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV3;

public class AcceptedOrderInfo extends ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo {
	private ITaxTariff
		_taxTariff;
	
	/**
	 * Selects the tariff class: 3 picks TaxTariffV3, and every other value, 2 included, picks
	 * TaxTariffV2.
	 */
	private final int					TariffVersion;
	/**
	 * Passed only to TaxTariffV2; TaxTariffV3 is built without it.
	 */
	private final boolean				_readTaxTariffExtraProperties;

	/*
	 * ############################## API - Constructor ##########################
	 */
	public AcceptedOrderInfo(boolean readTaxTariffExtraProperties_, int TariffVersion_) {
		super();
		TariffVersion = TariffVersion_;
		_readTaxTariffExtraProperties = readTaxTariffExtraProperties_;
	}
	
	/*
	 * ############################## API - Properties ###########################
	 */
	public ITaxTariff getTaxTariff() {
		// Null until a non-null tariff level has been read, and null again after a null level is
		// read.
		return _taxTariff;
	}
	
	/*
	 * ############################## Internals ##################################
	 */
	@Override
	protected void writeTaxTariff(DataWriterLevel tariffLevel) throws IOException {
		// When there is no tariff, nothing is written to the level.
		if (_taxTariff != null) {
			_taxTariff.write(tariffLevel);
		}
	}

	@Override
	protected void readTaxTariff(DataReaderLevel tariffLevel) throws IOException {
		// A null level means the tariff is absent, so any tariff from a previous read is cleared.
		if (tariffLevel != null) {
			try {
				switch (TariffVersion) {
					case 2:
						_taxTariff = new TaxTariffV2(_readTaxTariffExtraProperties);
						break;
					case 3:
						_taxTariff = new TaxTariffV3();
						break;
					default:
						_taxTariff = new TaxTariffV2(_readTaxTariffExtraProperties);
						break;
				}
				
				_taxTariff.read(tariffLevel);
			} finally {
				if (tariffLevel != null) {
					tariffLevel.release();
				}
			}
		} else {
			_taxTariff = null;
		}
	}
}
