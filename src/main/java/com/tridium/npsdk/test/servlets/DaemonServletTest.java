/*
 * Stress-tests one daemon servlet by running several threads that each repeatedly GET "/" plus the
 * servlet name through their own client session, parse the XML reply and check that its root
 * element has that same name. test() turns off request echoing for the duration of verifyParallel
 * and sets it back on afterwards. verifyParallel starts the threads 750 ms apart and then joins
 * every one of them. A shared volatile flag, set by the first worker that fails, stops further
 * starts and runs, and is checked on the calling thread once the joins are done.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Ensure that we can make parallel NiagaraDaemon requests with no XML errors
 */
public class DaemonServletTest extends NPSDKServletTest
{
  /**
   * Used both as the request path segment and as the root element name the reply must have.
   */
  private final String daemonServletName;
  // Only used to store state of any test failures (done in other threads)
  private volatile boolean invalidXmlOccurred;

  public DaemonServletTest(String daemonServletName)
  {
    this.daemonServletName = daemonServletName;
  }

  public void verifyParallel()
  {
    System.out.println("Running parallel GET request test...");
    boolean limitStress = false;
    // With TLS on a single-CPU host, the thread count drops from 6 to 3, so the total falls from 6
    // × 5 = 30 requests to 3 × 5 = 15.
    if (NiagaraDaemonServletTestRunner._SECURE && NiagaraDaemonServletTestRunner.cpuCount == 1)
    {
      System.out.println("NOTICE: Limiting stress test to account for TLS connection overhead");
      limitStress = true;
    }
    int runsPerThread = 5;
    int numberThreads;
    if (limitStress)
    {
      numberThreads = 3;
    }
    else
    {
      numberThreads = 6;
    }
    // Every worker, including its client session, is built before any of them is started.
    List<Thread> threads = new ArrayList<>();

    for (int i = 0; i < numberThreads; i++)
    {
      threads.add(new ConcurrentDaemonGetThread(String.valueOf(i), runsPerThread));
    }
    try
    {
      for (Thread thread : threads)
      {
        if (invalidXmlOccurred)
          // don't bother waiting any more
          break;
        // give extra time for previous threads to settle
        try
        {
          // Staggers the thread starts; an interruption only shortens this pause.
          Thread.sleep(750);
        }
        catch (InterruptedException ignored)
        {
        }
        thread.start();
      }
    }
    finally
    {
      // The joins sit in finally, so the threads are waited on even if the start loop throws.
      boolean interruptionOccurred = false;
      for (Thread thread : threads)
      {
        int maxRetries = 5;
        int currentRetries = 0;
        // A thread is joined until it ends or until five interruptions have been counted for it;
        // after the fifth, the loop moves on to the next thread.
        while (currentRetries < maxRetries && thread.isAlive())
        {
          try
          {
            thread.join();
          }
          catch (InterruptedException e)
          {
            currentRetries++;
            interruptionOccurred = true;
            // likely a spurious interruption request, keep waiting for tests to complete
            System.out.println("WARNING: Failed to join with concurrent thread " + thread.getName() + " (" + e + ")");
          }
        }
      }
      // put the interrupt back
      if (interruptionOccurred)
      {
        Thread.currentThread().interrupt();
      }
      // The flag is read only after the joins, so a failure seen on any worker thread is reported
      // here on the caller's thread.
      verify(!invalidXmlOccurred, "XML response occurred during test, check error messages on server");
    }
    System.out.println();
    System.out.println("Parallel request test complete!");
    try
    {
      // Final pause after the run; any exception here is ignored.
      Thread.sleep(750);
    }
    catch (Exception e)
    {
    }
  }

  public void test()
    throws NPSDKTestException
  {
    try
    {
      // disable echoing of requests since there will be a lot of them
      HttpConnection.echoRequest = false;
      verifyParallel();
    }
    finally
    {
      // echoRequest is a static setting shared by all connections; finally sets it to true even if
      // verifyParallel throws, whatever its earlier value was.
      HttpConnection.echoRequest = true;
    }
  }

  /**
   * Each worker owns its own client session, so no request or connection state is shared between
   * threads.
   */
  private final class ConcurrentDaemonGetThread extends Thread
  {
    final NiagaraDaemonClientSession clientSession;
    private final int runCount;

    private ConcurrentDaemonGetThread(String suffix, int runCount)
    {
      super("ConcurrentDaemonGetThread" + suffix);
      this.runCount = runCount;
      // If the configured host equals this machine's own address, "localhost" is used instead; a
      // failed lookup leaves the configured host unchanged.
      String performanceHostname = NiagaraDaemonServletTestRunner._HOST;
      try
      {
        if (performanceHostname.equals(InetAddress.getLocalHost().getHostAddress()))
        {
          performanceHostname = "localhost";
        }
      }
      catch (Exception ignored)
      {
      }
      clientSession = new NiagaraDaemonClientSession(
        performanceHostname,
        NiagaraDaemonServletTestRunner._PORT,
        NiagaraDaemonServletTestRunner._USER,
        NiagaraDaemonServletTestRunner._PASSWORD,
        NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
        NiagaraDaemonServletTestRunner._SECURE);
    }

    @Override
    public void run()
    {
      if (invalidXmlOccurred)
        // don't do anything if there's an overall problem
        return;
      for (int i = 0; i < runCount; i++)
      {
        try
        {
          // 100 ms gap before each request from this thread.
          Thread.sleep(100);
        }
        catch (Exception e)
        {
        }
        verifyParallelHelper();
        if (invalidXmlOccurred)
          break; // asap
      }
    }

    private void verifyParallelHelper()
    {
      HttpConnection connection = null;
      try
      {
        // Method and URI are set again on every run, because the session is disconnected at the
        // end of each one.
        clientSession.setMethod("GET");
        clientSession.setURI("/" + daemonServletName);
        connection = clientSession.connect();
        connection.checkOk();
        System.out.print(".");
        XElem xmlResponse = XParser.make(connection.getInputStream()).parse();
        connection.close();
        // For example, a servlet name of "abc" requests "/abc", and the reply's root element must
        // be named "abc".
        verify(xmlResponse.name().equals(daemonServletName), "Expected root element name '" + daemonServletName + "', got '" + xmlResponse.name() + "'");
      }
      catch (Exception e)
      {
        // Any exception, whether a non-OK status from checkOk, a parse error or an I/O failure,
        // sets the shared flag so that all threads stop early.
        if (!invalidXmlOccurred)
        {
          // log only first failing exception since it likely has information
          invalidXmlOccurred = true;
          e.printStackTrace();
          verify(false, "Failed to validate server response headers");
        }
      }
      finally
      {
        try
        {
          if (connection != null)
            connection.close();
        }
        catch (Exception ignored)
        {
        }
        // Disconnect the client after each run
        try
        {
          // A forced disconnect after every run means the next run opens a fresh connection;
          // errors from it are ignored.
          clientSession.disconnect(true);
        }
        catch (Exception ignored)
        {
        }
      }
    }
  }
}
