package com.tridium.nre.util;

import java.util.TimeZone;

/**
 * Stand-in for Niagara's JavaTimeUtil (a proprietary NRE class): time zone
 * helpers.
 */
public final class JavaTimeUtil
{
  private JavaTimeUtil()
  {
  }

  /**
   * The zone of the Olson id as XML: {@code <zone id="..." utcOffset="raw offset ms"/>}.
   */
  public static String convertOlsonIdToTimeZoneXml(String id)
  {
    return "<zone id=\"" + id + "\" utcOffset=\"" + TimeZone.getTimeZone(id).getRawOffset() + "\"/>";
  }
}
