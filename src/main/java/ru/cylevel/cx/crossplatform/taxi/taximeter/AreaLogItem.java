/*
 * Holds one change of tariff area, with the names before and after and when it happened, and turns
 * it into a Russian log line through GetText.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AreaLogItem {

	public String NameFrom;
	public String NameTo;
	public Date ChangeTime;

	public AreaLogItem(String NameFrom_, String NameTo_, Date ChangeTime_) {
		NameFrom = NameFrom_;
		NameTo = NameTo_;
		ChangeTime = ChangeTime_;
	}

	public String GetText() {
		String info = "";
		// A null or empty NameTo gives an empty string, so no line is logged for a change without
		// a target.
		if (NameTo!=null && NameTo.length()!=0) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			String dateStr = sdf.format(ChangeTime);
			// With a source name the line reads as a change from one mode to another; otherwise it
			// reads as a mode being set. Both end with the time as HH:mm:ss and a newline.
			if (NameFrom!=null &&NameFrom.length()!=0) {
				info = new StringBuffer().append("Изменен режим с \"").append(NameFrom).append("\" на \"").append(NameTo).append("\", в ").append(dateStr).append("\n").toString();
			} else {
				info = new StringBuffer().append("Установлен режим \"").append(NameTo).append("\", в ").append(dateStr).append("\n").toString();
			}
		}
		return info;
	}
}
