/*
 * Checks the /applist endpoint. setup sends one GET through the shared session and stores the
 * status code and the parsed XML root in fields. test then asserts that the status is 200 and that
 * the root is an apps element whose app children are all of station type. Each station must carry
 * the expected child elements with a value attribute. setup must run before test, because both
 * checks read only those stored fields and make no request of their own.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class AppListServletTest
	extends NPSDKServletTest
{
	/**
	 * Root of the parsed /applist response, filled once by setup and read by verifyXml.
	 */
	private XElem xmlResponse;
	private int rc;

	public void setup()
		throws Exception
	{
		super.setup();

		// all test share the same session
		session.setMethod( "GET" );
		session.setURI( "/applist" );

		HttpConnection connection = session.connect();
		rc = connection.getStatusCode();
		xmlResponse = XParser.make( connection.getInputStream() ).parse();
	}

	public void verifySc()
	{
		verify( rc == 200 );
	}

	public void verifyXml()
	{
		verify( "apps".equals( xmlResponse.name() ) );

		// for each app, nested blocks
		XElem[] children = xmlResponse.elems( "app" );
		// An apps element with no app children passes, because this loop then checks nothing.
		for ( XElem child : children )
		{
			// Passing null as the default lets a missing attribute reach the verify below as null.
			String type = child.get( "type", null );
			verify( type != null );
			// The assert after each verify tells the compiler and analysers that the value is
			// non-null for the dereference that follows.
			assert type != null;
			verify( "station".equalsIgnoreCase( type ) );

			XElem[] stations = child.elems( "station" );
			for ( XElem station : stations )
			{
				XElem current = station.elem( "displayname" );
				verify( current != null );
				assert current != null;
				verify( current.get( "value", null ) != null );

				// The flag elements accept only true or false, in any letter case; any other text,
				// including an empty value, fails the verify.
				current = station.elem( "isautostart" );
				verify( current != null );
				assert current != null;
				String value = current.get( "value", null );
				verify( value != null );
				assert value != null;
				verify( "true".equalsIgnoreCase( value ) || "false".equalsIgnoreCase( value ) );

				current = station.elem( "isautorestart" );
				verify( current != null );
				assert current != null;
				value = current.get( "value", null );
				verify( value != null );
				assert value != null;
				verify( "true".equalsIgnoreCase( value ) || "false".equalsIgnoreCase( value ) );

				current = station.elem( "isdisabled" );
				verify( current != null );
				assert current != null;
				value = current.get( "value", null );
				verify( value != null );
				assert value != null;
				verify( "true".equalsIgnoreCase( value ) || "false".equalsIgnoreCase( value ) );

				// status only has to carry some value attribute; its text is not checked against a
				// fixed set.
				current = station.elem( "status" );
				verify( current != null );
				assert current != null;
				verify( current.get( "value", null ) != null );

				current = station.elem( "isacceptingmessages" );
				verify( current != null );
				assert current != null;
				value = current.get( "value", null );
				verify( value != null );
				assert value != null;
				verify( "true".equalsIgnoreCase( value ) || "false".equalsIgnoreCase( value ) );

				current = station.elem( "isdirty" );
				verify( current != null );
				assert current != null;
				value = current.get( "value", null );
				verify( value != null );
				assert value != null;
				verify( "true".equalsIgnoreCase( value ) || "false".equalsIgnoreCase( value ) );

				current = station.elem( "logbuffersize" );
				verify( current != null );
				assert current != null;
				verify( current.get( "value", null ) != null );

				current = station.elem( "logbuffersize" );
				verify( current != null );
				assert current != null;
				verify( current.get( "value", null ) != null );
			}
		}
	}

	public void test()
		throws NPSDKTestException
	{
		verifySc();
		verifyXml();
	}
}
