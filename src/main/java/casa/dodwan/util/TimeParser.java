/*
 * Converts duration strings to minutes and minutes back to a DD:HH:MM string. from_dd_hh_mm
 * accepts either colon-separated fields or numbers followed by unit letters, and returns -1 on any
 * parse failure. main reads lines from standard input, reformats the bracketed duration in each,
 * and prints the result.
 */
package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

//=============================================================
/**
 * Used to convert to/from free format duration string and numerical values
 * in minutes.
 */
public class TimeParser
{

	/**
	 * converts a duration in any format into a value in minutes
	 */
	public static long from_dd_hh_mm(String string)
	{
		String stringValue = string.replace(" ", "");

		long minutes = 0;
		if (stringValue.contains(":"))
		{
			// Fields are read from the right: "1:02:30" gives 30 + 60*(2 + 24*1) = 1590, "5:07"
			// gives 307, and any fields before the third from the right are ignored.
			String[] values = stringValue.split(":");
			long days = 0, hours = 0, minutes_ = 0;
			try
			{
				if (values.length > 0)
				{
					minutes_ = Long.parseLong(values[values.length - 1]);
				}
				if (values.length > 1)
				{
					hours = Long.parseLong(values[values.length - 2]);
				}
				if (values.length > 2)
				{
					days = Long.parseLong(values[values.length - 3]);
				}
				minutes = minutes_ + 60 * (hours + 24 * days);
			} catch (Exception exception)
			{
				minutes = -1;
			}
		} else
		{
			// Splitting on digit runs leaves the units offset by one: "1d2h30" yields units ["",
			// "d", "h"] and values ["1", "2", "30"], so units[i+1] belongs to values[i].
			String[] units = stringValue.split("[\\d]+");
			String[] values = stringValue.split("[\\D]+");
			if (values.length == 0)
			{
				return -1;
			}
			long value;
			try
			{
				for (int i = 0; i < values.length; i++)
				{
					value = Long.parseLong(values[i]);
					long rate = 1;
					// A trailing number with no unit counts as minutes, so "1d2h30" totals 1440 +
					// 120 + 30 = 1590.
					if (i + 1 < units.length)
					{
						// Only the first letter counts, so "hours" and "h" both give a rate of 60.
						String unit = units[i + 1].toUpperCase().substring(0, 1);
						if (unit.equals("D") || unit.equals("J"))
						{ // days
							rate = 24 * 60;
						} else if (unit.equals("H"))
						{ // hours
							rate = 60;
						} else if (unit.equals("M"))
						{ // min
							rate = 1;
						} else
						{
							throw new Exception();
						}
					}
					minutes += value * rate;
				}
			} catch (Exception exception)
			{
				minutes = -1;
			}
		}
		return minutes;
	}

	/**
	 * converts a duration in minutes into a formatted string in DD:HH:MM
	 */
	public static String to_dd_hh_mm(long minutes)
	{
		long min = minutes;
		// Integer division splits the total: 1590 gives 1 day with 150 left, then 2 hours and 30
		// minutes, printed as "01:02:30".
		long days = min / (60 * 24);
		min = min - days * 60 * 24;
		long hours = min / 60;
		min = min - hours * 60;
		return (days < 10 ? "0" : "") + days + ":" + (hours < 10 ? "0" : "") + hours + ":" + (min < 10 ? "0" : "") + min;
	}

	public static void main(String[] args) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line, stringValue = "";
		do
		{
			line = in.readLine();
			if (line == null)
			{
				break;
			}
			System.out.println("Parsing '" + line + "'");
			long minutes = -1;
			int begin = line.lastIndexOf("[");
			int end = line.lastIndexOf("]");
			System.out.println("beg=" + begin + ", end=" + end);
			if (begin > -1 && end > begin)
			{
				stringValue = line.substring(begin + 1, end);
				System.out.println("field='" + stringValue + "'");
				minutes = from_dd_hh_mm(stringValue);
			}
			// A result of zero is reported as a failure, just as -1 is.
			if (minutes < 1)
			{
				System.out.println("Failed");
			} else
			{
				System.out.println("Result: '" + line.substring(0, begin + 1) + to_dd_hh_mm(minutes) + line.substring(end) + "'");
			}
		} while (line != null);
	}
}
//-------------------------------------------------------------
