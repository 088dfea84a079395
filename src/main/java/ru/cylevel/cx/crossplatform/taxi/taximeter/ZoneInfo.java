/*
 * Describes a named zone as a polygon of GPS points, which are read and written after the base
 * item's own fields. CheckCoordinate tests whether a position lies inside by ray casting: it
 * counts polygon edges that IsOnRigth reports as crossed, and an odd count means inside.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public class ZoneInfo extends NamedItem
{
	private GPS_POS[]Points;

	public boolean write(DataWriterLevel level_) throws IOException
	{
		if (super.write(level_))
		{
			ArraySerializer.write(Points, level_);
			return true;
		}
		return false;
	}

	public boolean read(DataReaderLevel level_) throws IOException
	{
		if (super.read(level_))
		{
			Integer length = level_.readNInt();
			// A null length leaves Points null, and CheckCoordinate then reports every position as
			// outside.
			if (length == null)
			{
				Points = null;
			} else
			{
				Points = new GPS_POS[length.intValue()];
				for (int i = 0; i < Points.length; i++)
				{
					GPS_POS newItem = new GPS_POS();
					newItem.read(level_);
					Points[i] = newItem;
				}
			}

			return true;
		}
		return false;
	}

	public boolean CheckCoordinate(GPS_POS pos_)
    {
        boolean result = false;
        // Fewer than three points, or an empty position, always gives outside.
        if ((Points != null) && (Points.length >= 3) && !pos_.isEmpty())
        {
          int crossings = 0;
          for (int i = 0; i + 1 < Points.length; i++)
          {
            if (IsOnRigth(Points[i], Points[(i + 1)], pos_)) {
              crossings++; }
          }
          // This compares references, so the closing edge is skipped only when the last element is
          // the very same object as the first.
          if ((Points[0] != Points[(Points.length - 1)]) && 
            (IsOnRigth(Points[(Points.length - 1)], Points[0], pos_))) {
            crossings++;
          }

          if (crossings % 2 != 0) {
            result = true;
          }
        }
        return result;

    }
	
	
	private boolean IsOnRigth(GPS_POS PolyPointA_, GPS_POS PolyPointB_, GPS_POS point_)
    {
        // An edge counts when the point's latitude lies between the edge's ends (inclusive) and
        // the edge's longitude at that latitude is at or below the point's. Example: for the edge
        // (0,0)-(2,2) and the point (1,3), M is 1 and the longitude found is 1, which is ≤ 3, so
        // it counts. For an edge with equal longitudes, M is infinite and the longitude found is
        // the edge's own.
        if (((PolyPointA_.Lat >= point_.Lat) && (PolyPointB_.Lat <= point_.Lat)) || 
          ((PolyPointB_.Lat >= point_.Lat) && (PolyPointA_.Lat <= point_.Lat)))
        {
          double M = (PolyPointA_.Lat - PolyPointB_.Lat) / (PolyPointA_.Lon - PolyPointB_.Lon);

          double LngInFunction = (point_.Lat - PolyPointA_.Lat) / M + PolyPointA_.Lon;
          if (LngInFunction <= point_.Lon)
            return true;
        }
        return false;
    }
}
