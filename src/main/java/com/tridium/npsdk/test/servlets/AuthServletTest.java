/*
 * Checks the /auth endpoint and ends the whole test run if the platform still reports default
 * credentials. setup fetches /auth once. test then checks the status code and validates the auth
 * element: its type, its supported types against DaemonAuthUtil.knownAuthenticationTypes, its
 * scheme-specific children, and its domains and groups. After that, test repeats the request with
 * checkDefault=true and exits if the user is flagged as default. verifyXml writes the read-only
 * flag into the runner's static state and sets isBasicNative, and verifyFailure reads both, so
 * verifyXml must run first. The later checks reuse the same session, reset its method and URI each
 * time, and overwrite xmlResponse.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.niagarad.util.DaemonAuthUtil;
import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.nre.util.Version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Security servlet testing; stops the test run if the default credentials
 * are found on the platform.
 */
public class AuthServletTest extends NPSDKServletTest
{
      /**
       * Holds the most recently parsed response; setup fills it first and each later request
       * replaces it.
       */
      private XElem xmlResponse;
      private int   rc;
      /**
       * Set by verifyXml only for native schemes whose type ends in basic/native; verifyFailure
       * then re-reads /auth to confirm those settings are still reported. It stays false
       * otherwise.
       */
      boolean isBasicNative;

      @Override
      public void setup()
      {
            // Any failure here, whether in connecting, reading the status or parsing the body,
            // ends the run through exitTestWithMessage, since the default-credential status cannot
            // be known without this response.
            try
            {
                  super.setup();

                  // all test share the same session
                  session.setMethod( "GET" );
                  session.setURI( "/auth" );

                  HttpConnection connection = session.connect();
                  rc = connection.getStatusCode();
                  xmlResponse = XParser.make( connection.getInputStream() ).parse();
            }
            catch ( final Throwable t )
            {
                  exitTestWithMessage("ERROR: Failed to setup auth servlet test ("+t.getMessage()+"), can not determine default credentials status");
            }
      }

      public void verifySc()
      {
            verify( rc == 200 );
      }

