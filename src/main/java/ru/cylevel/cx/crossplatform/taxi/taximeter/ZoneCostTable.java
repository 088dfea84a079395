/*
 * Holds costs between zones in a table whose row and column are the positions of the departure and
 * arrival zone IDs in ZonesIDList. The table is loaded from and saved to a binary stream. SetCost
 * and GetCost both turn a pair of zone IDs into table positions through GetIndexes before touching
 * CostTable.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public final class ZoneCostTable implements BinarySerializable,BinaryDeserializable {
	long[] ZonesIDList;
	double[][] CostTable;
	int mSize;
	
	ZoneCostTable (DataReaderLevel level_) throws IOException 
	{
		read(level_);
	}

	public boolean write(DataWriterLevel level_) throws IOException 
	{
		ArraySerializer.write(ZonesIDList, level_);
		// A null or empty table is written as a single zero flag instead of a row count.
		if (CostTable != null && CostTable.length != 0) 
		{
			level_.putInt(CostTable.length);
			for (int i = 0; i < CostTable.length; i++) 
			{
				ArraySerializer.write(CostTable[i], level_);
			}
		} else 
		{
			level_.putFlagZero();
		}
		return true;
	}
	
	public boolean read(DataReaderLevel level_) throws IOException 
	{
		ZonesIDList = ArraySerializer.readLong(level_);
		Integer length = level_.readNInt();
		if(length != null)
		{
			// mSize is set only here, and GetIndexes searches only the first mSize zone IDs for
			// both rows and columns.
			mSize =  length.intValue();
			CostTable = new double[mSize][];
			for (int i = 0; i < CostTable.length; i++) 
			{
				CostTable[i] = ArraySerializer.readDouble(level_);
			}
		}
		else
		{
			CostTable = null;
		}
		return true;
	}
	
	/**
	 * Returns false and changes nothing when either zone ID is not in the list.
	 */
	boolean SetCost(long IDZoneOut,long IDZoneIn,double cost)
	{
		boolean result=false;
		PairIndex index=GetIndexes(IDZoneOut,IDZoneIn);
		if(index.goodindex)
		{
			
			CostTable[index.row][index.colum]=cost;
			result=true;
		}
		return result;
	}
	double  GetCost(long IDZoneOut,long IDZoneIn)
	{
		PairIndex index=GetIndexes(IDZoneOut,IDZoneIn);
		// An unknown zone pair costs 0 instead of failing. Example: with ZonesIDList {10, 20},
		// GetCost(20, 10) reads CostTable[1][0].
		return index.goodindex ? CostTable[index.row][index.colum] : 0.;
	}
	int GetSize()
	{
		return mSize;
	}
	
	/**
	 * Both IDs are found by a linear search, so with duplicate IDs the first match wins. goodindex
	 * is true only when both IDs are found.
	 */
	private PairIndex  GetIndexes(long IDZoneOut,long IDZoneIn)
	{
		PairIndex index=new PairIndex();
		index.goodindex=false;
		boolean find=false;
		for (int i = 0; i < mSize; i++) 
		{
			if(ZonesIDList[i]==IDZoneOut)
			{
				index.row=i;
				find=true;
				break;
			}
		}
		if(find)
		{
			find=false;
			for (int i = 0; i < mSize; i++) 
			{
				if(ZonesIDList[i]==IDZoneIn)
				{
					index.colum=i;
					find=true;
					break;
				}
			}
			index.goodindex=find;
		}
		return index;
	}
	
	class PairIndex
	{
		int row;
		int colum;
		boolean goodindex;
	}
	
}
