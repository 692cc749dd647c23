/*
 * Runs one manual check of VM behaviour, such as timers under clock changes, thread creation, DNS
 * reverse lookup, stderr redirection, file creation and time zone, chosen by number from the
 * single argument or from a stdin prompt. Main handles the helper code 99 before anything else: it
 * writes one message to standard error and exits. testStandardError starts
 * NIAGARA_HOME/bin/test_vm with that code and its stderr merged into stdout. For every other
 * choice, NiagaraPolicy is installed only after the choice is made, then the chosen test runs and
 * the process exits with 0. The scheduled-executor and spawn-thread tests loop forever, so that
 * exit is never reached for them.
 */
package com.tridium.npsdk.test;

import com.tridium.nre.security.policy.NiagaraPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class VMTestRunner
{
  /**
   * Codes 1 through 7 form a contiguous range that the prompt loop in Main accepts, along with 20.
   */
  public static final int _THREAD_SLEEP_TEST                = 1;
  public static final int _OBJECT_WAIT_TEST                 = 2;
  public static final int _SPAWN_THREADS_TEST               = 3;
  public static final int _REVERSE_LOOKUP_TEST              = 4;
  public static final int _STANDARD_ERROR_TEST              = 5;
  public static final int _CREATE_ETC_FTPD_TEST             = 6;
  public static final int _SCHEDULED_EXECUTOR_TEST          = 7;
  public static final int _JAVATIMEZONE_TEST                = 20;
  /**
   * Outside the range the prompt accepts; it takes effect only as the first argument, checked
   * before the menu is printed.
   */
  public static final int _STANDARD_ERROR_TEST_HELPER       = 99;

  /** path to NIAGARA_HOME directory.  determined by reading environment. */
  public static final String _NIAGARA_HOME = System.getenv("NIAGARA_HOME") != null ? System.getenv("NIAGARA_HOME") : System.getenv("niagara_home");

  public static final String line = "============================================================";

  private static final String NPSDK_PROVIDER = "com.tridium.nre.platform.NativePlatformProviderNpsdk";

  /**
   * Evaluated once at class initialisation inside doPrivileged, so the property read is not
   * blocked by a security manager; a missing property gives null and therefore false.
   */
  private static final boolean IS_NPSDK = AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> NPSDK_PROVIDER.equals(System.getProperty("niagara.platform.provider", null)));
  
  private VMTestRunner()
  {
    
  }

  public static void Main(String[] args)
  {
    if (_NIAGARA_HOME == null)
    {
      System.err.println("NIAGARA_HOME is not defined in the environment, can not continue.");
      System.exit(-1);
    }  

    try
    {
      // Checked before any menu output, so the child started by testStandardError prints only the
      // helper message. A non-numeric first argument is swallowed here and then rejected by
      // parseArguments, which exits with 1; for example "99" exits with 0, while "abc" prints the
      // usage and exits with 1.
      if ((args.length > 0) && (Integer.parseInt(args[0]) == _STANDARD_ERROR_TEST_HELPER))
      {
        testStandardErrorHelper();
        System.exit(0);
      }
    }
    catch (Exception e)
    {
    }

    System.out.println();
    System.out.println("  tests:");

    System.out.println("    " + _THREAD_SLEEP_TEST + " - Thread Sleep Test");
    System.out.println("    " + _OBJECT_WAIT_TEST + " - Object Wait Test");
    System.out.println("    " + _SPAWN_THREADS_TEST + " - Spawn Threads Test");
    System.out.println("    " + _REVERSE_LOOKUP_TEST + " - Reverse DNS Look Up Test");
    System.out.println("    " + _STANDARD_ERROR_TEST + " - Standard Error Redirect Test");
    System.out.println("    " + _CREATE_ETC_FTPD_TEST + " - Create /etc/ftpd Test");
    System.out.println("    " + _SCHEDULED_EXECUTOR_TEST + " - Scheduled Executor Test");
    // Only the menu entry is hidden; the loop below still accepts 20, and testJavaTimeZone then
    // refuses to run.
    if (!IS_NPSDK)
    {
      System.out.println("    " + _JAVATIMEZONE_TEST + " - /etc/JAVATIMEZONE Test");
    }
    System.out.println();

    // -1 with no arguments forces the prompt; an out-of-range argument such as 42 also ends up at
    // the prompt.
    int choice = (args.length > 0) ? parseArguments(args) : -1;
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    // Repeats until the choice is 1 to 7 or 20; for example 8 or 99 typed at the prompt is asked
    // again.
    while ((choice < _THREAD_SLEEP_TEST || choice > _SCHEDULED_EXECUTOR_TEST) && choice != _JAVATIMEZONE_TEST)
    {
      System.out.print("Enter choice: ");
      try
      {
        String stringChoice = in.readLine();        
        if (stringChoice == null)
        {
          // standard input ended: no choice can follow
          System.exit(1);
        }
        // Non-numeric input throws NumberFormatException, and the catch resets choice to -1 so the
        // loop asks again.
        choice = Integer.parseInt(stringChoice);
      }
      catch (Exception e)
      {
        choice = -1;
        System.err.println("Invalid choice.");
        System.err.println();
      }
    }
    
    // Installed after the choice is made, so reading stdin happens without it and every test runs
    // with it.
    Policy.setPolicy(new NiagaraPolicy());
        
    switch (choice)
    {
      case _THREAD_SLEEP_TEST:
        testThreadSleep();
        break;
      case _OBJECT_WAIT_TEST:
        testObjectWait();
        break;
      case _SPAWN_THREADS_TEST:
        testSpawnThread();
        break;
      case _REVERSE_LOOKUP_TEST:
        testReverseLookup();
        break;
      case _STANDARD_ERROR_TEST:
        testStandardError();
        break;
      case _CREATE_ETC_FTPD_TEST:
        testEtcFtpd();
        break;
      case _SCHEDULED_EXECUTOR_TEST:
        testScheduleExecutor();
        break;
      case _JAVATIMEZONE_TEST:
        testJavaTimeZone();
        break;
      case _STANDARD_ERROR_TEST_HELPER:
        testStandardErrorHelper();
    }
    
    // Reached only by tests that return; it also stops any non-daemon threads they left running.
    System.exit(0);
  }

  public static void usage()
  {
      System.out.println();
      System.out.println("usage:");
      System.out.println("  test_niagarad_vm [test (arg)]");
      System.out.println();
      System.out.println("  tests:");
      System.out.println("    " + _THREAD_SLEEP_TEST + " - Thread Sleep Test");
      System.out.println("    " + _OBJECT_WAIT_TEST + " - Object Wait Test");
      System.out.println("    " + _SPAWN_THREADS_TEST + " - Spawn Threads Test");
      System.out.println("    " + _REVERSE_LOOKUP_TEST + " - Reverse DNS Look Up Test");
      System.out.println("    " + _STANDARD_ERROR_TEST + " - Standard Error Redirect Test");
      System.out.println("    " + _CREATE_ETC_FTPD_TEST + " - Create Etc Ftpd Test");
      System.out.println("    " + _SCHEDULED_EXECUTOR_TEST + " - Scheduled Executor Test");
      if (!IS_NPSDK)
      {
        System.out.println("    " + _JAVATIMEZONE_TEST + " - /etc/JAVATIMEZONE Test");
      }
      System.out.println();
  }

  /**
   * Main calls this only when at least one argument exists; more than one argument or a
   * non-integer prints the usage and exits with 1.
   */
  public static int parseArguments(String[] args)
  {
    // accept at most one argument
    if ((args == null) || (args.length > 1))
    {
      System.err.println("Incorrect argument(s)");
      usage();
      System.exit(1);
    }

    int choice = -1;
    try
    {
      choice = Integer.parseInt(args[0]);
    }
    catch (Exception e)
    {
      System.err.println("Incorrect argument(s)");
      usage();
      System.exit(1);
    }

    return choice;
  }

  /**
   * Schedules a task at a fixed 10-second rate with a 10-second initial delay and prints the epoch
   * milliseconds on each run. At a fixed rate, missed runs are executed in a burst, so if the
   * schedule followed wall time, moving the clock 60 seconds ahead would print 60 / 10 = 6 lines
   * at once. The executor is never shut down.
   */
  public static void testScheduleExecutor()
  {
    System.out.println();
    System.out.println("Running Scheduled Executor Test");
    System.out.println(line);
    System.out.println();
    System.out.println("Scheduling an action to occur every 10 seconds, move the clock around to see");
    System.out.println("if execution remains steady at 10 seconds.");
    System.out.println();
    System.out.println("If you move the clock forward 1 minute and the task is printed 6 times, scheduled");
    System.out.println("executor is tied to system time.");
    System.out.println();
    System.out.println("  Note: This test will not terminate by itself.");
    System.out.println();

    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    executor.scheduleAtFixedRate(
        () -> System.out.println("Task executed at " + new Date().getTime() + "ms"),
        10, 10, TimeUnit.SECONDS);

    // Keeps the main thread busy so Main never reaches System.exit and the scheduled task keeps
    // firing.
    for(;;)
    {
      try
      {
        Thread.sleep(100);
      }
      catch (Exception e)
      {
      } 
    }
  }


  public static void testThreadSleep()
  {
    System.out.println();
    System.out.println("Running Thread Sleep Test");
    System.out.println(line);
    System.out.println();
    System.out.println("Going to sleep for 30 seconds at: " + new Date() + " (Set the clock forwards or backwards to test)");
    try
    {
      // 30000 ms is 30 seconds; comparing the two printed times shows whether the sleep followed
      // the wall clock. An interrupt ends the sleep early and is ignored.
      Thread.sleep(30000);
    }
    catch (Exception e)
    {
    } 
    System.out.println("Woke up at: " + new Date());
    testFinished();
  }  

  public static void testObjectWait()
  {
    System.out.println();
    System.out.println("Running Object Wait Test");
    System.out.println(line);
    System.out.println();

    System.out.println("Beginning wait of 30 seconds on object at: " + new Date() + " (Set the clock forwards or backwards to test)");

    Object obj = new Object();
    // wait needs the object's monitor, otherwise it throws IllegalMonitorStateException; nothing
    // calls notify, so it returns on the 30-second timeout or a spurious wakeup.
    synchronized (obj)
    {
      try
      {
        obj.wait(30000);
      }
      catch (Exception e)
      {
      } 
    }

    System.out.println("Wait timeout occurred at: " + new Date());
    testFinished();
  }

  public static void testSpawnThread()
  {
    System.out.println();
    System.out.println("Running Spawn Thread Test");
    System.out.println(line);
    System.out.println();
    System.out.println("  Note: This test will not terminate by itself. You should background this process and monitor system");
    System.out.println("        memory usage.");
    System.out.println();

    int count = 0;
    for(;;)
    {
      // Reports every 40 threads, that is every 4 seconds at one thread per 100 ms, starting with
      // "Created: 0" before the first thread. totalMemory is the heap the VM has reserved, not the
      // native memory the threads use.
      if ((count % 40) == 0)
      {
        System.out.println("Created: " + count + " threads, memory used by VM: " + Runtime.getRuntime().totalMemory() + " bytes");
      }

      // Each thread has an empty body and ends at once; count is incremented before the name is
      // built, so the first thread's name ends in 1.
      new Thread(() -> { }, "Very-very-very-very-very-very-very-very-very-very-very-very-very-very-long-name-" + ++count).start();
      try
      {
        Thread.sleep(100);
      }
      catch (Exception e)
      {
      } 
    }
  }
  
  public static void testReverseLookup()
  {
    System.out.println();
    System.out.println("Running Reverse DNS Look Up Test");
    System.out.println(line);
    System.out.println();
    System.out.println("  Note: This test requires a functional DNS configuration in order to successfully complete.");
    System.out.println();

    try
    {
      String host = "www.google.com";

      // Null unless a security manager is installed; setting the Policy alone does not install
      // one.
      SecurityManager manager = System.getSecurityManager();
      if (manager != null)
      {
        System.out.print("Security Manager found, verifying that we can connect to this host \"" + host + "\"...");

        try
        {
          // With port -1, checkConnect checks only the permission to resolve the host.
          manager.checkConnect(host, -1); // port -1 checks only host resolution
          System.out.println("success!");
        }
        catch (Exception e)
        {
          System.out.println("failed!");
          System.out.println("Exception occurred during checkConnect(), can not run test");
          e.printStackTrace();
          testFinished();
          return;
        }
      }

      System.out.println("Looking up host: " + host);

      InetAddress address  = InetAddress.getByName(host);
      // getByAddress performs no lookup and attaches no hostname, so the later getHostName call is
      // what triggers the reverse lookup.
      InetAddress reverseLookupAddress = InetAddress.getByAddress(address.getAddress());
        
      System.out.println("Look up complete.");

      if (manager != null)
      {
        System.out.print("Security Manager found, verifying that we can connect to this host \"" + address.getHostAddress() + "\"...");

        try
        {
          manager.checkConnect(address.getHostAddress(), -1); // port -1 checks only host resolution
          System.out.println("success!");
        }
        catch (Exception e)
        {
          System.out.println("failed!");
          System.out.println("Exception occurred during checkConnect(), can not run test");
          e.printStackTrace();
          testFinished();
          return;
        }
      }

      // getHostName returns the textual IP address when the reverse lookup fails, so equal strings
      // mean no name was found.
      if (reverseLookupAddress.getHostName().equals(reverseLookupAddress.getHostAddress()))
      {
        System.out.println("Reverse look up failed: " + reverseLookupAddress.getHostName() + " == " + reverseLookupAddress.getHostAddress());
      }
      else
      {
        System.out.println("Reverse look up succeeded: " + reverseLookupAddress.getHostName() + " != " + reverseLookupAddress.getHostAddress());
       }
    }
    catch (Exception e)
    {
      System.err.println("An error occurred: " + e.getMessage());
      System.err.println("Verify that local DNS configuration is valid.");
    }

    testFinished();
  }

  /**
   * Execute test_vm with the standard error helper argument, with its standard
   * error redirected to its standard output, and echo what the child prints.
   */
  public static void testStandardError()
  {
    System.out.println();
    System.out.println("Running Standard Error Redirection Test");
    System.out.println(line);
    System.out.println();

    // The child receives the helper code as its only argument, which sends it straight to
    // testStandardErrorHelper in Main.
    final String exePath = _NIAGARA_HOME + File.separator + "bin" + File.separator + "test_vm";
    final ProcessBuilder builder = new ProcessBuilder(exePath, _STANDARD_ERROR_TEST_HELPER + "");
    // Merges the child's stderr into the stream read below, so the helper's stderr text shows up
    // as child stdout.
    builder.redirectErrorStream(true);

    System.out.println("Starting executable: " + exePath);
    try
    {
      // Start process with standard error redirected to standard output
      Process hProcess = builder.start();
      
      // Retrieve stdout of child process
      final InputStream hStdOutput = hProcess.getInputStream();

      // Start thread to read from standard output of child.
      byte[] stdOutBuffer = new byte[1024];
      // Reads the child's merged output on its own thread and echoes each chunk as it arrives; a
      // single message can be split across several echoed lines when it arrives in more than one
      // read.
      Thread reader = new Thread(() -> {
        try
        {
          int read;
          // read returns -1 once the child has exited and closed its output, which ends the
          // thread.
          while ((read = hStdOutput.read(stdOutBuffer, 0, stdOutBuffer.length)) != -1)
          {
            // drain output of process
            byte[] bytesRead = new byte[read];
            System.arraycopy(stdOutBuffer, 0, bytesRead, 0, read);
            System.out.println("Read from stdout of child: \"" + new String(bytesRead, StandardCharsets.UTF_8) + "\"");
          }    
        }
        catch (Exception e)
        {
          System.err.println("Exception occurred: ");
          e.printStackTrace();
        }
      });
      reader.start();
      
      // wait for the process to die, and for the reader to echo all it printed
      hProcess.waitFor();
      // Joining after waitFor makes sure all child output is echoed before "Test finished" is
      // printed.
      reader.join();
    }
    catch (Exception e)
    {
      System.err.println("Exception occurred: ");
      e.printStackTrace();
    }

    testFinished();
  }
  
  public static void testStandardErrorHelper()
  {
    // Uses print with no trailing newline, so the parent echoes exactly this text.
    System.err.print("This error was printed on standard error.");
  }

  public static void testEtcFtpd()
  {
    System.out.println();
    System.out.println("Running /etc/ftpd Test");
    System.out.println(line);
    System.out.println();
    
    // Any existing /etc/ftpd is removed first so that the test checks creating a new file there.
    File ftpd = new File("/etc/ftpd");
    
    if (ftpd.exists())
    {
      System.out.println("ftpd already exists at /etc/ftpd, deleting it for test purposes");
      
      // delete returns false instead of throwing, for example for a non-empty directory or without
      // permission; the test then stops without calling testFinished.
      if (!ftpd.delete())
      {
        System.out.println("failed to delete existing ftpd, invalid test case");
        return;
      }
    }
    
    if (!ftpd.exists())
    {
      System.out.println("ftpd doesn't exist at /etc/ftpd, create it.");
      
      try
      {
        // createNewFile returns false if the file appeared again after the delete; an IOException
        // covers cases such as a missing permission or directory.
        if (!ftpd.createNewFile())
        {
          System.out.println("Failed to create new file.");
        }
        else
        {
          System.out.println("File created, test passed.");
        }
      }
      catch (IOException ioe)
      {
        System.out.println("Failed to create new file with exception:");
        ioe.printStackTrace();
      }
    }
    testFinished();
  }

  /**
   * Passes when the VM's default time zone ID equals the first line of /etc/JAVATIMEZONE; for
   * example a file holding America/Chicago passes only if TimeZone.getDefault().getID() is also
   * America/Chicago. An empty file makes readLine return null, which never equals the ID, so the
   * test fails.
   */
  public static void testJavaTimeZone()
  {
    if (IS_NPSDK)
    {
      System.out.println("Invalid test for current platform provider!");
      return;
    }
    File JAVATIMEZONE = new File("/etc/JAVATIMEZONE");
    
    String expectedTimeZone;
    
    try
    {
      // try-with-resources closes the file after the first line is read; the FileNotFoundException
      // handler must come before the IOException handler because it is a subclass.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(JAVATIMEZONE), StandardCharsets.UTF_8)))
      {
        expectedTimeZone = reader.readLine();
      }
    }
    catch (FileNotFoundException fileNotFoundException)
    {
      System.out.println("WARNING: /etc/JAVATIMEZONE does not exist, test environment is invalid");
      System.out.println("Please create an /etc/JAVATIMEZONE with Olson identifier to properly validate this VM");
      return;
    }
    catch (IOException ioe)
    {
      System.out.println("File exists but can not read /etc/JAVATIMEZONE, test failed!");
      ioe.printStackTrace();
      return;
    }
    
    System.out.println("Expected Time Zone '" + expectedTimeZone + "'");
    System.out.println("Actual Time Zone '" + TimeZone.getDefault().getID() + "'");
    
    if (TimeZone.getDefault().getID().equals(expectedTimeZone))
    {
      System.out.println("Time Zones match, test success!");
    }
    else
    {
      System.out.println("Time Zones do not match, test failed!");
    }
    testFinished();
  }
  
  public static void testFinished()
  {
    System.out.println();
    System.out.println("Test finished");
    System.out.println();
  }
}