      public void verifyXml()
      {
            verify( "authInfo".equals( xmlResponse.name() ) );

            XElem authElem = xmlResponse.elem( "auth" );
            verify( authElem != null );
            assert authElem != null;

            String currentType = authElem.get( "type", null );
            verify( currentType != null );
            assert currentType != null;

            String authTypesSupported = authElem.get( "authTypesSupported", null );
            verify( authTypesSupported != null );
            assert authTypesSupported != null;

            // Older daemons may not send the readonly attribute
            String readonlyString;
            // Daemons at or above this version must send readonly. For an older daemon that omits
            // it, the value falls back to "false", so authentication is treated as writable.
            if ( NiagaraDaemonServletTestRunner.remoteDaemonVersion.compareTo(new Version("4.9.0.78")) >= 0 )
            {
                  readonlyString = authElem.get( "readonly", null );
                  verify( readonlyString != null, "auth servlet is missing the 'readonly' property" );
                  assert readonlyString != null;
            }
            else
            {
                  readonlyString = authElem.get( "readonly", "false" );
            }
            // Stored statically on the runner so that verifyFailure, later in the same test, can
            // choose the read-only path. Boolean.parseBoolean turns any text other than a
            // case-insensitive "true" into false.
            NiagaraDaemonServletTestRunner.isAuthenticationReadonly = Boolean.parseBoolean( readonlyString );

            Set<String> authTypesServer = new HashSet<>();
            // The comma split builds the server's set, so duplicates collapse: "a,a,b" gives {a,
            // b}. String.split drops trailing empty pieces but keeps leading ones, so ",a" yields
            // "" and "a", and the empty string then fails the known-type check below.
            Collections.addAll( authTypesServer, authElem.get( "authTypesSupported" ).split( "," ) );
            Set<String> authTypesRealm = new HashSet<>();
            Collections.addAll( authTypesRealm, DaemonAuthUtil.knownAuthenticationTypes );

            // Verify authTypesSupported are known authentication types
            verify( !authTypesServer.isEmpty(), "Zero authentication types supported" );
            // Every advertised type must be in the known set; one unknown entry, such as "foo",
            // fails with its name in the message.
            for ( String auth : authTypesServer )
            {
                  verify( authTypesRealm.contains( auth ),
                        "Unrecognized authentication type \"" + auth + "\" supported on platform" );
            }

            // File schemes must name a user. Native schemes must give the default local value and
            // realm and the admin group's name and id. Any other type gets no scheme-specific
            // check.
            if ( DaemonAuthUtil.isFileScheme( currentType ) )
            {
                  XElem userElem = authElem.elem( "user" );
                  verify( userElem != null );
                  assert userElem != null;

                  String username = userElem.get( "name", null );
                  verify( username != null );
            }
            else if ( DaemonAuthUtil.isNativeScheme( currentType ) )
            {
                  XElem defaultlocalElem = authElem.elem( "defaultlocal" );
                  verify( defaultlocalElem != null );
                  assert defaultlocalElem != null;
                  verify( defaultlocalElem.get( "value", null ) != null );
                  verify( defaultlocalElem.get( "realm", null ) != null );

                  XElem admingroupElem = authElem.elem( "admingroup" );
                  verify( admingroupElem != null );
                  assert admingroupElem != null;
                  verify( admingroupElem.get( "name", null ) != null );
                  verify( admingroupElem.get( "id", null ) != null );
                  // endsWith accepts any prefix before basic/native, whereas verifyFailure later
                  // requires the whole type to equal basic/native, ignoring case.
                  isBasicNative = currentType.endsWith( "basic/native" );
            }

            // Verify each domain and its group elements
            XElem[] domainElems = xmlResponse.elems( "domain" );
            // Both a null result and an empty array skip the domain and group checks, so a
            // response without domains passes.
            if ( domainElems != null )
            {
                  for ( XElem domainElem : domainElems )
                  {
                        verify( domainElem.get( "name", null ) != null );
                        verify( domainElem.get( "local", null ) != null );
                        XElem[] groupElems = domainElem.elems( "group" );
                        if ( groupElems != null )
                        {
                              for ( XElem groupElem : groupElems )
                              {
                                    verify( groupElem.get( "canDelete", null ) != null );
                                    verify( groupElem.get( "canModify", null ) != null );
                                    verify( groupElem.get( "name", null ) != null );
                                    verify( groupElem.get( "id", null ) != null );
                              }
                        }
                  }
            }
      }

      /**
       * Asks the server to flag default credentials. getb falls back to false, so a user element
       * without a default attribute counts as non-default. Any exception, including a status other
       * than 200 from checkStatus, is printed and recorded as a failed verify instead of ending
       * the run.
       */
      public void verifyNonDefault()
      {
            session.setMethod( "GET" );
            String uri = "/auth?checkDefault=true";
            session.setURI( uri );

            try
            {
                  HttpConnection connection = session.connect();
                  connection.checkStatus( 200 );
                  xmlResponse = XParser.make( connection.getInputStream() ).parse();
                  verify( "authInfo".equals( xmlResponse.name() ) );

                  XElem authElem = xmlResponse.elem( "auth" );
                  verify( authElem != null );
                  assert authElem != null;

                  XElem userElem = authElem.elem( "user" );
                  verify( userElem != null );
                  assert userElem != null;

                  if ( userElem.getb( "default", false ) )
                  {
                        // exitTestWithMessage stops the run here, so no later check executes
                        // against a platform still using default credentials.
                        exitTestWithMessage("ERROR: The default credentials (\"" + userElem.get( "name" ) + "\") were found on this platform, test can not continue!" +
                                "\n#        Please use Workbench to update/remove credentials and restart.");
                  }
            }
            catch ( Exception e )
            {
                  e.printStackTrace();
                  verify( false );
            }
      }

