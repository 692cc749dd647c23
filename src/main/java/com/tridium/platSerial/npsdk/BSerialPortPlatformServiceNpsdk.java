/*
 * Command-line harness that checks the serialnpsdk native serial layer against the expected port
 * behaviour and turns the outcome into a process exit code. Main parses the arguments into static
 * switches and then calls runTests, which loads the native library and checks that the two native
 * name lists are non-null, equal in length, free of duplicates and free of blanks. runTests then
 * hands each chosen port to testPort, which runs the owner/lock checks, a lock/unlock round trip,
 * open, configuration, control-line and stream exercises, and close. Each step reports through
 * pass or fail, and fail sets the shared failureOccurred flag that decides the final exit status.
 */
package com.tridium.platSerial.npsdk;

import com.tridium.nre.security.policy.NiagaraPolicy;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the test state in static fields that Main sets before runTests runs; the parameter tables
 * are instance fields, so a tester object is needed to run the tests.
 */
public class BSerialPortPlatformServiceNpsdk
{
  /**
   * Accepts one to three arguments: "all" tests every port, and "device <path>" tests only the
   * port whose OS name matches the path, ignoring case. The optional "verbose" word is only
   * honoured in its exact position, so "all x verbose" runs quietly. Exit code 1 means bad usage,
   * 7 means at least one fail call was made or a fatal check stopped the run, and 0 means every
   * check passed.
   */
  public static void Main(String[] args)
  {
    if (args.length < 1 || args.length > 3)
    {
      usage();
      System.exit(1);
    }
    System.out.println("class="+BSerialPortPlatformServiceNpsdk.class.getName());
    // The policy is installed before runTests, so the privileged library load in loadLibraries
    // runs under it.
    NiagaraPolicy niagaraPolicy = new NiagaraPolicy();
    Policy.setPolicy(niagaraPolicy);
    BSerialPortPlatformServiceNpsdk serialApiTester = new BSerialPortPlatformServiceNpsdk();
    switch(args[0])
    {
      case "all":
        testAll = true;
        if (args.length == 2 && "verbose".equals(args[1]))
        {
          verbose = true;
        }
        serialApiTester.runTests();
        break;
      case "device":
        if (args.length < 2)
        {
          usage();
          System.exit(1);
        }
        testAll = false;
        serialDevicePath = args[1];
        if (args.length == 3 && "verbose".equals(args[2]))
        {
          verbose = true;
        }
        serialApiTester.runTests();
        break;
      default:
        usage();
        System.exit(1);
    }
    // Tests that return early through fail still leave failureOccurred set, so the exit code
    // becomes 7 even though runTests itself returned normally.
    System.exit(failureOccurred ? 7 : 0);

  }

