/*
 * Runs NPSDK test objects and prints their results to the console. run(test) takes the test's
 * methods from list() and passes each one to run(test, method), which wraps the call in setup()
 * and cleanup() and then reports a pass or a failure. Counters on each runner instance track
 * tests, methods, passes, failures and verifies, while the names of failed methods go into a
 * static list shared by every runner. end() prints the counters, the failure names and a one-line
 * verdict. The static start() exits the JVM if the working directory is not writable, and other
 * static helpers load the version from the test jar manifest and logging settings from a classpath
 * resource.
 */
package com.tridium.npsdk.test;

import com.tridium.nre.util.Version;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.LogManager;

public class NPSDKTestRunner
{

/**
 * An empty list runs every test. Otherwise the match is on the simple class name, so a test in
 * package a.b named FooTest runs only when the list holds "FooTest", not "a.b.FooTest".
 */
void filteredRun(List<String> tests, NPSDKTest test)
{
  String className = test.getClass().getSimpleName();
  if (!tests.isEmpty() && !tests.contains(className))
  {
    System.out.println("INFO: Skipping " + className);
    return;
  }
  run(test);
}


  /**
    * run all test methods of the test
    */

  public void run(NPSDKTest test)
{
  // totalTests is counted even if list() then throws, and end(test) still runs afterwards, so the
  // output for each test is always closed with a blank line.
  start(test);
  totalTests++;
  try
  {
    // Method failures are caught inside run(test, method), so this catch is reached by errors from
    // list() itself or by errors thrown out of cleanup().
    Method[] methods = test.list();                      //returns all the test methods
    for(Method m: methods)
    {
      run(test, m);
    }
  }
  catch(Throwable t)
  {
    System.out.println("ERROR: Invalid test type: " + test.getClass().getCanonicalName());
    t.printStackTrace();
  }
  end(test);
}


  /**
    * run method
    */

  public void run(NPSDKTest test, Method method)
{
  ++totalMethods;
  try
  {
    start(test, method);
    // setup() sits inside the try, so a setup failure counts as a failure of this method, and
    // cleanup() still runs in the finally block.
    test.setup();
    method.invoke(test);
    // Verifies are added to the total only when the method passes; the verify count of a failed
    // method is dropped.
    passed(test, method, test.verifyCount);
    ++totalMethodsPassed;
    totalVerifies += test.verifyCount;
  }
  catch(InvocationTargetException e)
  {
    // Reflection wraps the test's own exception, so it is unwrapped here to print the real
    // assertion or error instead of the wrapper.
    failed(test, method, e.getTargetException());
    ++totalMethodsFailed;
  }
  catch(Throwable e)
  {
    failed(test, method, e);
    ++totalMethodsFailed;
  }
  finally
  {
    test.cleanup();
  }
}