      /**
       * Only requires that the checkReadonly response carries a readonly attribute; its value is
       * not compared with the flag stored earlier.
       */
      public void verifyReadonly()
      {
            session.setMethod( "GET" );
            String uri = "/auth?checkReadonly=true";
            session.setURI( uri );

            try
            {
                  HttpConnection connection = session.connect();
                  connection.checkStatus( 200 );
                  xmlResponse = XParser.make( connection.getInputStream() ).parse();
                  verify( "authInfo".equals( xmlResponse.name() ) );

                  XElem authElem = xmlResponse.elem( "auth" );
                  verify( authElem != null );
                  assert authElem != null;

                  String readonly = authElem.get( "readonly", null );
                  verify( readonly != null );
                  assert readonly != null;
            }
            catch ( Exception e )
            {
                  e.printStackTrace();
                  verify( false );
            }
      }

      /**
       * Update requests are expected to be rejected. First, an update without a CSRF token must
       * get 403. If authentication is read-only, one tokened update must get 400 and the method
       * returns. Otherwise four malformed tokened updates must each get 400: an empty authtype, an
       * empty user, an empty password and an unknown scheme. A body that fails to parse also
       * counts as a failure.
       */
      public void verifyFailure()
      {
            // no CSRF TOKEN, should be reject
            session.setMethod( "GET" );
            String uri = "/auth?update=true";
            verifyCsrf( uri );

            if ( NiagaraDaemonServletTestRunner.isAuthenticationReadonly )
            {
                  // Read-only authentication: any update attempts should fail
                  uri = "/auth?update=true";
                  // With the session's CSRF token appended, the expected status changes from 403
                  // to 400.
                  uri = session.appendSessionCSRFToken( uri );
                  session.setURI( uri );

                  try
                  {
                        HttpConnection connection = session.connect();
                        connection.checkStatus( 400 );
                        xmlResponse = XParser.make( connection.getInputStream() ).parse();
                        verify( true );
                  }
                  catch ( Exception e )
                  {
                        e.printStackTrace();
                        verify( false );
                  }
                  return;
            }

            // with CSRF token, bad requests

            // invalid authtype
            uri = "/auth?update=true&authtype=&user=tridium&password=niagara";
            uri = session.appendSessionCSRFToken( uri );
            session.setURI( uri );

            try
            {
                  HttpConnection connection = session.connect();
                  connection.checkStatus( 400 );
                  xmlResponse = XParser.make( connection.getInputStream() ).parse();
                  verify( true );
            }
            catch ( Exception e )
            {
                  e.printStackTrace();
                  verify( false );
            }

            // ensure no empty username
            uri = "/auth?update=true&authtype=scram-glibc-sha512/file&user=&password=niagara";
            uri = session.appendSessionCSRFToken( uri );
            session.setURI( uri );

            try
            {
                  HttpConnection connection = session.connect();
                  connection.checkStatus( 400 );
                  xmlResponse = XParser.make( connection.getInputStream() ).parse();
                  verify( true );
            }
            catch ( Exception e )
            {
                  verify( false );
                  e.printStackTrace();
            }

            // ensure no empty password
            uri = "/auth?update=true&authtype=scram-glibc-sha512/file&user=tridium&password=";
            uri = session.appendSessionCSRFToken( uri );
            session.setURI( uri );

            try
            {
                  HttpConnection connection = session.connect();
                  connection.checkStatus( 400 );
                  xmlResponse = XParser.make( connection.getInputStream() ).parse();
                  verify( true );
            }
            catch ( Exception e )
            {
                  e.printStackTrace();
                  verify( false );
            }

            // Invalid authentication scheme
            uri = "/auth?update=true&authtype=fooauthentication&user=tridium&password=niagara";
            uri = session.appendSessionCSRFToken( uri );
            session.setURI( uri );

            try
            {
                  HttpConnection connection = session.connect();
                  connection.checkStatus( 400 );
                  xmlResponse = XParser.make( connection.getInputStream() ).parse();
                  verify( true );
            }
            catch ( Exception e )
            {
                  e.printStackTrace();
                  verify( false );
            }

            if ( isBasicNative )
            {
                  // After the failed update attempts above, the native settings should still be reported
                  session.setMethod( "GET" );
                  // Send some extra query params, just to ensure nothing unexpected breaks
                  session.setURI( "/auth?reqPassword=foo&reqPassword=bar" );

                  try
                  {
                        HttpConnection connection = session.connect();
                        connection.checkOk();
                        xmlResponse = XParser.make( connection.getInputStream() ).parse();
                        verify( true );
                  }
                  catch ( Exception e )
                  {
                        verify( false );
                        // Returning here skips the XML checks below, which would otherwise read
                        // the response left over from an earlier request.
                        return;
                  }
                  verify( "authInfo".equals( xmlResponse.name() ) );

                  XElem authElem = xmlResponse.elem( "auth" );
                  verify( authElem != null );
                  assert authElem != null;

                  String currentType = authElem.get( "type", null );
                  verify( currentType != null );
                  assert currentType != null;
                  // The whole type must equal basic/native, ignoring case, after the rejected
                  // updates above.
                  verify( currentType.equalsIgnoreCase( "basic/native" ) );

                  XElem defaultlocalElem = authElem.elem( "defaultlocal" );
                  verify( defaultlocalElem != null );
                  assert defaultlocalElem != null;
                  verify( defaultlocalElem.get( "value", null ) != null );
                  verify( defaultlocalElem.get( "realm", null ) != null );

                  XElem admingroupElem = authElem.elem( "admingroup" );
                  verify( admingroupElem != null );
                  assert admingroupElem != null;
                  verify( admingroupElem.get( "name", null ) != null );
                  verify( admingroupElem.get( "id", null ) != null );
            }
      }

