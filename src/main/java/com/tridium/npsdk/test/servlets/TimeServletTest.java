/*
 * Checks the platform's /time servlet over HTTP. setup fetches the current time as XML, verifyXml
 * checks it and records the starting zone, starting clock value and read-only flag, and
 * verifyUpdateSuccess then uses that state to change the zone and clock and set them back. All
 * steps share one session and write each parsed reply into xmlResponse, so test must run them in
 * the order it lists. The update checks return early when the platform reports its time as
 * read-only.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.niagarad.http.Http;
import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;

import java.util.Calendar;
import java.util.TimeZone;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Verifies the time Servlet available on Niagara-based platforms.
 * Provides a method to monkey with system's current timezone and time;
 * will restore back to their original values, and will skip this test if system
 * timezone or time is read-only.
 */
public class TimeServletTest
  extends NPSDKServletTest
{
  @Override
  public void setup()
    throws Exception
  {
    super.setup();
    // The method and URI stay on the session, so later update requests that skip setMethod still
    // go out as GET.
    session.setMethod("GET");
    session.setURI("/time");

    HttpConnection c = session.connect();
    // The body is parsed before the status is read, so a reply that is not XML fails here before
    // verifySc can report the code.
    xmlResponse = XParser.make(c.getInputStream()).parse();
    rc = c.getStatusCode();
  }

  public void verifySc()
  {
    verify(rc == 200, "Failed to get expected status code on request, got " + rc + " " + Http.getReasonPhrase(rc));
  }

  public void verifyXml()
  {
    // The root element must be named currentTime; the checks below read its attributes.
    verify("currentTime".equals(xmlResponse.name()));

    verifyBoolean(xmlResponse, "readonly");

    // Each geti default of -1 falls outside its range check below, so a missing attribute fails
    // the same way as a bad value.
    int year = xmlResponse.geti("year", -1);
    int month = xmlResponse.geti("month", -1);
    int day = xmlResponse.geti("day", -1);
    int hour = xmlResponse.geti("hour", -1);
    int minute = xmlResponse.geti("minute", -1);
    int second = xmlResponse.geti("second", -1);
    long millis = xmlResponse.getl("millis", -1);
    long invalidMillis = 2000000000000L; // this a bit in the future (beyond most current deployments)

    verify(year > 0 && year < 3000, "Invalid or missing year field in xml response");
    // Month is zero-based, as in java.util.Calendar, so 0..11 is the valid range.
    verify(month >= 0 && month <= 11, "Invalid or missing month field in xml response");
    verify(day > 0 && day < 32, "Invalid or missing day field in xml response");
    verify(hour >= 0 && hour < 24, "Invalid or missing hour field in xml response");
    verify(minute >= 0 && minute < 60, "Invalid or missing minute field in xml response");
    verify(second >= 0 && second < 60, "Invalid or missing second field in xml response");
    // The upper bound is a millisecond count some way past the present; a reply above it is
    // treated as a bad clock value.
    verify(millis >= 0 && millis < invalidMillis, "Invalid or missing millis field in xml response");
    verify(xmlResponse.get("timeZone", null) != null, "Missing timeZone field in xml response");

    // The default is used only when the attribute is absent; it makes the time read-only when the
    // reboot servlet is not supported.
    systemTimeReadonly = xmlResponse.getb("readonly", !NiagaraDaemonServletTestRunner.supportsServlet("reboot"));
    startingTimeZone = xmlResponse.get("timeZone");
    // startingTime and startingNanos are taken together so the real time can later be estimated as
    // startingTime plus the nanoTime elapsed since this point.
    startingTime = xmlResponse.getl("millis");
    startingNanos = System.nanoTime();
  }

  public void verifyUpdateFailure()
  {
    if (systemTimeReadonly)
    {
      System.out.println("  NOTE: skipping update failure check, time is read-only for this platform");
      return;
    }

    // An update with neither tzId nor time; only the HTTP success and a parsable body are checked.
    String uri = "/time?update=true";
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();

      // since the error response is in the information for the operation
      // we return success for being able to send this uri while the SessionCSRFToken
      // is in place as there is nothing else to verify here.
      verify(true);

    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }
  }

  public void verifyUpdateSuccess()
  {
    if (systemTimeReadonly)
    {
      System.out.println("  NOTE: skipping update success check, time is read-only for this platform");
      return;
    }

    System.out.println("Setting time zone to: UTC");

    // The zone is set to UTC first, so the UTC Calendar built below gives the same year, month,
    // day, hour and minute that the servlet should report after each clock change.
    String uri = "/time?update=true&tzId=UTC";
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }

    session.setMethod("GET");
    session.setURI("/time");

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      // Reads the zone back through a separate GET, so the check covers what the servlet reports
      // and not just the update's own reply.
      validateZone("UTC");
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }

    Calendar fluxCapacitor = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    fluxCapacitor.set(Calendar.YEAR, 2020);
    // Month 9 is October, because Calendar months start at 0.
    fluxCapacitor.set(Calendar.MONTH, 9);
    fluxCapacitor.set(Calendar.DAY_OF_MONTH, 21);
    fluxCapacitor.set(Calendar.HOUR_OF_DAY, 7);
    fluxCapacitor.set(Calendar.MINUTE, 28);
    fluxCapacitor.set(Calendar.SECOND, 0);
    fluxCapacitor.set(Calendar.MILLISECOND, 0);

    System.out.println("Setting time to: " + fluxCapacitor.getTime());
    // The time parameter is epoch milliseconds; SECOND and MILLISECOND were set to 0 so the value
    // lands exactly on the minute.
    uri = "/time?update=true&time=" + fluxCapacitor.getTimeInMillis();
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }
    // The session is dropped after the clock moves, and a fresh one must answer 200 on "/" before
    // /time is read again.
    session.disconnect(true);

    //need to give it a hot second to re-generate session keys
    try
    {
      System.out.println("Waiting 5 seconds for remote session manager to reset...");
      try { Thread.sleep(5000); } catch (Exception e) { }
      session.setMethod("GET");
      session.sendMessage("/");
      int newRc = session.getLastMessageSc();
      verify(newRc == 200, "Failed to get SC_OK response to new session, got: " + newRc + " " + Http.getReasonPhrase(newRc));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }
    session.setMethod("GET");
    session.setURI("/time");

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      // Only fields down to the minute are compared, so the 5-second wait and the request time
      // pass without failing, as long as the minute does not roll over: 07:28:00 read back a few
      // seconds later still shows minute 28.
      validateTime(fluxCapacitor.get(Calendar.YEAR), fluxCapacitor.get(Calendar.MONTH), fluxCapacitor.get(Calendar.DAY_OF_MONTH), fluxCapacitor.get(Calendar.HOUR_OF_DAY), fluxCapacitor.get(Calendar.MINUTE));
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }

    // A second jump, this time forward to a later year, again on the minute.
    fluxCapacitor.set(Calendar.YEAR, 2030);
    fluxCapacitor.set(Calendar.MONTH, 9);
    fluxCapacitor.set(Calendar.DAY_OF_MONTH, 22);
    fluxCapacitor.set(Calendar.HOUR_OF_DAY, 8);
    fluxCapacitor.set(Calendar.MINUTE, 0);
    fluxCapacitor.set(Calendar.SECOND, 0);
    fluxCapacitor.set(Calendar.MILLISECOND, 0);

    System.out.println("Setting time to: " + fluxCapacitor.getTime());
    uri = "/time?update=true&time=" + fluxCapacitor.getTimeInMillis();
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }
    session.disconnect(true);

    //need to give it a hot second to re-generate session keys
    try
    {
      System.out.println("Waiting 5 seconds for remote session manager to reset...");
      try { Thread.sleep(5000); } catch (Exception e) { }
      session.setMethod("GET");
      session.sendMessage("/");
      int newRc = session.getLastMessageSc();
      verify(newRc == 200, "Failed to get SC_OK response to new session, got: " + newRc + " " + Http.getReasonPhrase(newRc));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }
    session.setMethod("GET");
    session.setURI("/time");

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      validateTime(fluxCapacitor.get(Calendar.YEAR), fluxCapacitor.get(Calendar.MONTH), fluxCapacitor.get(Calendar.DAY_OF_MONTH), fluxCapacitor.get(Calendar.HOUR_OF_DAY), fluxCapacitor.get(Calendar.MINUTE));
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }

    // Estimates the present real time to put the clock back. For example, with startingTime
    // 1,000,000 ms and 30 s of nanoTime passed (30,000,000,000 ns / 1,000,000 = 30,000 ms), the
    // clock is set to 1,030,000 ms.
    fluxCapacitor.setTimeInMillis(startingTime + (System.nanoTime() - startingNanos) / 1000000L);
    // Clamping sets the clock up to about 10 s behind the estimate. For example, 12:34:57.300
    // becomes 12:34:50.000, which leaves room for the 5-second wait before the minute 34 is
    // checked.
    if (fluxCapacitor.get(Calendar.SECOND) > 50)
    {
      //clamp the seconds so the minute is less likely to roll over before the time is checked
      fluxCapacitor.set(Calendar.SECOND, 50);
      //simpler to set the millis to zero
      fluxCapacitor.set(Calendar.MILLISECOND, 0);
    }

    System.out.println("Setting time to: " + fluxCapacitor.getTime());
    uri = "/time?update=true&time=" + fluxCapacitor.getTimeInMillis();
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }
    session.disconnect(true);

    //need to give it a hot second to re-generate session keys
    try
    {
      System.out.println("Waiting 5 seconds for remote session manager to reset...");
      try { Thread.sleep(5000); } catch (Exception e) { }
      session.setMethod("GET");
      session.sendMessage("/");
      int newRc = session.getLastMessageSc();
      verify(newRc == 200, "Failed to get SC_OK response to new session, got: " + newRc + " " + Http.getReasonPhrase(newRc));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }
    session.setMethod("GET");
    session.setURI("/time");

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      // Still checked in UTC, since the starting zone is restored only after this step.
      validateTime(fluxCapacitor.get(Calendar.YEAR), fluxCapacitor.get(Calendar.MONTH), fluxCapacitor.get(Calendar.DAY_OF_MONTH), fluxCapacitor.get(Calendar.HOUR_OF_DAY), fluxCapacitor.get(Calendar.MINUTE));
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }

    // Picks a zone that is sure to differ from the starting one, so the change can be seen when it
    // is read back.
    String newTimeZone = "America/New_York".equals(startingTimeZone) ? "America/Los_Angeles" : "America/New_York";
    System.out.println("Setting time zone to: " + newTimeZone);
    uri = "/time?update=true&tzId=" + newTimeZone;
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }

    session.setMethod("GET");
    session.setURI("/time");

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      validateZone(newTimeZone);
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }

    System.out.println("Setting time zone to: " + startingTimeZone);
    // Restores the zone recorded in verifyXml; the clock was already put back above.
    uri = "/time?update=true&tzId=" + startingTimeZone;
    uri = session.appendSessionCSRFToken(uri);
    session.setURI(uri);

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }

    session.setMethod("GET");
    session.setURI("/time");

    try
    {
      HttpConnection c = session.connect();
      c.checkOk();
      xmlResponse = XParser.make(c.getInputStream()).parse();
      validateZone(startingTimeZone);
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred during time servlet test for uri '" + uri + "'");
    }
  }


  /**
   * verifyXml must run before the update checks, because it sets the read-only flag, starting zone
   * and starting time they depend on.
   */
  public void test()
    throws NPSDKTestException
  {
    verifySc();
    verifyXml();
    verifyUpdateFailure();
    verifyUpdateSuccess();

  }

  /**
   * Compares the year, month, day, hour and minute attributes of the latest xmlResponse with the
   * expected values; a missing attribute reads as -1 and so never matches. Months are zero-based
   * on both sides.
   */
  private void validateTime(int expectedYear, int expectedMonth, int expectedDay, int expectedHour, int expectedMinute)
  {
    int year = xmlResponse.geti("year", -1);
    int month = xmlResponse.geti("month", -1);
    int day = xmlResponse.geti("day", -1);
    int hour = xmlResponse.geti("hour", -1);
    int minute = xmlResponse.geti("minute", -1);
    verify(year == expectedYear, "Actual year " + year + " did not matched expected year " + expectedYear);
    verify(month == expectedMonth, "Actual month " + month + " did not matched expected month " + expectedMonth);
    verify(day == expectedDay, "Actual day " + day + " did not matched expected day " + expectedDay);
    verify(hour == expectedHour, "Actual hour " + hour + " did not matched expected hour " + expectedHour);
    verify(minute == expectedMinute, "Actual minute " + minute + " did not matched expected minute " + expectedMinute);
  }

  private void validateZone(String expectedTimeZone)
  {
    // The empty default makes a missing attribute fail the comparison instead of causing a null
    // dereference.
    String timeZone = xmlResponse.get("timeZone", "");
    verify(timeZone.equals(expectedTimeZone), "Actual timeZone " + timeZone + " did not matched expected timeZone " + expectedTimeZone);
  }

  public void verifyBoolean(XElem element, String field)
  {
    // The null default tells a missing attribute apart from a present one; a present value must be
    // exactly "true" or "false", so "TRUE" or "1" fails.
    String holder = element.get(field, null);
    verify(holder != null, "Missing " + field + " field in " + element.name() + " XML");
    verify("true".equals(holder) || "false".equals(holder), "Invalid " + field + " field in " + element.name() + " XML");
  }

  /**
   * Holds the most recently parsed /time reply; each request overwrites it, and the validate
   * methods read whichever reply came last.
   */
  private XElem xmlResponse;
  /**
   * Status code of the request made in setup, checked by verifySc.
   */
  private int rc;
  /**
   * Set by verifyXml; when true, both update checks return early.
   */
  private boolean systemTimeReadonly;
  /**
   * Zone reported before any change, used to pick the alternate zone and to restore at the end.
   */
  private String startingTimeZone;
  /**
   * Millisecond clock value reported before any change, used as the base when the clock is put
   * back.
   */
  private long startingTime;
  /**
   * Local nanoTime taken right after startingTime is read; the time elapsed since then, converted
   * to milliseconds, is added to startingTime.
   */
  private long startingNanos;

}