  public static void start()
{
  // Probe file resolved against the working directory: a leftover copy is removed first so
  // createNewFile() can return true, and it is deleted again after creation so the check leaves no
  // file behind.
  File currentWorkingDirectoryChild = new File("currentWorkingDirectoryChild");
  try
  {
    if (currentWorkingDirectoryChild.exists())
    {
      if (!currentWorkingDirectoryChild.delete())
      {
        throw new Exception("Failed to delete " + currentWorkingDirectoryChild.getName());
      }
    }

    if (!currentWorkingDirectoryChild.createNewFile())
    {
      throw new Exception("Failed to create " + currentWorkingDirectoryChild.getName());
    }

    if (currentWorkingDirectoryChild.exists())
    {
      if (!currentWorkingDirectoryChild.delete())
      {
        throw new Exception("Failed to delete " + currentWorkingDirectoryChild.getName());
      }
    }
  }
  catch (Throwable t)
  {
    System.err.println("SEVERE: Write access permission check for current working directory failed:");
    System.err.println();
    System.err.println("          user.dir = " + AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("user.dir")));
    System.err.println();
    System.err.println("        Please enable write access for current user to above directory to run test.");
    System.err.println();
    t.printStackTrace();
    // Any failure, either an I/O exception or one of the three thrown above, ends the JVM with
    // _RC_FATAL_ERROR (-1).
    System.exit(_RC_FATAL_ERROR);
  }
}

  /**
    * print final report
    */

  public void end()
{
  // No methods at all wins over the failure count; for example, 5 methods with 2 failed gives "***
  // 2 failures", and 5 with 0 failed gives the all-passed line.
  String msg = totalMethods == 0 ? "*** No tests ran"
    : totalMethodsFailed == 0 ? "*** All tests passed!!!"
    : "*** " + totalMethodsFailed + " failures";

  System.out.println();
  System.out.println("  totalTests:         " + totalTests);
  System.out.println("  totalMethods:       " + totalMethods);
  System.out.println("  totalMethodsPassed: " + totalMethodsPassed);
  System.out.println("  totalMethodsFailed: " + totalMethodsFailed);
  System.out.println("  totalVerifies:      " + totalVerifies);

  if (!failures.isEmpty())
  {
    System.out.println();
    System.out.println("Failures:");
    for (Object failure : failures)
    {
      System.out.println("  " + failure);
    }
  }

  System.out.println();
  System.out.println(msg);
  System.out.println();
}

  //////////////////////////////////////////////////////////////////////////
  // Event Handling
  //////////////////////////////////////////////////////////////////////////

  public static void start(NPSDKTest test)
  {
    System.out.println("#### " + test.getClass().getCanonicalName() + " ####");
  }

  public static void end(NPSDKTest test)
  {
    System.out.println();
  }

  public static void start(NPSDKTest test, Method method)
  {
    System.out.println("-- " + test.getClass().getCanonicalName() + "." + method.getName());
  }

  public static void passed(NPSDKTest test, Method method, int verifies)
  {
    System.out.println("   Passed [" + verifies + " verifies]");
  }

  public static void failed(NPSDKTest test, Method method, Throwable err)
  {
    System.err.println("   FAILED");
    if (err != null)
    {
      err.printStackTrace();
    }
    // Recorded as "CanonicalClass.method" in the static list, so failures from every runner
    // instance show up in any runner's end() report.
    failures.add(test.getClass().getCanonicalName() + "." + method.getName());
  }

  /**
    * parse the version
    */

  public static void parseVersion()
  {
    try
    {
      // Reads Implementation-Version from the main attributes of the jar manifest under
      // NIAGARA_HOME/bin/ext; any exception is ignored and _VERSION keeps its previous value,
      // which is null if it was never set.
      try (JarInputStream jis = new JarInputStream(Files.newInputStream(_NPSDK_TEST_JAR.toPath())))
      {
        Manifest mf = jis.getManifest();
        Attributes attr = mf.getMainAttributes();
        _VERSION = new Version(attr.getValue("Implementation-Version"));
      }
    }
    catch(Exception e) {}
  }

  public static void parseLog()
  {
    try
    {
      try (InputStream is = NPSDKTestRunner.class.getResourceAsStream("/resources/logging.properties"))
      {
        // Replaces the LogManager configuration with the bundled properties; any exception is
        // swallowed, so the existing logging setup stays in place.
        LogManager.getLogManager().readConfiguration(is);
      }
    }
    catch(Exception e) {}
  }


////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  public int totalTests;
  public int totalMethods;
  public int totalMethodsPassed;
  public int totalMethodsFailed;
  public int totalVerifies;

  /**
   * This list is static and never cleared by this class, so it builds up across all runners in the
   * JVM for as long as it runs.
   */
  private static final List<String> failures = new ArrayList<>();

  /**
   *  Return code of fatal error.
   */
  public static final int _RC_FATAL_ERROR = -1;

  /**
   *  Return code of successful operation.
   */
  public static final int _RC_OK = 0;

  /**
   *  Return code of improper usage of the run scripts
   */
  public static final int _RC_IMPROPER_USAGE = 1;

  /**
   *  Return code of missing username
   */
  public static final int _RC_MISSING_USER = 2;

  /**
   *  Return code of missing password
   */
  public static final int _RC_MISSING_PASSWORD = 3;

  /**
   *  Return code of missing host
   */
  public static final int _RC_MISSING_HOST = 4;

  /**
   *  Return code of missing port
   */
  public static final int _RC_MISSING_PORT = 5;

  /**
   *  Return code of missing passphrase
   */
  public static final int _RC_MISSING_PASSPHRASE = 6;

  /**
   *  Test execution failed.
   */
  public static final int _RC_TEST_FAILED = 7;

  /**
   *  The Niagara installation location.
   */
  public static final String _NIAGARA_HOME = System.getenv("NIAGARA_HOME") != null ? System.getenv("NIAGARA_HOME") : System.getenv("niagara_home");

  /**
   *  The npsdkTest.jar file location
   */
  public static final File _NPSDK_TEST_JAR = new File(_NIAGARA_HOME + File.separatorChar + "bin" + File.separatorChar + "ext" + File.separatorChar + "npsdkTest.jar");

  /**
   *  The Niagara version.
   */
  protected static Version _VERSION;
}