      public void verifyNoDomain()
      {
            // Daemons below 4.12 skip this check entirely.
            if ( NiagaraDaemonServletTestRunner.remoteDaemonVersion.compareTo(new Version("4.12")) < 0 )
                  return; // sendDomain is only checked on 4.12 and later daemons

            session.setMethod( "GET" );
            String uri = "/auth?sendDomain=false";
            session.setURI( uri );

            try
            {
                  HttpConnection connection = session.connect();
                  connection.checkStatus( 200 );
                  xmlResponse = XParser.make( connection.getInputStream() ).parse();
                  verify( "authInfo".equals( xmlResponse.name() ) );
                  // An empty domain array is required; a single domain element fails with the
                  // given message.
                  verify( xmlResponse.elems( "domain" ).length == 0,
                             "Response should not have included domain when sendDomain=false" );
            }
            catch ( Exception e )
            {
                  e.printStackTrace();
                  verify( false );
            }
      }

      /**
       * Expects a 403 for the given URI. The connection is closed in finally, even after a failed
       * status check, and any exception from close is ignored. The method is set to GET here too,
       * so callers need not set it.
       */
      private void verifyCsrf( String uri )
      {
            HttpConnection connection = null;
            session.setMethod( "GET" );
            session.setURI( uri );

            try
            {
                  connection = session.connect();
                  connection.checkStatus( 403 );
            }
            catch ( Exception e )
            {
                  e.printStackTrace();
                  verify( false );
            }
            finally
            {
                  if ( connection != null )
                  {
                        try { connection.close(); } catch ( Exception e ) { }
                  }
            }
      }

      /**
       * The first three checks run under a catch-all that ends the run on any Throwable, because
       * together they establish the default-credential status. When the runner's testList is
       * non-empty and does not name this class, the remaining checks are skipped; an empty list
       * runs all of them.
       */
      public void test()
            throws NPSDKTestException
      {
            try
            {
                  verifySc();
                  verifyXml();
                  verifyNonDefault();
            }
            catch ( final Throwable t )
            {
                  t.printStackTrace();
                  exitTestWithMessage("ERROR: Failed to pass auth servlet test (" + t.getMessage() + "), can not determine default credentials status!");
            }

            if ( !NiagaraDaemonServletTestRunner.testList.isEmpty() && !NiagaraDaemonServletTestRunner.testList.contains( getClass().getSimpleName() ) )
                  return;

            // verifyFailure stays last because it depends on the read-only flag and isBasicNative,
            // which verifyXml set above, and because it sends update requests.
            verifyReadonly();
            verifyNoDomain();
            verifyFailure();
      }
}