  /**
   * Receive timeout, in milliseconds, that testPort enables when the port's timeout starts out
   * disabled; the value read back must then equal it.
   */
  public static int getMinTimeout()
  {
    return 10;
  }
  /**
   * Prints the syntax only; each caller decides whether to exit afterwards.
   */
  public static void usage()
  {
    System.out.println();
    System.out.println("usage:");
    System.out.println("  test_serial device <serial device path> [verbose]");
    System.out.println("    or");
    System.out.println("  test_serial all [verbose]");
    System.out.println();
  }
  /**
   * Logs the failure and sets the sticky failureOccurred flag, which no code clears, so one
   * failure anywhere makes Main exit with 7.
   */
  private static void fail(String nativeMethod, String err)
  {
    System.out.println("SERIAL API Test Failed:  method="+nativeMethod+"  error="+err);
    failureOccurred = true;
  }
  /**
   * The results text is only printed in verbose mode; otherwise just the method name is logged.
   */
  private static void pass(String nativeMethod, String results)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SERIAL API Test Passed:");
    sb.append("  method=").append(nativeMethod);
    if (verbose)
    {
      sb.append("  result=").append(results);
    }
    System.out.println(sb);
  }

  /**
   * The load is attempted at most until it first succeeds, because nativesLoaded caches success on
   * this instance; after a failure the next call tries again.
   */
  protected boolean loadLibraries()
  {
    if (nativesLoaded) { return true; }

    // Any Throwable, such as a missing library link error, is caught and logged, so the caller
    // learns of a failure only from the false return value.
    return AccessController.doPrivileged( (PrivilegedAction<Boolean>) ()->
    {
      try
      {
        System.out.println("Loading serialnpsdk native library");
        System.loadLibrary("serialnpsdk");
        nativesLoaded = true;
      }
      catch (Throwable e)
      {
        System.err.println("Cannot load serialnpsdk native library");
        e.printStackTrace();
      }
      return  nativesLoaded;
    });
  }
  /**
   * Native method; runTests treats its result as the OS device names, index-aligned with
   * getPortSlotNames0.
   */
  private native String[] getOsPortNames0();

  /**
   * Native method; runTests expects the entry at each index to be the slot name for the OS name at
   * the same index.
   */
  private native String[] getPortSlotNames0();

  /**
   * Any fatal check on the library or the name lists exits the JVM with 7 at once, so later checks
   * and port tests never run. Individual port tests only record failures and the loop moves on to
   * the next port.
   */
  public void runTests()
  {
    if (!loadLibraries())
    {
      fail("loadLibrary()", "Could not load serial natives");
      System.exit(7);
    }
    pass("loadLibraries", "Libraries loaded");

    if(verbose) System.out.println("Loading comm port identifiers...");
    // A null array is fatal because every later step iterates over both arrays.
    String[] osNames = getOsPortNames0();
    if (osNames == null)
    {
      fail("getOsPortNames0", "function returned null");
      System.exit(7);
    }
    String[] slotNames = getPortSlotNames0();
    if (slotNames == null)
    {
      fail("getPortSlotNames0", "function returned null");
      System.exit(7);
    }

    System.out.println("Found OS Port Names:");
    for (String osName : osNames)
    {
      System.out.println(osName);
    }
    System.out.println();

    System.out.println("Found Port Slot Names:");
    for (String slotName : slotNames)
    {
      System.out.println(slotName);
    }
    System.out.println();

    // The two lists are paired by index when ports are built, so a length mismatch makes the
    // slot-to-OS mapping meaningless.
    if (osNames.length != slotNames.length)
    {
      fail("getPortSlotNames0", "Serial os name list length does not match slot name length");
      System.exit(7);
    }

    //Check to make sure there are no duplicate or empty names returned
    Map<String, String>  duplicateDetector = new HashMap<>();
    // Map.put returns the previous value for a key already present, so a non-null return means a
    // repeat. HashMap accepts a null key, so one null passes here and is caught by the blank check
    // below, while two nulls are reported as a duplicate, with the null printed as the name.
    for (String slotName : slotNames)
    {
      if (duplicateDetector.put(slotName, slotName) != null)
      {
        fail("getPortSlotNames0", "Slot names returned by getPortSlotNames0 contained duplicate: \"" + slotName + "\"");
        System.exit(7);
      }
    }

    for (String slotName : slotNames)
    {
      if (slotName == null || slotName.trim().isEmpty())
      {
        fail("getPortSlotNames0", "Slot names returned by getPortSlotNames0 contained bad value: \"" + slotName + "\"");
        System.exit(7);
      }
    }

    // The same map is reused for the OS names, so it must be cleared first; otherwise an OS name
    // equal to a slot name would be reported as a duplicate.
    duplicateDetector.clear();
    for (String osName : osNames)
    {
      if (duplicateDetector.put(osName, osName) != null)
      {
        fail("getOsPortNames0", "OS names returned by getOsPortNames0 contained duplicate: \"" + osName + "\"");
        System.exit(7);
      }
    }

    for (String osName : osNames)
    {
      if (osName == null || osName.trim().isEmpty())
      {
        fail("getOsPortNames0", "OS names returned by getPortSlotNames0 contained bad value: \"" + osName + "\"");
        System.exit(7);
      }
    }

    // In device mode the requested path must appear among the OS names, compared without case, or
    // the run exits with 7 before any port is tested.
    if (!testAll)
    {
      boolean foundDevice = false;
      for (String osName : osNames)
      {
        if (osName.equalsIgnoreCase(serialDevicePath))
        {
          foundDevice = true;
          break;
        }
      }
      if (!foundDevice)
      {
        fail("getOsPortNames0", "Did not find desired serial device \"" + serialDevicePath + "\" in OS names returned by getOsPortNames0");
        System.exit(7);
      }
    }
    pass("getOsPortNames0", "Returned valid results");
    pass("getSlotNames0", "Returned valid results");
    System.out.println("Using Slot to OS Path mapping:");
    // Index idx pairs slotNames[idx] with osNames[idx]; the port test loop below relies on the
    // same pairing.
    for (int idx = 0; idx < osNames.length; idx++)
    {
      System.out.println(slotNames[idx] + " -> " + osNames[idx]);
    }
    System.out.println();


    // test each serial port
    for(int idx = 0; idx < osNames.length; idx++)
    {
      // find serial devices based on index
      BSerialPortNpsdk port = null;

      // In "all" mode serialDevicePath is null and equalsIgnoreCase(null) returns false, so only
      // testAll selects the port; in device mode only the matching OS name is tested.
      if (osNames[idx].equalsIgnoreCase(serialDevicePath) || testAll)
      {
        // The array index is handed to the port together with its OS name.
        port = new BSerialPortNpsdk(osNames[idx], idx);
        port.setName(slotNames[idx]);
      }

      if (port == null)
      {
        if (verbose) System.out.println("Skipping testing port: " + osNames[idx]);
      }
      else
      {
        // testPort returns early on most failures, which can leave the port open and locked by
        // "test"; the finally block releases it so the next port and the process start from a
        // clean state.
        try { testPort(port); }
        finally
        {
          try
          {
            // A port locked by some other owner is never closed here, so only locks this tester
            // took are released.
            if (port.locked && "test".equalsIgnoreCase(port.getOwner()))
            {
              // verbose is switched off during this cleanup close and restored afterwards; any
              // exception from close is swallowed so cleanup never masks the test result.
              boolean oldVerbose = verbose;
              if (verbose) verbose = false;
              port.close();
              if (oldVerbose) verbose = true;
            }
          }
          catch (Exception exception) { }
        }
      }
    }
  }

  /**
   * Steps run in a fixed order: owner/lock consistency, lock then unlock, lock and open,
   * configuration, threshold, timeout, break, DTR/RTS, signal reads, writes, reads, and close.
   * Each failed step calls fail and returns, leaving later steps untested; runTests closes any
   * port left locked by "test".
   */
  void testPort(BSerialPortNpsdk port)
  {
    if (port == null)
    {
      System.err.println("[TestCommDriver] ERROR: Can not test null port");
      throw new NullPointerException("Null Serial Port provided to test");
    }

    // checkOwner is called before owner and locked are read, and every check below reads them
    // afterwards.
    port.checkOwner();
    // The invariant being checked is that an unlocked port has owner "none" and a locked port has
    // any other owner; an owner that is null or blank fails straight away.
    if (verbose) System.out.println("[TestCommDriver] Port: " + port.getName() + " -> " + port.getOsPortName() + ", owner = " + port.getOwner());

    // the owner must be initialized
    if (port.getOwner() == null || port.getOwner().trim().isEmpty())
    {
      System.err.println("[TestCommDriver] ERROR: Owner for port " + port.getName() + " is not initialized");
      fail("init", "Owner for port " + port.getName() + " is not initialized");
      return;
    }

    //Check owner state to state of lock
    if (!port.locked && !("none".equalsIgnoreCase(port.getOwner().trim())))
    {
      System.err.println("[TestCommDriver] ERROR: Port is not locked but owner is not set to \"none\"");
      fail("init", "Port is not locked but owner is not set to \"none\"");
      return;
    }

    // Together with the previous check this covers both directions: for example locked=false with
    // owner "x", or locked=true with owner "none", each fails the init step.
    if (port.locked && ("none".equalsIgnoreCase(port.getOwner().trim())))
    {
      System.err.println("[TestCommDriver] ERROR: Port is locked but owner is set to \"none\"");
      fail("init", "Port is locked but owner is set to \"none\"");
      return;
    }

    pass("init", "Init tests complete");

    // A port held by another owner is skipped without failing, since locking it would take it from
    // that owner. A port already held by "test" is tested again.
    if (port.locked && !"test".equalsIgnoreCase(port.getOwner()))
    {
      if (verbose) System.out.println("[TestCommDriver] Port is locked by " + port.getOwner() + ", skipping tests...");
      return;
    }

    if (verbose) System.out.println("[TestCommDriver] Testing lock mechanism for port " + port.getName() + "...");

    // lock
    try
    {
      // The lock must set both locked and the owner "test", and unlock must restore both to
      // unlocked and "none"; each direction is checked separately.
      port.lock("test");
    }
    catch (Exception e)
    {
      System.err.println("[TestCommDriver] ERROR: Exception occurred while attempting to lock port: " + e);
      fail("lock", "Exception occurred while attempting to lock port");
      e.printStackTrace();
      return;
    }
    if (!port.locked)
    {
      System.err.println("[TestCommDriver] ERROR: Locked port but port doesn't show locked");
      fail("lock", "Locked port but port doesn't show locked");
      return;
    }

    if (!"test".equalsIgnoreCase(port.getOwner()))
    {
      System.err.println("[TestCommDriver] ERROR: Locked port but port doesn't show owner \"test\"");
      fail("lock", "Locked port but port doesn't show owner \"test\"");
      return;
    }
    pass("lock", "Lock tests complete");


    // unlock
    try
    {
      port.unlock();
    }
    catch (Exception e)
    {
      System.err.println("[TestCommDriver] ERROR: Exception occurred while attempting to unlock port: " + e);
      fail("unlock", "Exception occurred while attempting to unlock port");
      e.printStackTrace();
      return;
    }
    if (port.locked)
    {
      System.err.println("[TestCommDriver] ERROR: Unlocked port but port doesn't show unlocked");
      fail("unlock", "Unlocked port but port doesn't show unlocked");
      return;
    }
    if (!"none".equalsIgnoreCase(port.getOwner()))
    {
      System.err.println("[TestCommDriver] ERROR: Unlocked port but port doesn't show owner \"none\"");
      fail("unlock", "Unlocked port but port doesn't show owner \"none\"");
      return;
    }
    pass("unlock", "Lock tests complete");

    if (verbose) System.out.println("[TestCommDriver] Lock tests complete");
    if (verbose) System.out.println("[TestCommDriver] Testing open/close mechanism for port " + port.getName() + "...");
    // try to lock the port
    BSerialPortHandle serialPortHandle;

    // The port is locked again because openPort and the handle are exercised while "test" owns it.
    try
    {
      port.lock("test");
      // open the port
      port.openPort();
      serialPortHandle = new BSerialPortHandle(port);
    }
    catch (Exception e)
    {
      System.err.println("[TestCommDriver] ERROR: Exception occurred while attempting to open port: " + e);
      fail("openPort", "Exception occurred while attempting to open port");
      e.printStackTrace();
      // Unlocking here undoes the lock when openPort or the handle constructor throws, because
      // runTests only closes ports that show locked with owner "test".
      try { port.unlock(); } catch (Throwable ignored) {} //safety cleanup, unlock before returning
      return;
    }
    // The port counts as opened when it shows locked, so this only confirms the lock survived
    // openPort.
    if (!port.locked)
    {
      System.err.println("[TestCommDriver] ERROR: Opened port but port doesn't show opened");
      fail("openPort", "Opened port but port doesn't show opened");
      return;
    }
    if (!"test".equalsIgnoreCase(port.getOwner())) // check ownership
    {
      System.err.println("[TestCommDriver] ERROR: Opened port but port doesn't show owner \"test\"");
      fail("openPort", "Opened port but port doesn't show owner \"test\"");
      return;
    }
    pass("openPort", "Port opened normally");

    try
    {
      if (verbose) System.out.println("[TestCommDriver] getOwner: " + serialPortHandle.getOwner());
      if (verbose) System.out.println("[TestCommDriver] getOsPortName: " + serialPortHandle.getOsPortName());

      // The starting settings are saved so they can be restored after the sweep below overwrites
      // them.
      BSerialBaudRate defaultBaudRate = serialPortHandle.getBaudRate();
      BSerialDataBits defaultDataBits = serialPortHandle.getDataBits();
      BSerialParity defaultParity = serialPortHandle.getParity();
      BSerialStopBits defaultStopBits = serialPortHandle.getStopBits();
      BSerialFlowControlMode defaultFlowControlMode = serialPortHandle.getFlowControlMode();

      // test the changing of all possible port configuration settings
      BSerialBaudRate currentSerialBaudRate = null;
      // These hold the combination in progress so the catch block can report exactly which setting
      // failed.
      BSerialDataBits currentSerialDataBit = null;
      BSerialStopBits currentSerialStopBit = null;
      BSerialParity currentSerialParity = null;
      BSerialFlowControlMode currentSerialFlowControlMode = null;

      if (verbose) System.out.println("[TestCommDriver] Testing serial port configuration changes...");
      try
      {
        // Sweeps every combination in the tables: 17 baud rates × 4 data-bit sizes × 2 stop-bit
        // options × 5 parities × 5 flow modes gives 3400 set-and-check rounds on the port.
        for (BSerialBaudRate serialBaudRate : serialBaudRates)
        {
          currentSerialBaudRate = serialBaudRate;
          for (BSerialDataBits serialDataBit : serialDataBits)
          {
            currentSerialDataBit = serialDataBit;
            for (BSerialStopBits serialStopBit : serialStopBits)
            {
              currentSerialStopBit = serialStopBit;
              for (BSerialParity serialParity : serialParities)
              {
                currentSerialParity = serialParity;
                for (BSerialFlowControlMode serialFlowControlMode : serialFlowControlModes)
                {
                  currentSerialFlowControlMode = serialFlowControlMode;
                  // The parameter order here is baud, data bits, stop bits, parity, while the
                  // config text printed on failure lists parity before stop bits.
                  serialPortHandle.setSerialPortParams(serialBaudRate, serialDataBit, serialStopBit, serialParity);
                  serialPortHandle.setFlowControlMode(serialFlowControlMode);

                  // These read-back checks run only when the JVM has assertions enabled; without
                  // that flag only an exception from the setters can fail this step.
                  assert(serialPortHandle.getBaudRate() == serialBaudRate);
                  assert(serialPortHandle.getDataBits() == serialDataBit);
                  assert(serialPortHandle.getStopBits() == serialStopBit);
                  assert(serialPortHandle.getParity() == serialParity);
                  assert(serialPortHandle.getFlowControlMode() == serialFlowControlMode);
                }
              }
            }
          }
        }
      }
      catch (Throwable t)
      {
        String config = currentSerialBaudRate + " " + currentSerialDataBit + " " + currentSerialParity + " " + currentSerialStopBit + " " + currentSerialFlowControlMode;
        System.err.println("[TestCommDriver] ERROR: Throwable occurred while setting port configuration to ["+config+"]: " + t);
        fail("setSerialPortParams", " Throwable occurred while setting port configuration to [" + config + "]");
        t.printStackTrace();
        return;
      }
      // return to default settings
      String config = defaultBaudRate + " " + defaultDataBits + " " + defaultParity + " " + defaultStopBits + " " + defaultFlowControlMode;
      if (verbose) System.out.println("[TestCommDriver] Testing default port parameters [" + config +"]...");

      // The saved defaults are restored before the threshold and timeout tests so those run on the
      // port's normal configuration.
      serialPortHandle.setSerialPortParams(defaultBaudRate, defaultDataBits, defaultStopBits, defaultParity);
      serialPortHandle.setFlowControlMode(defaultFlowControlMode);
      assert(serialPortHandle.getBaudRate() == defaultBaudRate);
      assert(serialPortHandle.getDataBits() == defaultDataBits);
      assert(serialPortHandle.getStopBits() == defaultStopBits);
      assert(serialPortHandle.getParity() == defaultParity);
      assert(serialPortHandle.getFlowControlMode() == defaultFlowControlMode);
      pass("setSerialPortParams", "Parameter assignment test complete");

      // test settings for receive threshold
      if (verbose) System.out.println("[TestCommDriver] Testing receive threshold...");
      // Each of the next two tests flips the feature to the opposite state and back, so the port
      // ends where it began; the saved enabled flag and value are also reused when restoring after
      // the read test.
      boolean defaultReceiveThresholdEnabled = serialPortHandle.isReceiveThresholdEnabled();
      int defaultReceiveThresholdValue = serialPortHandle.getReceiveThreshold();

      if (verbose) System.out.println("[TestCommDriver] Default receive threshold enabled: " + defaultReceiveThresholdEnabled);
      if (verbose) System.out.println("[TestCommDriver] Default receive threshold value: " + defaultReceiveThresholdValue);

      try
      {
        if (defaultReceiveThresholdEnabled)
        {
          serialPortHandle.disableReceiveThreshold();
          assert(!serialPortHandle.isReceiveThresholdEnabled());
          if (verbose) System.out.println("[TestCommDriver] Resetting receive threshold...");
          serialPortHandle.enableReceiveThreshold(defaultReceiveThresholdValue);
          assert(serialPortHandle.isReceiveThresholdEnabled());
          assert(serialPortHandle.getReceiveThreshold() == defaultReceiveThresholdValue);
        }
        else
        {
          // With the threshold disabled at the start, 10 is used as a test value; after disabling
          // again, the reported threshold must be back to the saved value.
          serialPortHandle.enableReceiveThreshold(10);
          assert(serialPortHandle.isReceiveThresholdEnabled());
          assert(serialPortHandle.getReceiveThreshold() == 10);
          if (verbose) System.out.println("[TestCommDriver] Resetting receive threshold...");
          serialPortHandle.disableReceiveThreshold();
          assert(!serialPortHandle.isReceiveThresholdEnabled());
          assert(serialPortHandle.getReceiveThreshold() == defaultReceiveThresholdValue);
        }
      }
      catch (Throwable t)
      {
        System.err.println("[TestCommDriver] ERROR: Throwable occurred while exercising receive threshold: " + t);
        fail("receiveThreshold", "Throwable occurred while exercising receive threshold");
        t.printStackTrace();
        return;
      }
      pass("receiveThreshold", "Receive threshold assignment test complete");

      // test settings for receive timeout
      if (verbose) System.out.println("[TestCommDriver] Testing receive timeout...");
      boolean defaultReceiveTimeoutEnabled = serialPortHandle.isReceiveTimeoutEnabled();
      int defaultReceiveTimeoutValue = serialPortHandle.getReceiveTimeout();
      if (verbose) System.out.println("[TestCommDriver] Default receive timeout enabled: " + defaultReceiveTimeoutEnabled);
      if (verbose) System.out.println("[TestCommDriver] Default receive timeout value: " + defaultReceiveTimeoutValue);

      try
      {
        if (defaultReceiveTimeoutEnabled)
        {
          serialPortHandle.disableReceiveTimeout();
          assert(!serialPortHandle.isReceiveTimeoutEnabled());
          if (verbose) System.out.println("[TestCommDriver] Resetting receive timeout...");
          serialPortHandle.enableReceiveTimeout(defaultReceiveTimeoutValue);
          assert(serialPortHandle.isReceiveTimeoutEnabled());
          assert(serialPortHandle.getReceiveTimeout() == defaultReceiveTimeoutValue);
        }
        else
        {
          // Mirrors the threshold test: getMinTimeout supplies the temporary value, and after
          // disabling the reported timeout must return to the saved value.
          serialPortHandle.enableReceiveTimeout(getMinTimeout());
          assert(serialPortHandle.isReceiveTimeoutEnabled());
          assert(serialPortHandle.getReceiveTimeout() == getMinTimeout());
          if (verbose) System.out.println("[TestCommDriver] Resetting receive timeout...");
          serialPortHandle.disableReceiveTimeout();
          assert(!serialPortHandle.isReceiveTimeoutEnabled());
          assert(serialPortHandle.getReceiveTimeout() == defaultReceiveTimeoutValue);
        }
      }
      catch (Throwable t)
      {
        System.err.println("[TestCommDriver] ERROR: Throwable occurred while exercising receive timeout: " + t);
        fail("receiveTimeout", "Throwable occurred while exercising receive timeout");
        t.printStackTrace();
        return;
      }
      pass("receiveTimeout", "Receive timeout assignment test complete");

      //test port break
      try
      {
        if (verbose) System.out.println("[TestCommDriver] Sending 1000ms break...");
        // A 1000 ms break is sent; only an exception counts as a failure, since the line state is
        // not read back.
        serialPortHandle.sendBreak(1000);
        if (verbose) System.out.println("[TestCommDriver] Break ok");
      }
      catch (Throwable t)
      {
        System.err.println("[TestCommDriver] ERROR: Throwable occurred while sending break: " + t);
        fail("sendBreak", "Throwable occurred while exercising receive threshold");
        t.printStackTrace();
        return;
      }
      pass("sendBreak", "Send break test complete");


      // test DTR/RTS control lines
      if (verbose) System.out.println("[TestCommDriver] Testing Data Terminal Ready / Request To Send...");
      boolean defaultDTR = serialPortHandle.isDTR();
      boolean defaultRTS = serialPortHandle.isRTS();
      if (verbose) System.out.println("[TestCommDriver] Data Terminal Ready: " + defaultDTR);
      if (verbose) System.out.println("[TestCommDriver] Request To Send: " + defaultRTS);

      try
      {
        // Both lines are inverted so the check proves the setter changed something; for example a
        // starting DTR of false must read true afterwards.
        serialPortHandle.setDTR(!defaultDTR);
        serialPortHandle.setRTS(!defaultRTS);
        assert(serialPortHandle.isDTR() == !defaultDTR);
        assert(serialPortHandle.isRTS() == !defaultRTS);
      }
      catch (Throwable t)
      {
        System.err.println("[TestCommDriver] ERROR: Throwable occurred while exercising RTS/DTR state:" + t);
        fail("setDTR/setRTS", "Throwable occurred while exercising RTS/DTR state");
        t.printStackTrace();
        return;
      }
      // return to defaults
      if (verbose) System.out.println("[TestCommDriver] Resetting to default DTR/RTS...");
      // This restore and its read-back sit outside the inner try, so an exception here is handled
      // by the outer catch as a general failure.
      serialPortHandle.setDTR(defaultDTR);
      serialPortHandle.setRTS(defaultRTS);
      assert(serialPortHandle.isDTR() == defaultDTR);
      assert(serialPortHandle.isRTS() == defaultRTS);
      pass("DTR/RTS", "Date Terminal Ready / Request To Send assignment test complete");

      // test the status of normal signals
      if (verbose) System.out.println("[TestCommDriver] Carrier Detect: " + serialPortHandle.isCD());
      // These input signals are only read, and only in verbose mode; the step passes unless a read
      // throws.
      if (verbose) System.out.println("[TestCommDriver] Ring Indicator: " + serialPortHandle.isRI());
      if (verbose) System.out.println("[TestCommDriver] Clear To Send: " + serialPortHandle.isCTS());
      if (verbose) System.out.println("[TestCommDriver] Data Set Ready: " + serialPortHandle.isDSR());
      // Once the signal reads finish without an exception, this step is logged as passed.
      pass("CD/RI/CTS/DSR", "Terminal bit state test complete");

      //---------------------------------- test write to serial port ------------------------------
      if (verbose) System.out.println("[TestCommDriver] Testing output stream to port...");
      // Each of the five single-byte writes fetches the output stream anew and try-with-resources
      // closes it at the end of the iteration, so fetching the stream repeatedly is exercised too.
      for (int i = 0; i < 5; i++)
      {
        try (OutputStream out = serialPortHandle.getOutputStream())
        {
          out.write(0x00);
          out.flush();
        }
        catch (Throwable t)
        {
          System.err.println("[TestCommDriver] ERROR: Throwable occurred while exercising output stream to port:" + t);
          fail("write(byte)", "Throwable occurred while exercising output stream to port");
          t.printStackTrace();
          return;
        }
      }
      // The same pattern with a 2048-byte zero-filled buffer per write, for five writes in total.
      for (int i = 0; i < 5; i++)
      {
        try (OutputStream out = serialPortHandle.getOutputStream())
        {
          out.write(new byte[2048]);
          out.flush();
        }
        catch (Throwable t)
        {
          System.err.println("[TestCommDriver] ERROR: Throwable occurred while exercising output stream to port:" + t);
          fail("write(byte [])", "Throwable occurred while exercising output stream to port");
          t.printStackTrace();
          return;
        }
      }
      pass("write", "OutputStream tests complete");

      //-----------------------------------Test reading port----------------------------------------
      if (verbose) System.out.println("[TestCommDriver] Testing input stream to port...");
      // Which branch runs depends on whether the device has already sent data; the input stream is
      // closed when this block ends.
      try (InputStream in = serialPortHandle.getInputStream())
      {
        int availableBytes = in.available();
        if (verbose) { System.out.println("[TestCommDriver] Input stream bytes available = " + availableBytes); }
        // With no pending data, a 2000 ms receive timeout is set so the single-byte read returns
        // after the timeout instead of blocking; its value is only printed, not checked.
        if (availableBytes <= 0)
        {
          serialPortHandle.enableReceiveTimeout(2000);
          if (verbose) System.out.println("[TestCommDriver] No bytes available from stream, testing receive timeout of 2000ms...");

          int valueRead = in.read();
          if (verbose) System.out.println("[TestCommDriver] Read value: " + valueRead);
        }
        else
        {
          //we have at least one available byte, read it
          int numberRead;
          if (verbose) { System.out.println("[TestCommDriver] " + availableBytes + " byte(s) available, test 1 byte receive threshold..."); }

          // A threshold of 1 with a 32-byte buffer must return exactly one byte, which shows the
          // threshold, not the buffer size, decides when read returns.
          serialPortHandle.enableReceiveThreshold(1);
          numberRead = in.read(new byte[32]);
          // a larger buffer should still return only one byte
          if (numberRead != 1)
          {
            System.err.println("[TestCommDriver] ERROR: Failed to enforce receive threshold of 1, read " + numberRead +" bytes!");
            // A mismatch records a failure but does not return, so the read test continues and the
            // defaults below are still restored.
            fail("enableReceiveThreshold(int)", "Failed to enforce receive threshold of 1, read " + numberRead +" bytes!");
          }
          else
          {
            if (verbose) { System.out.println("[TestCommDriver] Correctly enforced receive threshold of 1 byte"); }
          }

          // For example, with 5 bytes available: the first read takes 1, then the threshold is set
          // to 4 and a 4-byte buffer must be filled in one read.
          if (availableBytes > 1)
          {
            //we have remaining available bytes, check threshold validity
            int remainingBytes = availableBytes - 1;
            if (verbose) { System.out.println("[TestCommDriver] Reading remaining bytes with matching threshold (" + remainingBytes + " available bytes remaining)"); }
            serialPortHandle.enableReceiveThreshold(remainingBytes);
            numberRead = in.read(new byte[remainingBytes]);

            // all remaining bytes should be read at once
            if (numberRead != remainingBytes)
            {
              System.err.println("[TestCommDriver] ERROR: Failed to read remaining available bytes, " + numberRead +" bytes read instead");
              fail("enableReceiveThreshold(int)", "Failed to read remaining available bytes, " + numberRead +" bytes read instead");
            }
            else
            {
              if (verbose) { System.out.println("[TestCommDriver] Correctly read " + numberRead +" available bytes"); }
            }
          }
        }

        //return to defaults
        if (defaultReceiveThresholdEnabled)
        {
          // The threshold and timeout changed during the read test are restored from the values
          // saved earlier, whichever branch ran.
          serialPortHandle.enableReceiveThreshold(defaultReceiveThresholdValue);
        }
        else
        {
          serialPortHandle.disableReceiveThreshold();
        }
        if (defaultReceiveTimeoutEnabled)
        {
          serialPortHandle.enableReceiveTimeout(defaultReceiveTimeoutValue);
        }
        else
        {
          serialPortHandle.disableReceiveTimeout();
        }

      }
      catch (Throwable t)
      {
        System.err.println("[TestCommDriver] ERROR: Throwable occurred while exercising input stream to port:" + t);
        fail("read", "Throwable occurred while exercising input stream to port");
        t.printStackTrace();
        return;
      }
      pass("read", "InputStream tests complete");

    }
    catch (Throwable t)
    {
      // Catches anything thrown outside the inner catch blocks, such as the default reads and
      // restores. This returns with the port still open; runTests performs the close.
      System.err.println("[TestCommDriver] ERROR: Throwable occurred while exercising serial port configuration:" + t);
      fail("general", "Throwable occurred while exercising serial port configuration");
      t.printStackTrace();
      return;
    }
    // close the port
    try
    {
      // A close that throws is logged as a failure, but the state checks below still run.
      port.close();
    }
    catch (Exception e)
    {
      System.err.println("[TestCommDriver] Exception occurred while attempting to close port: " + e);
      fail("close", "Exception occurred while attempting to close port");
      e.printStackTrace();
    }
    // After a successful close the port must be unlocked with owner "none", the same state the
    // unlock test expected.
    if (port.locked)
    {
      System.err.println("[TestCommDriver] ERROR: Closed port but port doesn't show closed");
      fail("close", "Closed port but port doesn't show closed");
      return;
    }
    if (!"none".equalsIgnoreCase(port.getOwner()))
    {
      System.err.println("[TestCommDriver] ERROR: Closed port but port doesn't show owner \"none\"");
      fail("close", "Closed port but port doesn't show owner \"none\"");
      return;
    }

    pass("close", "Close tests complete");

    if (verbose) System.out.println("[TestCommDriver] Open/close tests complete");

  }

  private static boolean   failureOccurred = false; // used to exit with failure code if any subtests fail

  /**
   * Public and static, so the same switch governs logging in pass and testPort. runTests turns it
   * off while closing a leftover port and restores it afterwards.
   */
  public static boolean verbose   = false;

  /**
   * Set only by loadLibraries after a successful System.loadLibrary, and held per tester instance.
   */
  private boolean nativesLoaded;


  /**
   * All four data-bit sizes are used in the configuration sweep in testPort.
   */
  private final BSerialDataBits[]  serialDataBits  = { BSerialDataBits.dataBits5, BSerialDataBits.dataBits6, BSerialDataBits.dataBits7, BSerialDataBits.dataBits8  };
  // define all the possible serial baud rate options
  private final BSerialBaudRate[]  serialBaudRates = { BSerialBaudRate.baud50, BSerialBaudRate.baud75, BSerialBaudRate.baud110, BSerialBaudRate.baud134, BSerialBaudRate.baud150, BSerialBaudRate.baud200,
      BSerialBaudRate.baud300, BSerialBaudRate.baud600, BSerialBaudRate.baud1200, BSerialBaudRate.baud1800, BSerialBaudRate.baud2400, BSerialBaudRate.baud4800,
      BSerialBaudRate.baud9600, BSerialBaudRate.baud19200, BSerialBaudRate.baud38400, BSerialBaudRate.baud57600, BSerialBaudRate.baud115200 };
  // define all the possible serial stop bit options
  private final BSerialStopBits[]  serialStopBits  = { BSerialStopBits.stopBit1, BSerialStopBits.stopBits2 };
  // define all the possible serial parity options
  private final BSerialParity[]    serialParities  = { BSerialParity.even, BSerialParity.odd, BSerialParity.mark, BSerialParity.none, BSerialParity.space };
  // define all the possible serial flow control modes
  private final BSerialFlowControlMode[] serialFlowControlModes = { BSerialFlowControlMode.none, BSerialFlowControlMode.rtsCtsOnInput, BSerialFlowControlMode.rtsCtsOnOutput,
                                                                   BSerialFlowControlMode.xonXoffOnInput, BSerialFlowControlMode.xonXoffOnOutput };

  /**
   * Set by Main before runTests. When true every port is tested and serialDevicePath stays null;
   * when false only the port named by serialDevicePath is tested.
   */
  private static boolean   testAll;
  /**
   * Compared against the OS names without regard to case, both in the presence check and in port
   * selection.
   */
  private static String    serialDevicePath;

}
