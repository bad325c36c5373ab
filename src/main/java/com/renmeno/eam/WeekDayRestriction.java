/*
 * Accepts access only on configured days of the week. init fills acceptDay with Calendar day
 * numbers, 1 for Sunday through 7 for Saturday. isAccessible compares today's day from a calendar
 * in the default time zone against that list and records a message text as the reason. An empty
 * list accepts every day.
 */
package com.renmeno.eam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class WeekDayRestriction
  implements Restriction
{
  private ArrayList acceptDay = new ArrayList();
  private String reason;
  
  public String getReason()
  {
    return this.reason;
  }
  
  public void init(String days) throws Exception
  {
    this.acceptDay.clear();
    // An empty string or "*" leaves the list empty, which isAccessible treats as no restriction.
    if ((!days.equals("")) && (!days.equals("*")))
    {
      try
      {
        StringTokenizer st = new StringTokenizer(days, ",");
        while (st.hasMoreTokens()) {
          // For example, "2, 3,4" yields 2, 3 and 4 after trimming, while a token such as "Mon"
          // throws NumberFormatException.
          this.acceptDay.add(new Integer(st.nextToken().trim()));
        }
        EAMFilter.info(Common.format(1100029, null));
      }
      catch (NumberFormatException ex)
      {
        // Clearing before rethrowing means a bad list keeps no partial days, so every day is then
        // accepted.
        this.acceptDay.clear();
        
        throw ex;
      }
    }
    else {
      EAMFilter.info(Common.format(1100030, null));
    }
  }
  
  public void init(Integer[] days)
  {
    // Adds to the days already held instead of replacing them.
    this.acceptDay.addAll(Arrays.asList(days));
    EAMFilter.info(Common.format(1100029, null));
  }
  
  public static String toW(int i)
  {
    // Maps a Calendar day number from 1 to 7 to its message text; any other number gets a fallback
    // message.
    switch (i)
    {
    case 1: 
      return Common.format(1100100, null, false);
    case 2: 
      return Common.format(1100101, null, false);
    case 3: 
      return Common.format(1100102, null, false);
    case 4: 
      return Common.format(1100103, null, false);
    case 5: 
      return Common.format(1100104, null, false);
    case 6: 
      return Common.format(1100105, null, false);
    case 7: 
      return Common.format(1100106, null, false);
    }
    return Common.format(1100047, null, false);
  }
  
  public byte isAccessible()
  {
    if (this.acceptDay.isEmpty()) {
      return ACCEPT;
    }
    this.reason = "";
    
    GregorianCalendar c = new GregorianCalendar();
    int d = c.get(Calendar.DAY_OF_WEEK);
    // Integer compares by value, so today's DAY_OF_WEEK matches the values parsed in init.
    boolean rs = this.acceptDay.contains(new Integer(d));
    if (!rs) {
      this.reason = Common.format(1180008, new Object[] { toW(d) });
    } else {
      this.reason = toW(d);
    }
    return rs ? ACCEPT : NOTACCEPTABLE;
  }
}
