package com.tridium.npsdk.test.servlets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.tridium.niagarad.util.DaemonAuthUtil;
import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;

import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Ensure integrity of the UserLoginHistoryServlet
 */
public class UserLoginHistoryServletTest
  extends NPSDKServletTest
{
    /**
     * Used only to trigger failed logins.
     */
    private static final String INVALID_PASSWORD = "invalidpassword";

///////////////////////////////////////////////////////////////////////////
// Test verification methods
///////////////////////////////////////////////////////////////////////////

  /**
   * Ensure NiagaraDaemon returns Status Code OK on this Servlet.
   */
  public void verifySc()
  {
    HttpConnection connection = null;

    session.setMethod("GET");
    session.setURI("/userLoginHistory");
    
    try
    {
      connection = session.connect();
      connection.checkOk();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
      return;
    }
    finally
    {
      if (connection != null)
        connection.close();
    }
  }

  /**
   * Ensure NiagaraDaemon returns JSON on this Servlet.
   */
  public void verifyJson()
  {
    HttpConnection connection = null;
    JSONObject jsonResponse = null;

    session.setMethod("GET");
    session.setURI("/userLoginHistory");
    
    try
    {
      connection = session.connect();
      connection.checkOk();
      jsonResponse = new JSONObject(new JSONTokener(connection.getInputStream()));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    finally
    {
      if (connection != null)
        connection.close();
    }

    assert jsonResponse != null;
    verify(jsonResponse.has("lastLoginEntry"), "jsonResponse should contain a lastLoginEntry entry");
    verify(jsonResponse.has("history"), "jsonResponse should contain a history entry");

    JSONArray jsonHistoryArray = jsonResponse.getJSONArray("history");
    verify(!jsonHistoryArray.isEmpty(), "jsonArray(history) should contain at list one entry");
    
    System.out.println();
    System.out.println("Last " + jsonHistoryArray.length() + " logins by access order:");
    System.out.println("===========================================");
    for (int i = 0; i < jsonHistoryArray.length(); i++)
    {
      JSONObject entry = jsonHistoryArray.getJSONObject(i);
      System.out.println("  Timestamp: " + new Date(entry.getLong("timestamp")));
    }
    System.out.println("===========================================");
    System.out.println();

    // The last array element is treated as the newest login, the same oldest-first order the other
    // checks rely on.
    JSONObject jsonObj = jsonHistoryArray.getJSONObject(jsonHistoryArray.length() - 1);
    
    verify(jsonObj.has("success"), "history entry should have a success attribute");
    try { jsonObj.getBoolean("success"); } catch (JSONException jsonException) { verify(false, "success field should be a boolean"); }
    verify(jsonObj.has("secure"), "history entry should have a secure attribute");
    try { jsonObj.getBoolean("secure"); } catch (JSONException jsonException) { verify(false, "secure field should be a boolean"); }
    verify(jsonObj.has("client"), "history entry should have a client attribute");
    verify(jsonObj.getString("client") != null, "client field should be a string");
    verify(jsonObj.has("location"), "history entry should have a location attribute");
    verify(jsonObj.getString("location") != null, "location field should be a string");
    verify(jsonObj.has("timestamp"), "history entry should have a timestamp attribute");
    
    long timestamp = jsonObj.getLong("timestamp");
    long timeOnDevice = getTimeOnDevice();
    
    // Both values come from the daemon's clock, so clock offset between hosts does not matter. The
    // last entry must be under 10 seconds older than the device time, which is only likely if this
    // run's own request produced it.
    verify(timeOnDevice - timestamp < 10000, "the last entry should be recent due to this test - time on device: " + new Date(timeOnDevice) + ", last login: " + new Date(timestamp));
    verify(jsonResponse.has("username"), "jsonResponse should contain a username entry");
    verifyEq(jsonResponse.getString("username"), NiagaraDaemonServletTestRunner._USER);
  }

  /**
   * Create some new successful logins so we can verify that we get at least
   * some new success records in the next report.  This is necessary, since
   * we may have rollover in the log via the previous test.
   */
  public void verifyLoginSuccess()
  {
    HttpConnection connection = null;
    JSONObject jsonResponse = null;
    
    long baselineTimeStamp = getBaselineTimeStamp();
    
    verify(baselineTimeStamp != 0, "Failed to find contemporary last login entry");
    
    // pause briefly before next batch to ensure timestamps will not match
    try { Thread.sleep(1000); } catch (Exception e) {}
    
    String uniqueAgent = null;
    
    // suppress request echo during this test
    try
    {
      System.out.println("Testing successful logins...");
      
      // This static flag affects every connection. The enclosing finally restores it even if a
      // verify inside throws.
      HttpConnection.echoRequest = false;
      
      // The random suffix, 0 to 998, tags this batch's client string so entries from earlier runs
      // or other tests are not counted.
      uniqueAgent = session.getUserAgent() + "." + Math.abs(new Random().nextInt(999));
      
      for (int i = 0; i < 5; i++)
      {
        System.out.print(".");
        
        // create new session to force authentication handshake
        NiagaraDaemonClientSession newSession = new NiagaraDaemonClientSession(NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, NiagaraDaemonServletTestRunner._USER, NiagaraDaemonServletTestRunner._PASSWORD, NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE, NiagaraDaemonServletTestRunner._SECURE);
    
        // The server appears to record the user agent as the history entry's client, which is what
        // the counting loop compares against.
        newSession.setUserAgent(uniqueAgent);
        newSession.setMethod("GET");
        newSession.setURI("/");

        try
        {
          // The connection variable is shared across iterations and with the history request
          // below.
          connection = newSession.connect();
          connection.checkOk();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          verify(false);
        }
        finally
        {
          if (connection != null)
            connection.close();
        }
        
        newSession.close();
        
        // stagger requests to get different timestamps
        try { Thread.sleep(500); } catch (Exception e) {}
      }
      
      // now check login history
      session.setURI("/userLoginHistory");
    
      try
      {
        connection = session.connect();
        connection.checkOk();
        jsonResponse = new JSONObject(new JSONTokener(connection.getInputStream()));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false);
      }
      finally
      {
        if (connection != null)
          connection.close();
      }
    }
    finally
    {
      HttpConnection.echoRequest = true;
    }

    System.out.println();
    
    int newRecordIndex = -1;
    
    assert jsonResponse != null;
    JSONArray jsonHistoryArray = jsonResponse.getJSONArray("history");
    
    for (int i = 0; i < jsonHistoryArray.length(); i++)
    {
      long currentTimestamp = jsonHistoryArray.getJSONObject(i).getLong("timestamp");
      if (currentTimestamp == baselineTimeStamp)
      {
        // New records start right after the baseline. With the baseline at index 7 of 20, indexes
        // 8 to 19 are scanned. A baseline in the last slot gives an index equal to length, which
        // the next check rejects.
        newRecordIndex = i + 1;
        break;
      }
    }
    
    verify(newRecordIndex > -1, "Failed to locate new records in login history");
    verify(newRecordIndex < jsonHistoryArray.length(), "Failed to locate new records in login history");

    int successfulLogins = 0;

    for (int i = newRecordIndex; i < jsonHistoryArray.length(); i++)
    {
      JSONObject candidateEntry = jsonHistoryArray.getJSONObject(i);
      
      // Matches on the exact client string plus a true success flag, so failed attempts made with
      // the same agent are ignored.
      if (uniqueAgent.equals(candidateEntry.getString("client")) &&
          candidateEntry.getBoolean("success"))
        successfulLogins++;
    }
    
    System.out.println("Found " + successfulLogins + " new successful logins");
    
    verify(successfulLogins > 0, "Failed to locate new success records in login history for valid logins");
  }

  /**
   * Create some unsuccessful logins so we can verify that we get at least
   * some new unsuccessful records in the next report.  This is necessary, 
   * since we may have rollover in the log via the previous test.
   */
  public void verifyLoginFailure()
  {
    HttpConnection connection = null;
    
    boolean accountLockoutSupported = true;
    
    // determine if this device supports account lockout
    try
    {
      session.setURI("/auth");
      connection = session.connect();
      connection.checkOk();
      XElem authInfoElem = XParser.make(connection.getInputStream()).parse();
      XElem authElem = authInfoElem.elem("auth");
      assert(authElem != null);
      String activeAuthType = authElem.get("type");
      String hostId = connection.getResponseHeader("Niagara-HostId");
      hostId = hostId.toLowerCase(Locale.ENGLISH);
      // Lockout is treated as unsupported for the file auth scheme and for host ids starting with
      // lnx-, qnx- or atlas-. The host id is lower-cased first, so the prefix checks ignore case.
      if (DaemonAuthUtil.isFileScheme(activeAuthType) || hostId.startsWith("lnx-") || hostId.startsWith("qnx-") || hostId.startsWith("atlas-"))
        accountLockoutSupported = false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    finally
    {
      if (connection != null)
        connection.close();
    }
    
    JSONObject jsonResponse = null;
    
    long baselineTimeStamp = getBaselineTimeStamp();
    
    verify(baselineTimeStamp != 0, "Failed to find contemporary last login entry");

    // pause briefly before next batch to ensure timestamps will not match
    try { Thread.sleep(1000); } catch (Exception e) {}
    
    String uniqueAgent = null;
    
    // suppress request echo during this test
    try
    {
      System.out.println("Testing unsuccessful logins...");
      
      HttpConnection.echoRequest = false;
      
      // if account lockout is supported, the operation will fail during
      // the first connection attempt
      int badLogins = accountLockoutSupported ? 1 : 5;
      
      uniqueAgent = session.getUserAgent() + "." + Math.abs(new Random().nextInt(999));
      
      for (int i = 0; i < badLogins; i++)
      {
        System.out.print(".");
        
        // create new session to force authentication handshake
        NiagaraDaemonClientSession newSession = new NiagaraDaemonClientSession(NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, NiagaraDaemonServletTestRunner._USER, INVALID_PASSWORD, NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE, NiagaraDaemonServletTestRunner._SECURE);
    
        newSession.setUserAgent(uniqueAgent);
        newSession.setMethod("GET");
        newSession.setURI("/");

        try
        {
          // A failed login is the expected outcome here, so an exception from connect is swallowed
          // and checkOk is not called.
          connection = newSession.connect();
        }
        catch (Exception e)
        {
        }
        finally
        {
          if (connection != null)
            connection.close();
        }
        
        newSession.close();
        
        // stagger requests to get different timestamps
        try { Thread.sleep(500); } catch (Exception e) {}
      }
      
      // now check login history
      session.setURI("/userLoginHistory");
    
      try
      {
        connection = session.connect();
        connection.checkOk();
        jsonResponse = new JSONObject(new JSONTokener(connection.getInputStream()));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false);
      }
      finally
      {
        if (connection != null)
          connection.close();
      }
    }
    finally
    {
      HttpConnection.echoRequest = true;
    }

    System.out.println();
    
    int newRecordIndex = -1;
    
    assert jsonResponse != null;
    JSONArray jsonHistoryArray = jsonResponse.getJSONArray("history");
    
    for (int i = 0; i < jsonHistoryArray.length(); i++)
    {
      long currentTimestamp = jsonHistoryArray.getJSONObject(i).getLong("timestamp");
      if (currentTimestamp == baselineTimeStamp)
      {
        newRecordIndex = i + 1;
        break;
      }
    }
    
    // we want to see all failures here if possible
    if (!accountLockoutSupported)
    {
      // Without lockout, the baseline must be found and be followed by newer entries.
      verify(newRecordIndex > -1, "Failed to locate new records in login history");
      verify(newRecordIndex < jsonHistoryArray.length(), "Failed to locate new records in login history");
    }
    else if (newRecordIndex < 0 || newRecordIndex >= jsonHistoryArray.length())
    {
      // we can only get the most recent entry at most
      newRecordIndex = jsonHistoryArray.length();
    }

    int unsuccessfulLogins = 0;

    for (int i = newRecordIndex; i < jsonHistoryArray.length(); i++)
    {
      JSONObject candidateEntry = jsonHistoryArray.getJSONObject(i);
      
      // An entry counts only if its client matches this batch's agent and its success flag is
      // false.
      if (uniqueAgent.equals(candidateEntry.getString("client")) &&
          (candidateEntry.getBoolean("success") == false))
        unsuccessfulLogins++;
    }
    
    System.out.println("Found " + unsuccessfulLogins + " new unsuccessful logins");

    if (!accountLockoutSupported)
      verify(unsuccessfulLogins > 0, "Failed to locate new unsuccessful records in login history for invalid logins");
  }

  /**
   * Create login records in excess of the current maximum supported. Verify
   * the number of entries in the report and ensure the earliest records have
   * rolled off in favor of newer records.
   */
  public void verifyMaxEntryCount()
  {
    HttpConnection connection = null;
    JSONObject jsonResponse = null;
    
    long baselineTimeStamp = getBaselineTimeStamp();
    
    verify(baselineTimeStamp != 0, "Failed to find contemporary last login entry");
    
    // pause briefly before next batch to ensure timestamps will not match
    try { Thread.sleep(1000); } catch (Exception e) {}
    
    // suppress request echo during this test
    try
    {
      System.out.println("Running UserLoginHistoryServlet rollover test...");
      
      HttpConnection.echoRequest = false;
      
      // Uses the session's own user agent unchanged, since this test counts total entries rather
      // than its own.
      String uniqueAgent = session.getUserAgent();
      
      // Current maximum entry supported is 20. 26 iterations are needed here
      // to force early roll-off. (26 + 2 historical = 28) 
      // 28 is slightly more than the 20 maximum entry count, plus prior to this, 
      // there are two other logins for success / failure tests
      for (int i = 0; i <= 25; i++)
      {
        System.out.print(".");
        
        // create new session to force authentication handshake
        NiagaraDaemonClientSession newSession = new NiagaraDaemonClientSession(NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, NiagaraDaemonServletTestRunner._USER, NiagaraDaemonServletTestRunner._PASSWORD, NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE, NiagaraDaemonServletTestRunner._SECURE);
    
        newSession.setUserAgent(uniqueAgent);
        newSession.setMethod("GET");
        newSession.setURI("/");

        try
        {
          connection = newSession.connect();
          connection.checkOk();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          verify(false);
        }
        finally
        {
          if (connection != null)
            connection.close();
        }
        
        newSession.close();
        
        // stagger requests to get different timestamps
        // we don't want to clobber the logging mechanism in this server
        try { Thread.sleep(500); } catch (Exception e) {}
      }
    }
    finally
    {
      HttpConnection.echoRequest = true;
    }

    System.out.println();
    
    session.setURI("/userLoginHistory");
    
    try
    {
      connection = session.connect();
      connection.checkOk();
      jsonResponse = new JSONObject(new JSONTokener(connection.getInputStream()));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    finally
    {
      if (connection != null)
        connection.close();
    }
    
    assert jsonResponse != null;
    // verify that the number of entries is set to maximum
    verify(jsonResponse.getJSONArray("history").length() == 20, "the number of entries should be 20");
    
    // verify that baseline timestamp is no longer there (ensure rollover occured)
    boolean foundOldTimestamp = false;

    
    JSONArray jsonHistoryArray = jsonResponse.getJSONArray("history");
    
    // The baseline was the newest entry before the 26 new logins. Once more than 20 newer entries
    // exist it must have dropped out, and equality on the exact timestamp is the only match.
    for (int i = 0; i < jsonHistoryArray.length(); i++)
    {
      long currentTimestamp = jsonHistoryArray.getJSONObject(i).getLong("timestamp");
      if (currentTimestamp == baselineTimeStamp)
      {
        foundOldTimestamp = true;
        break;
      }
    }    
    verify(!foundOldTimestamp, "Found previous timestamp entry in logs that should have rolled over");
  }

  /**
   * Run all tests.
   * @throws NPSDKTestException
   */
  public void test()
    throws NPSDKTestException
  {
    // Order matters. The later tests take their baseline from recent history, and the rollover
    // test counts on the logins made by the success and failure tests.
    verifySc();
    verifyJson();
    verifyLoginSuccess();
    verifyLoginFailure();
    verifyMaxEntryCount();
  }

///////////////////////////////////////////////////////////////////////////
// Utility methods
///////////////////////////////////////////////////////////////////////////

  /**
   * Get current time on the daemon in milliseconds.
   * @return long time in millis
   */
  private long getTimeOnDevice()
  {
    long currentTimeOnDevice = 0;
    
    this.session.setMethod("GET");
    this.session.setURI("/time");
    
    try
    {
      HttpConnection connection = this.session.connect();
      connection.checkOk();
      // Stays 0 if the request or parse fails. In verifyJson that makes the recency check fail.
      currentTimeOnDevice = XParser.make(connection.getInputStream()).parse().getl("millis");
      connection.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false, "Unexpected exception occurred determining time on the remote device");
    }

    return currentTimeOnDevice;
  }
  
  /**
   * Some operations in this test may be executed immediately after another test.
   * Depending on the cache state, logins may not occur on the daemon. There is
   * some time infused between tests, but timing is not guaranteed. To get our
   * "last login" for reference, we need to do some scanning of the last entries
   * and find one that is recent.
   */
  private long getBaselineTimeStamp()
  {
    HttpConnection connection = null;
    JSONObject jsonResponse = null;

    // The device clock is read first so the 5 second window is measured against the daemon's own
    // time, not the local machine's.
    long currentTimeOnDevice = getTimeOnDevice();

    session.setURI("/userLoginHistory");
    
    try
    {
      connection = session.connect();
      connection.checkOk();
      jsonResponse = new JSONObject(new JSONTokener(connection.getInputStream()));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
    finally
    {
      if (connection != null)
        connection.close();
    }

    assert jsonResponse != null;
    JSONArray jsonHistoryArray = jsonResponse.getJSONArray("history");
    
    // Walks the history from the newest entry backwards: i = 1 reads index length - 1, and the
    // loop stops after index 0, so an empty history skips the loop and falls through to 0.
    for (int i = 1; (jsonHistoryArray.length() - i) >= 0; i++)
    {
      JSONObject candidateLastEntry = jsonHistoryArray.getJSONObject(jsonHistoryArray.length() - i);
      long candidateLastTimeStamp = candidateLastEntry.getLong("timestamp");
      // Only an entry within 5 seconds of the daemon's clock counts as the baseline. With device
      // time 100000, an entry at 96000 qualifies and one at 94000 does not.
      if (Math.abs(candidateLastTimeStamp - currentTimeOnDevice) < 5000)
        return candidateLastTimeStamp;
    }
    
    // Zero means no recent entry was found. Every caller verifies the result is non-zero before
    // relying on it.
    return  0;
  }
}
