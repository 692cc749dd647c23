package com.tridium.npsdk.test.providers;

import com.tridium.nre.util.JavaTimeUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * This class validates the IPlatformProvider setNativeTimeZone, setSystemTime and
 * isSystemTimeReadonly APIs. The native time zone is read back through the JavaTimeUtil class.
 *
 * Please note:
 *   The testSetSystemTime and testSetNativeTimeZone tests change the underlying system time and
 *   time zone, so they should only be run on disposable target systems.
 */
public class TimeUtilProviderTest extends PlatformProviderTest
{
  // setSystemTime test constants ****************************
  private final static int back_year = 2015;   // back date to this year
  /**
   * Calendar months count from zero, so 9 is October. It is compared directly with
   * cal.get(Calendar.MONTH), which also counts from zero, so no +1 is needed.
   */
  private final static int back_month = 9;     // back date to this month (October)
  private final static int back_day = 21;      // back date to this day
  private final static int back_hour = 7;      // back date to this hour
  private final static int back_minute = 28;   // back date to this minute
  private final static int back_second = 0;    // back date to this second

  // setNativeTimeZone test variables *************************
  private boolean systemTimeReadonly = false;

  /**
   * For the setNativeTimeZone test, additional setup is required to save off whether the system
   * time is read-only.
   */
  @Override
  public void setup() throws Exception
  {
    super.setup();
    // This is read once, before either test changes anything. testSetNativeTimeZone and
    // testSetSystemTime both skip themselves when it is true.
    systemTimeReadonly = platformProvider.isSystemTimeReadonly();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void testNullParameter()
  {
    System.out.println();
    System.out.println("IPlatformPlatformProvider::setNativeTimeZone(null)");
    verify(platformProvider.setNativeTimeZone(null) == -1); // reject null ptr on null
    System.out.println();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void testTooLargeParameter()
  {
    System.out.println();
    System.out.println("IPlatformPlatformProvider::setNativeTimeZone(TOO_LARGE_STRING)");
    verify(platformProvider.setNativeTimeZone(TOO_LARGE_STRING) == -1); // reject too long string
    System.out.println();
  }

  /**
   * This test verifies the return value of the IPlatformProvider isSystemTimeReadonly API does
   * not cause the test to fail.
   */
  public void testIsSystemTimeReadonly()
  {
    System.out.println();
    System.out.println("IPlatformPlatformProvider::isSystemTimeReadonly()");
    System.out.println();
    boolean isSystemTimeReadonly = platformProvider.isSystemTimeReadonly();
    System.out.println("  value = " + isSystemTimeReadonly);
    System.out.println();
  }

  /**
   * This test validates that the system time zone can be changed and restored.
   *
   *   The test first reads the current native time zone as a time zone XML string produced by
   *   JavaTimeUtil from the default java time zone ID, and extracts its "id" and "utcOffset"
   *   attributes. The test fails if the <zone> element, the id or the UTC offset is missing.
   *
   *   The test then changes to a different time zone (America/New_York, or America/Los_Angeles
   *   if the current zone is already America/New_York), verifies the new zone id and UTC offset,
   *   and finally restores the original time zone and verifies it again.
   */
  public void testSetNativeTimeZone()
  {
    if (systemTimeReadonly)
    {
      System.out.println("  NOTE: skipping system time zone check, time is read-only for this platform");
      return;
    }

    String currentNativeTimeZoneId = null;
    int currentNativeTimeZoneUtcOffset = 0;

    // get the native time zone (start with the current native time zone information).
    String nativeTimezoneXmlString = getNativeTimeZone();

    // parse into a XElem and extract the time zone ID and UTC offset.
    try
    {
      XElem xmlResponse = XParser.make(nativeTimezoneXmlString).parse();
      verify("zone".equals(xmlResponse.name()), "Missing zone field in xml response");
      currentNativeTimeZoneId = xmlResponse.get("id", null);
      verify(currentNativeTimeZoneId != null, "Null time zone id in getNativeTimeZone()");
      // -1 marks a missing attribute. A zone at UTC reports 0 and still passes.
      currentNativeTimeZoneUtcOffset = xmlResponse.geti("utcOffset", -1);
      verify(currentNativeTimeZoneUtcOffset != -1, "Invalid time zone UTC offset in getNativeTimeZone()");
    }
    catch (Exception e)
    {
      verify(false, "Exception ("+ e.getMessage() + ") occurred while processing time zone xml string");
    }

    // This assert runs only when the JVM is started with -ea.
    assert(currentNativeTimeZoneId != null);

    // set an alternate zone to set the system zone
    String newNativeTimeZone = "America/New_York".equals(currentNativeTimeZoneId) ?
        "America/Los_Angeles" : "America/New_York";
    // getRawOffset gives the standard offset in milliseconds, without daylight saving.
    // America/New_York gives -18000000 (-5 h) and America/Los_Angeles gives -28800000 (-8 h).
    // checkOffset allows one hour either way around this value.
    int newNativeTimeZoneUtcOffset = TimeZone.getTimeZone(newNativeTimeZone).getRawOffset();

    // set the new time zone
    System.out.println("IPlatformLibrary::setNativeTimeZone(" + newNativeTimeZone + ")");
    System.out.println();
    int rc = platformProvider.setNativeTimeZone(newNativeTimeZone);
    System.out.println("  rc = " + rc);
    System.out.println();
    verify(rc == 0, "setNativeTimeZone returned non-zero status"); // test success return value

    // wait a moment for the JVM to catch up to the operating system.
    try
    {
      // An interrupt is swallowed and only shortens the wait. The checks below read the zone
      // through the JVM, so they need the change to be visible there.
      Thread.sleep(2500L);
    }
    catch (InterruptedException e) {}

    // verify the new time zone name and UTC offset
    checkName(newNativeTimeZone);
    checkOffset(newNativeTimeZoneUtcOffset);

    // set time zone back to original
    System.out.println("IPlatformLibrary::setNativeTimeZone(" + currentNativeTimeZoneId + ")");
    System.out.println();
    rc = platformProvider.setNativeTimeZone(currentNativeTimeZoneId);
    System.out.println("  rc = " + rc);
    System.out.println();
    verify(rc == 0, "setNativeTimeZone returned non-zero status"); // test success return value

    // wait a moment for the JVM to catch up to the operating system.
    try
    {
      Thread.sleep(2500L);
    }
    catch (InterruptedException e) {}

    // verify the restored time zone name and UTC offset
    checkName(currentNativeTimeZoneId);
    // The restored offset is compared with the value read from the XML at the start, not with
    // getRawOffset, so both reads come through the same path.
    checkOffset(currentNativeTimeZoneUtcOffset);
  }

  /**
   * This test deterministically validates the system time can be set (changed) to a date in the
   * past, then back to present. The results are verified by comparing the year, month,
   * date, and hour values from the java Calendar class.
   */
  public void testSetSystemTime()
  {
    if (systemTimeReadonly)
    {
      System.out.println("  NOTE: skipping system time check, time is read-only for this platform");
      return;
    }

    // get our reference milliseconds (now), and a clock that setting the system time does not move
    long millis = System.currentTimeMillis();
    // nanoTime is monotonic and does not move when the wall clock is set. Adding the elapsed nanos
    // to this millis later gives roughly the true current time, even after the clock has been set
    // into the past.
    long nanos = System.nanoTime();

    // get the current system year, month, day, and hour (now)
    Date currentDate = new Date();
    // A UTC calendar keeps the local zone and daylight saving from shifting the fields. The
    // back-date constants therefore mean 2015-10-21 07:28:00 UTC.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setTime(currentDate);
    int current_year = cal.get(Calendar.YEAR);
    int current_month = cal.get(Calendar.MONTH);
    int current_day = cal.get(Calendar.DAY_OF_MONTH);
    int current_hour = cal.get(Calendar.HOUR_OF_DAY);

    // bump the date back to a new constant date (in the past)
    cal.set(back_year, back_month, back_day, back_hour, back_minute, back_second);

    // set the system time to the past date
    System.out.println("IPlatformProvider::setSystemTime(" + cal.getTimeInMillis() + ")");
    System.out.println();
    int rc = platformProvider.setSystemTime(cal.getTimeInMillis());
    System.out.println("  rc = " + rc);
    System.out.println();
    verify(rc == 0, "setSystemTime returned non-zero status");

    // wait a moment for the JVM to catch up to the operating system.
    try
    {
      // back_minute 28 leaves ample room for this 5 s wait, so the hour read back still matches
      // back_hour.
      Thread.sleep(5000L);
    }
    catch (InterruptedException e) {}

    // get the system date after changing to the past time
    Date newDate = new Date();
    cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setTime(newDate);
    int new_year = cal.get(Calendar.YEAR);
    int new_month = cal.get(Calendar.MONTH);
    int new_day = cal.get(Calendar.DAY_OF_MONTH);
    int new_hour = cal.get(Calendar.HOUR_OF_DAY);

    // test the year, month, day, and hours
    verify(new_year == back_year, "cal.get(Calendar.YEAR) " + new_year  +
        " did not match expected year: " + back_year);
    verify(new_month == back_month, "cal.get(Calendar.MONTH) " + new_month  +
        " did not match expected month: " + back_month);
    verify(new_day == back_day, "cal.get(Calendar.DAY_OF_MONTH) " + new_day  +
        " did not match expected day: " + back_day);
    verify(new_hour == back_hour, "cal.get(Calendar.HOUR_OF_DAY) " + new_hour  +
        " did not match expected hours: " + back_hour);

    // set the system to the reference time plus the time elapsed since
    millis += (System.nanoTime() - nanos) / 1000000L;
    System.out.println("IPlatformProvider::setSystemTime(" + millis + ")");
    System.out.println();
    // For example, if 12 s passed since the start, millis is now 12000 ms ahead of the reference
    // value. This restores the clock without counting the time spent in the past.
    rc = platformProvider.setSystemTime(millis);
    System.out.println("  rc = " + rc);
    System.out.println();
    verify(rc == 0, "setSystemTime returned non-zero status");

    // wait a moment for the JVM to catch up to the operating system.
    try
    {
      Thread.sleep(5000L);
    }
    catch (InterruptedException e) {}

    // get the current system time
    newDate = new Date();
    cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setTime(newDate);
    new_year = cal.get(Calendar.YEAR);
    new_month = cal.get(Calendar.MONTH);
    new_day = cal.get(Calendar.DAY_OF_MONTH);
    new_hour = cal.get(Calendar.HOUR_OF_DAY);

    // test the year, month, day, and hours
    verify(current_year == new_year, "cal.get(Calendar.YEAR) " + new_year  +
        " did not match expected year: " + current_year);
    verify(current_month == new_month, "cal.get(Calendar.MONTH) " + new_month  +
        " did not match expected month: " + current_month);
    verify(current_day == new_day, "cal.get(Calendar.DAY_OF_MONTH) " + new_day  +
        " did not match expected day: " + current_day);
    verify(current_hour == new_hour, "cal.get(Calendar.HOUR_OF_DAY) " + new_hour  +
        " did not match expected hours: " + current_hour);
  }

  //-----------------------------------------------------------------------------------
  //  Private Methods
  //-----------------------------------------------------------------------------------

  // returns the default time zone as a time zone XML string
  private static String getNativeTimeZone()
  {
    // The zone is read as the JVM's default zone ID, not directly from the operating system.
    return JavaTimeUtil.convertOlsonIdToTimeZoneXml(TimeZone.getDefault().getID());
  }

  // checks if native time zone's UTC offset matches an expected value
  private void checkOffset(int expectedOffset)
  {
    String nativeTimezoneXmlString = getNativeTimeZone();
    XElem xmlResponse;
    try
    {
      xmlResponse = XParser.make(nativeTimezoneXmlString).parse();
      verify("zone".equals(xmlResponse.name()), "Missing zone field in xml response");
      // The offset is in milliseconds. A missing attribute gives -1, which can never be within an
      // hour of a real offset, so it fails.
      long offset = xmlResponse.getl("utcOffset", -1);
      // One hour either way only warns. For example, if expected is -18000000 and the reported
      // value is -14400000, the difference is 3600000, so this prints a warning and does not fail.
      if (offset != expectedOffset)
      {
        // an offset one hour away only warns, as it may come from out of date time zone data
        if ((offset + 3600000 == expectedOffset) ||
            (offset - 3600000 == expectedOffset))
        {
          System.err.println("WARNING: The utcOffset (offset = " + offset +
              ") is within +/-1 of the expected utcOffset: " + expectedOffset +
              ", are your native timezone files out of date?");
        }
        else
        {
          verify(false, "Missing or invalid utcOffset (offset = " + offset +
              "), does not match expected: " + expectedOffset);
        }
      }
    }
    catch (Exception e)
    {
      verify(false, "Exception ("+ e.getMessage() + ") occurred while processing time zone xml string");
    }
  }

  // checks if the native time zone ID matches an expected value
  public void checkName(String expectedId)
  {
    String nativeTimezoneXmlString = getNativeTimeZone();
    XElem xmlResponse;
    try
    {
      xmlResponse = XParser.make(nativeTimezoneXmlString).parse();
      verify("zone".equals(xmlResponse.name()), "Missing zone field in xml response");
      // The default "unknown" makes a missing id fail the comparison below instead of throwing on
      // null.
      String name = xmlResponse.get("id", "unknown");
      verify(name.equals(expectedId), "Missing or invalid id field (id = " + name +
              "), does not match expected " + expectedId);
    }
    catch (Exception e)
    {
      verify(false, "Exception ("+ e.getMessage() + ") occurred while processing time zone xml string");
    }
  }
}
