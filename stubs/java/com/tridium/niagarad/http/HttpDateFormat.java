package com.tridium.niagarad.http;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Locale;

/**
 * Stand-in for niagarad's HttpDateFormat (a proprietary Niagara daemon class): parses
 * the three HTTP date forms of RFC 9110 section 5.6.7 (IMF-fixdate / RFC 1123, RFC 850,
 * asctime) with java.time.
 */
public final class HttpDateFormat
{
  private HttpDateFormat()
  {
  }

  /**
   * Parse an HTTP date to epoch milliseconds; IllegalArgumentException if it is none
   * of the three forms.
   */
  public static long parse(String s)
  {
    if (s == null)
    {
      throw new IllegalArgumentException("null HTTP date");
    }
    String text = s.trim();
    try
    {
      return ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }
    catch (DateTimeParseException e)
    {
      // try the obsolete forms
    }
    try
    {
      return ZonedDateTime.parse(text, RFC_850).toInstant().toEpochMilli();
    }
    catch (DateTimeParseException e)
    {
      // try asctime
    }
    try
    {
      return LocalDateTime.parse(text.replaceAll(" +", " "), ASCTIME).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
    catch (DateTimeParseException e)
    {
      throw new IllegalArgumentException("Not an HTTP date: " + s, e);
    }
  }

  /** RFC 850: "Sunday, 06-Nov-94 08:49:37 GMT" (two-digit years from 1970). */
  private static final DateTimeFormatter RFC_850 = new DateTimeFormatterBuilder()
    .appendPattern("EEEE, dd-MMM-")
    .appendValueReduced(ChronoField.YEAR, 2, 2, 1970)
    .appendPattern(" HH:mm:ss zzz")
    .toFormatter(Locale.US);

  /** asctime: "Sun Nov  6 08:49:37 1994" (runs of spaces collapsed first), in GMT. */
  private static final DateTimeFormatter ASCTIME = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.US);
}
