/*
 * Tests the syslog servlet and the syslog section of /platformInfo. setup sends /syslog with no
 * query and keeps the parsed reply and status, which verifySc and verifyXml expect to be a 400
 * error. verifySyslogStatus checks that the status=true reply carries four queue and connection
 * attributes. verifySyslogConfig reads whether syslog is licensed, read-only and enabled, then
 * sends one update per row of VALIDITY_TEST_CASES and expects 200 or 500 as the row says; for
 * accepted rows it reads /platformInfo back and compares each field that was sent. Each request
 * overwrites xmlResponse, so test runs the checks in the order their data needs.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class SyslogServletTest extends NPSDKServletTest
{

  /**
   * Column positions in each VALIDITY_TEST_CASES row, assigned one after another from 0, so
   * PASS_INDEX is 14 and each row has 15 cells; reordering these means reordering every row.
   */
  private static final int ENABLED_INDEX = 0;
  private static final int HOSTNAME_INDEX = ENABLED_INDEX + 1;
  private static final int PORT_INDEX = HOSTNAME_INDEX + 1;
  private static final int MESSAGE_TYPE_INDEX = PORT_INDEX + 1;
  private static final int TRANSPORT_INDEX = MESSAGE_TYPE_INDEX + 1;
  private static final int CLIENT_ALIAS_INDEX = TRANSPORT_INDEX + 1;
  private static final int CLIENT_PASSWORD_INDEX = CLIENT_ALIAS_INDEX + 1;
  private static final int PLATFORM_LOG_ENABLED_INDEX = CLIENT_PASSWORD_INDEX + 1;
  private static final int STATION_LOG_ENABLED_INDEX = PLATFORM_LOG_ENABLED_INDEX + 1;
  private static final int STATION_AUDIT_ENABLED_INDEX = STATION_LOG_ENABLED_INDEX + 1;
  private static final int SECURITY_AUDIT_ENABLED_INDEX = STATION_AUDIT_ENABLED_INDEX + 1;
  private static final int FACILITY_INDEX = SECURITY_AUDIT_ENABLED_INDEX + 1;
  private static final int QUEUE_SIZE_INDEX = FACILITY_INDEX + 1;
  private static final int DEBUG_LEVEL_INDEX = QUEUE_SIZE_INDEX + 1;
  /**
   * The expected-outcome cell is a Boolean while every other cell is a String or null; the
   * (Boolean) cast at the status check and the (String) casts at read-back rely on this.
   */
  private static final int PASS_INDEX = DEBUG_LEVEL_INDEX + 1;

  public void setup() throws Exception {
  	super.setup();
    // A request with no query at all, which verifySc expects to be rejected with 400.
    session.setMethod("GET");
    session.setURI("/syslog");
    HttpConnection connection = session.connect();
    xmlResponse = XParser.make(connection.getInputStream()).parse();
    // Status and parsed body are captured before close, so the verify methods need no live
    // connection.
    rc = connection.getStatusCode();
    connection.close();
  }

  public void verifySc()
  {
  	verify(rc == 400, "Expected to get bad request for URL with no query");
  }

  public void verifyXml()
  {
  	
  	verify("error".equals(xmlResponse.name()));
	// A missing code attribute falls back to -1 and fails the check.
	int code = xmlResponse.geti("code", -1);
  	verify(code == 400, "Invalid statusCode value (" + code + ")");
  }

  public void verifySyslogStatus()
  {
	// status=true returns queue state rather than configuration; each attribute is checked only
	// for presence, using null as the default passed to get.
	String uri = "/syslog?status=true";
	session.setMethod("GET");
	session.setURI(uri); // note that this is NOT encoded
	HttpConnection connection = null;
	try 
	{
		connection = session.connect();
		connection.checkOk();
		xmlResponse = XParser.make(connection.getInputStream()).parse();
		verify("syslogMessageQueue".equals(xmlResponse.name()));
		verify(xmlResponse.get("queueFullPercentage", null) != null,
  			   "Queue Full Percentage missing from Syslog Message Queue Status");
		verify(xmlResponse.get("platformSyslogDisabled", null) != null,
  			   "Platform Syslog Disabled missing from Syslog Message Queue Status");
		verify(xmlResponse.get("platformSyslogServerConnected", null) != null,
  			   "Platform Syslog Server Connected missing from Syslog Message Queue Status");
		verify(xmlResponse.get("platformSyslogServerFaultCause", null) != null,
  			   "Platform Syslog Server Fault cause missing from Syslog Message Queue Status");
	}
	catch (Exception e)
	{
  		e.printStackTrace();
  		verify(false);
  	}
  	// connection stays null if connect throws, hence the guard before close.
  	if (connection != null)
  	{
  	    connection.close();
  	}
  }

  public void verifySyslogConfig()
  {
  	// All three flags stay false unless /platformInfo holds a syslogSupported element; its absence
  	// counts as unlicensed, and missing isReadonly or enabled attributes count as false.
  	boolean isLicensed = false;
  	boolean isReadOnly = false;
  	boolean isEnabled = false;
  	
  	String uri = "/platformInfo";
	session.setMethod("GET");
	session.setURI(uri); // note that this is NOT encoded
	
	HttpConnection connection = null;
	try 
	{
		connection = session.connect();
		// If this read fails, the check fails and the flags keep their false defaults, so the
		// update cases still run.
		connection.checkOk();
		xmlResponse = XParser.make(connection.getInputStream()).parse();
		XElem syslogSupportElem = xmlResponse.elem("syslogSupported");
		if (syslogSupportElem != null)
		{
			isLicensed = true;
			isReadOnly = syslogSupportElem.getb("isReadonly", false);
			isEnabled = syslogSupportElem.getb("enabled", false);
		}
	}
	catch (Exception e)
	{
  		e.printStackTrace();
  		verify(false);
  	}
  	if (connection != null)
  	{
  	    connection.close();
  	}
  		
  	// Unlicensed platforms still run the update cases, only with a notice; a read-only platform
  	// returns here before any update is sent.
  	if (!isLicensed)
  	{
  		System.out.println("  NOTE: 'syslog' is not licensed for this platform, some tests may not apply");
  	}
  	if (isReadOnly)
  	{
  		System.out.println("  NOTE: skipping update failure checks, syslog is read-only for this platform");
  		return;
  	}
  	if (isEnabled)
  	{
  		System.out.println("  NOTE: syslog is presently enabled for platform, tests will disable syslog!");
  	}
  	
    // Each row becomes one update request, sent in table order with a 500 ms pause before each; an
    // interrupted sleep is ignored.
    for (Object[] testCase: VALIDITY_TEST_CASES)
    {
      try
      {
    	Thread.sleep(500);
      }
      catch (Exception e) {}
    	
      // Only non-null cells become parameters, so a null cell leaves that field out of the
      // request. For the first row the query carries enabled=false, serverHost=serverHost,
      // serverPort=1514, messageType=bsd, transportProtocol=tcp, clientAlias=clientAlias, the four
      // log and audit flags as true, logLevelFilter=info, facility=local0 and queueSize=1000, and
      // omits clientPassword. Parameters follow this append order, not column order.
      StringBuilder builder = new StringBuilder("/syslog?update=true");
      if (testCase[ENABLED_INDEX] != null)
      {
        builder.append("&enabled=").append(testCase[ENABLED_INDEX]);
      }
      if (testCase[HOSTNAME_INDEX] != null)
      {
        builder.append("&serverHost=").append(testCase[HOSTNAME_INDEX]);
      }
      if (testCase[PORT_INDEX] != null)
      {
        builder.append("&serverPort=").append(testCase[PORT_INDEX]);
      }
      if (testCase[MESSAGE_TYPE_INDEX] != null)
      {
        builder.append("&messageType=").append(testCase[MESSAGE_TYPE_INDEX]);
      }
      if (testCase[TRANSPORT_INDEX] != null)
      {
        builder.append("&transportProtocol=").append(testCase[TRANSPORT_INDEX]);
      }
      if (testCase[CLIENT_ALIAS_INDEX] != null)
      {
        builder.append("&clientAlias=").append(testCase[CLIENT_ALIAS_INDEX]);
      }
      if (testCase[CLIENT_PASSWORD_INDEX] != null)
      {
        builder.append("&clientPassword=").append(testCase[CLIENT_PASSWORD_INDEX]);
      }
      if (testCase[PLATFORM_LOG_ENABLED_INDEX] != null)
      {
        builder.append("&platformLogEnabled=").append(testCase[PLATFORM_LOG_ENABLED_INDEX]);
      }
      if (testCase[STATION_LOG_ENABLED_INDEX] != null)
      {
        builder.append("&stationLogEnabled=").append(testCase[STATION_LOG_ENABLED_INDEX]);
      }
      if (testCase[DEBUG_LEVEL_INDEX] != null)
      {
        builder.append("&logLevelFilter=").append(testCase[DEBUG_LEVEL_INDEX]);
      }
      if (testCase[STATION_AUDIT_ENABLED_INDEX] != null)
      {
          builder.append("&stationAuditEnabled=").append(testCase[STATION_AUDIT_ENABLED_INDEX]);
      }
      if (testCase[SECURITY_AUDIT_ENABLED_INDEX] != null)
      {
          builder.append("&securityAuditEnabled=").append(testCase[SECURITY_AUDIT_ENABLED_INDEX]);
      }
      if (testCase[FACILITY_INDEX] != null)
      {
          builder.append("&facility=").append(testCase[FACILITY_INDEX]);
      }
      if (testCase[QUEUE_SIZE_INDEX] != null)
      {
          builder.append("&queueSize=").append(testCase[QUEUE_SIZE_INDEX]);
      }
      // Every request carries the fixed sharedKeyName before the CSRF token is added; cells are
      // appended as they stand, so a value that needs escaping, such as the host containing %20,
      // is stored already escaped.
      builder.append("&sharedKeyName=updateSyslogSettings");
      uri =  session.appendSessionCSRFToken(builder.toString());
      session.setMethod("GET");
      session.setURI(uri); // note that this is NOT encoded
      try
      {
        connection = session.connect();
        // PASS_INDEX decides the expected status, 200 for accepted rows and exactly 500 for
        // rejected ones; any other status throws and fails the check.
        if ((Boolean)testCase[PASS_INDEX])
        {
        	connection.checkOk();
        }
        else
  	    	connection.checkStatus(500);
  	      
  	    verify(true);

        //ensure that we read the entire stream
        NiagaraDaemonClientSession.readFully(connection);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        verify(false);
      }
      if (connection != null)
      {
    	  connection.close();
      }
      
      // Only accepted rows are read back; a rejected row has no applied settings to compare.
      if ((Boolean)testCase[PASS_INDEX])
      {
      
	      try
	      {
	    	Thread.sleep(500);
	      }
	      catch (Exception e) {}
	      
      		// Settings are read back from /platformInfo rather than /syslog, after a second 500 ms
      		// pause.
      		uri = "/platformInfo";
  			session.setMethod("GET");
  			session.setURI(uri); // note that this is NOT encoded
  			
  			try 
  			{
  				connection = session.connect();
  				connection.checkOk();
  				xmlResponse = XParser.make(connection.getInputStream()).parse();
				XElem syslogSupportElem = xmlResponse.elem("syslogSupported");
				// If the reply has no syslogSupported element, no field is compared and the row
				// still passes.
				if (syslogSupportElem != null)
				{
					// Boolean cells are normalized with Boolean.parseBoolean before comparison, so
					// the row sending enabled=bogus expects the server to report false; a null
					// cell skips its comparison.
					if (testCase[ENABLED_INDEX] != null)
					{
    					verify(String.valueOf(Boolean.parseBoolean((String)testCase[ENABLED_INDEX])).equals(syslogSupportElem.get("enabled")),
      							"enabled state does not match expected value from Syslog Support Element, expected '" +
      							testCase[ENABLED_INDEX] + "' got '" +  syslogSupportElem.get("enabled") + "'");
					}
					if (testCase[HOSTNAME_INDEX] != null)
					{
    					// Non-boolean cells must come back as exactly the string sent; for example
    					// serverPort must read 1514.
    					verify(testCase[HOSTNAME_INDEX].equals(syslogSupportElem.get("serverHost")),
      							"serverHost state does not match expected value from Syslog Support Element, expected '" +
      							testCase[HOSTNAME_INDEX] + "' got '" +  syslogSupportElem.get("serverHost") + "'");
					}
					if (testCase[PORT_INDEX] != null)
					{
    					verify(testCase[PORT_INDEX].equals(syslogSupportElem.get("serverPort")),
      							"serverPort state does not match expected value from Syslog Support Element, expected '" +
      							testCase[PORT_INDEX] + "' got '" +  syslogSupportElem.get("serverPort") + "'");
					}
					if (testCase[MESSAGE_TYPE_INDEX] != null)
					{
    					verify(testCase[MESSAGE_TYPE_INDEX].equals(syslogSupportElem.get("messageType")),
      							"messageType state does not match expected value from Syslog Support Element, expected '" +
      							testCase[MESSAGE_TYPE_INDEX] + "' got '" +  syslogSupportElem.get("messageType") + "'");
					}
					if (testCase[TRANSPORT_INDEX] != null)
					{
    					verify(testCase[TRANSPORT_INDEX].equals(syslogSupportElem.get("transportProtocol")),
      							"transportProtocol state does not match expected value from Syslog Support Element, expected '" +
      							testCase[TRANSPORT_INDEX] + "' got '" +  syslogSupportElem.get("transportProtocol") + "'");
					}
					if (testCase[CLIENT_ALIAS_INDEX] != null)
					{
    					verify(testCase[CLIENT_ALIAS_INDEX].equals(syslogSupportElem.get("clientAlias")),
      							"clientAlias state does not match expected value from Syslog Support Element, expected '" +
      							testCase[CLIENT_ALIAS_INDEX] + "' got '" +  syslogSupportElem.get("clientAlias") + "'");
					}
					if (testCase[CLIENT_PASSWORD_INDEX] != null)
					{
    					verify(testCase[CLIENT_PASSWORD_INDEX].equals(syslogSupportElem.get("clientPassword")),
      							"clientPassword state does not match expected value from Syslog Support Element, expected '" +
      							testCase[CLIENT_PASSWORD_INDEX] + "' got '" +  syslogSupportElem.get("clientPassword") + "'");
					}
					if (testCase[PLATFORM_LOG_ENABLED_INDEX] != null)
					{
    					// Same normalization as enabled: platformLogEnabled=bogus is expected to
    					// read back as false.
    					verify(String.valueOf(Boolean.parseBoolean((String)testCase[PLATFORM_LOG_ENABLED_INDEX])).equals(syslogSupportElem.get("platformLogEnabled")),
      							"platformLogEnabled state does not match expected value from Syslog Support Element, expected '" +
      							testCase[PLATFORM_LOG_ENABLED_INDEX] + "' got '" +  syslogSupportElem.get("platformLogEnabled") + "'");
					}
					if (testCase[STATION_LOG_ENABLED_INDEX] != null)
					{
    					verify(String.valueOf(Boolean.parseBoolean((String)testCase[STATION_LOG_ENABLED_INDEX])).equals(syslogSupportElem.get("stationLogEnabled")),
      							"stationLogEnabled state does not match expected value from Syslog Support Element, expected '" +
      							testCase[STATION_LOG_ENABLED_INDEX] + "' got '" +  syslogSupportElem.get("stationLogEnabled") + "'");
					}
					// The logLevelFilter value comes from DEBUG_LEVEL_INDEX, the last data column
					// before the outcome.
					if (testCase[DEBUG_LEVEL_INDEX] != null)
					{
    					verify(testCase[DEBUG_LEVEL_INDEX].equals(syslogSupportElem.get("logLevelFilter")),
      							"logLevelFilter state does not match expected value from Syslog Support Element, expected '" +
      							testCase[DEBUG_LEVEL_INDEX] + "' got '" +  syslogSupportElem.get("logLevelFilter") + "'");
					}
					if (testCase[STATION_AUDIT_ENABLED_INDEX] != null)
					{
    					verify(String.valueOf(Boolean.parseBoolean((String)testCase[STATION_AUDIT_ENABLED_INDEX])).equals(syslogSupportElem.get("stationAuditEnabled")),
      							"stationAuditEnabled state does not match expected value from Syslog Support Element, expected '" +
      							testCase[STATION_AUDIT_ENABLED_INDEX] + "' got '" +  syslogSupportElem.get("stationAuditEnabled") + "'");
					}
					if (testCase[SECURITY_AUDIT_ENABLED_INDEX] != null)
					{
    					verify(String.valueOf(Boolean.parseBoolean((String)testCase[SECURITY_AUDIT_ENABLED_INDEX])).equals(syslogSupportElem.get("securityAuditEnabled")),
      							"securityAuditEnabled state does not match expected value from Syslog Support Element, expected '" +
      							testCase[SECURITY_AUDIT_ENABLED_INDEX] + "' got '" +  syslogSupportElem.get("securityAuditEnabled") + "'");
					}
					if (testCase[FACILITY_INDEX] != null)
					{
    					verify(testCase[FACILITY_INDEX].equals(syslogSupportElem.get("facility")),
      							"facility state does not match expected value from Syslog Support Element, expected '" +
      							testCase[FACILITY_INDEX] + "' got '" +  syslogSupportElem.get("facility") + "'");
					}
					if (testCase[QUEUE_SIZE_INDEX] != null)
					{
    					verify(testCase[QUEUE_SIZE_INDEX].equals(syslogSupportElem.get("queueSize")),
      							"queueSize state does not match expected value from Syslog Support Element, expected '" +
      							testCase[QUEUE_SIZE_INDEX] + "' got '" +  syslogSupportElem.get("queueSize") + "'");
					}
				}
  			}
  			catch (Exception e)
  			{
  		  		e.printStackTrace();
  		  		verify(false);
  		  	}
  	  	
  	      if (connection != null)
  	      {
  	    	  connection.close();
  	      }
      }
    }
  }

  /**
   * verifySc and verifyXml check the reply from setup, so they must run before the later methods
   * replace xmlResponse with their own replies.
   */
  public void test() throws NPSDKTestException
  {
  	verifySc();
  	verifyXml();
  	verifySyslogStatus();
  	verifySyslogConfig();
  }

  /**
   * One row per update case, with cells placed by the *_INDEX constants and the expected outcome
   * last. Each row changes one cell of a common valid set to null to omit it, to bogus, or to a
   * boundary value. For example, port 1 and queue size 1 are expected to succeed, while 0 or a
   * negative value for either is expected to be rejected. The final row is the common valid set
   * with enabled false.
   */
  private static final Object[][] VALIDITY_TEST_CASES = {
      //enabled   hostname      port    msgType   transport  clientAlias  clientPassword   platform   stationLog    stationAudit   securityLog    facility     queueSize    logLevel     result
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {null,      "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"bogus",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   null,         "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "127.0.0.1",  "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",  "bogus%20host%20name", "1514", "bsd",    "tcp",     "clientAlias", null, "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.FALSE},
      {"false",   "serverHost", null,   "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1",    "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "0",    "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.FALSE},
      {"false",   "serverHost", "-5",    "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.FALSE},
      {"false",   "serverHost", "bogus", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.FALSE},
      {"false",   "serverHost", "1514", null,    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bogus", "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.FALSE},
      {"false",   "serverHost", "1514", "bsd",    null,      "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "bogus",   "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.FALSE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     null,          null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", "bogus",      "true",    "true", "true",  "true", "local0",        "1000",      "info",      Boolean.FALSE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         null,      "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "bogus",   "true", "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    null,   "true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "bogus","true",  "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", null,   "true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "bogus","true", "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", null,   "local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", "bogus","local0",        "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", "true", null,            "1000",      "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", "true", "bogus",         "1000",      "info",      Boolean.FALSE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", "true", "local0",        null,        "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", "true", "local0",        "1",         "info",      Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", "true", "local0",        "0",         "info",      Boolean.FALSE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", "true", "local0",        "-1000",     "info",      Boolean.FALSE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", "true", "local0",        "bogus",     "info",      Boolean.FALSE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", "true", "local0",        "1000",      null,        Boolean.TRUE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", "true", "local0",        "1000",      "bogus",     Boolean.FALSE},
      {"false",   "serverHost", "1514", "bsd",    "tcp",     "clientAlias", null,         "true",    "true", "true", "true", "local0",        "1000",      "info",       Boolean.TRUE}
  };

  /**
   * Overwritten by each request in turn; verifyXml depends on the value from setup.
   */
  private XElem xmlResponse;
  /**
   * Status of the parameterless setup request only.
   */
  private int rc;
}
