/*
 * Builds taximeter objects for tariff versions 1 to 3, either by reading one back from a binary
 * reader or by wrapping a given tariff, and hands out one shared empty tariff per version. Any
 * other version number yields null from every method. A reader failure while building also yields
 * null, so callers must check the result.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;

public class TaximetrFactory {

	static private ITaxTariff emptyTariffV1=null;
	static private ITaxTariff emptyTariffV2=null;
	static private ITaxTariff emptyTariffV3=null;
	
	static public ITaximeter CreateTaximetr(int version,boolean readOnlyFistAndLast_,DataReaderLevel level_){
		ITaximeter result=null;
		try {
			switch(version){
				case 1:result=new TaximeterV1(level_);break;
				case 2:result=new TaximeterV2(readOnlyFistAndLast_,level_);break;
				case 3:result=new TaximeterV3(level_);break;
				default:result=null;
			}
		} catch (IOException e) {
			// a taximeter that could not be read is returned as null
			result=null;
		}
		return result;
	}
	
	static public ITaximeter CreateTaximetr(int version,ITaxTariff tariff){
		ITaximeter result=null;
		switch(version){
			case 1:result=new TaximeterV1(tariff);break;
			case 2:result=new TaximeterV2(tariff);break;
			case 3:result=new TaximeterV3(tariff);break;
			default:result=null;
		}
		return result;
	}

	/**
	 * Each version's empty tariff is created on the first request and kept in a static field, so
	 * later calls return that same object. For version 2, the flag passed on the first call is the
	 * only one that takes effect.
	 */
	public static ITaxTariff GetEmptyTariff(int version,boolean readOnlyFistAndLast_) {
		ITaxTariff result;
		switch(version)
		{
			case 1:
				if(emptyTariffV1 == null)
				{
					emptyTariffV1= new TaxTariffV1();
				}
				result=emptyTariffV1;
				break;
			case 2:
				if(emptyTariffV2 == null)
				{
					emptyTariffV2 = new TaxTariffV2(readOnlyFistAndLast_);
				}
				result=emptyTariffV2;
				break;
			case 3:
				if(emptyTariffV3 == null)
				{
					emptyTariffV3 = new TaxTariffV3();
				}
				result=emptyTariffV3;
				break;
			default:
				result=null;	
		}
		return result;
	}
	
}
