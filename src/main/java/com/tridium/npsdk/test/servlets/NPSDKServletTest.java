/*
 * Base class for the servlet tests: each subclass uses one client session taken from the runner
 * when it is constructed, and cleanup closes that session and waits two seconds.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTest;
import com.tridium.npsdk.test.NPSDKTestRunner;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;

public class NPSDKServletTest extends NPSDKTest
{
	//--------------------
	// NPSDKTest Overrides
	//--------------------

	@Override
	public void cleanup()
	{
		session.close();

		// Give a little rest in between tests
		try
		{
			// An interrupted pause is ignored, so cleanup never fails.
			Thread.sleep(2000L);
		}
		catch (Exception e) {}
	}

	//------------------
	// Internal Methods
	//------------------

	public static void exitTestWithMessage(String exitString)
	{
		System.err.println();
		System.err.println("##############################################################################################");
		System.err.println("#");
		System.err.println("# " + exitString);
		System.err.println("#");
		System.err.println("##############################################################################################");

		// Ends the whole JVM with the runner's failed-test code, so no later test runs.
		System.exit(NPSDKTestRunner._RC_TEST_FAILED);
	}

	/**
	 * Fetched when the test object is built, not in setup.
	 */
	protected final NiagaraDaemonClientSession session = NiagaraDaemonServletTestRunner.getSession();
}
