/*
 * Runs a check of a native Lon device interface in one of two modes and reports each step as
 * passed or failed. Main reads the arguments, installs a NiagaraPolicy and starts runTests.
 * runTests loads the native library, then prepares the device in the chosen mode. In file mode it
 * opens streams on a file under the path returned by the native library. In library mode it first
 * checks that the native calls reject bad input, then opens a handle. Every hex message is written
 * through appWrite, with an appRead reply after each one except the last, and the process then
 * exits.
 */
package com.tridium.platLon;

import com.tridium.nre.security.policy.NiagaraPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.util.Arrays;

/**
 * Test class for the native Lon (wrapper component) interface.
 */
public class BLonPlatformServiceNpsdk
{
  /**
   * Set once lonnpsdk loads, so loadLibraries loads the library at most once per instance.
   */
  private boolean nativesLoaded;

  /**
   * Opened only in file mode; stays null in library mode.
   */
  private FileInputStream in;
  private FileOutputStream out;
  /**
   * Set to 0 in file mode and to the ldvOpen0 result in library mode; appRead and appWrite ignore
   * it in file mode.
   */
  private int handle;
  /**
   * Picks stream I/O or native calls in runTests, appRead and appWrite; fixed at construction.
   */
  private final boolean fileMode;
  /**
   * Used only as a label in fail and pass output.
   */
  private final String modeStr;
  private boolean loaded;
  private String device;

  /**
   * Defaults to file mode.
   */
  public BLonPlatformServiceNpsdk()
  {
    super();
    fileMode = true;
    modeStr = "file";
  }

  public BLonPlatformServiceNpsdk(boolean useFileIo)
  {
    super();
    fileMode = useFileIo;
    if (useFileIo)
      modeStr = "file";
    else
      modeStr = "library";
  }

  /**
   * Expects a mode, a device name and an optional "verbose" argument; a count outside 2 to 3, or
   * an unknown mode, prints usage and exits with status 1. runTests ends the JVM itself, so its
   * status is what the caller sees.
   */
  public static void Main(String[] args)
  {
    if ((args.length < 2) || (args.length > 3))
    {
      usage();
      System.exit(1);
    }

    System.out.println("class="+BLonPlatformServiceNpsdk.class.getName());

    // The policy is installed before runTests, so the privileged library load runs under it.
    NiagaraPolicy niagaraPolicy = new NiagaraPolicy();
    Policy.setPolicy(niagaraPolicy);

    switch (args[0])
    {
    case "file":
    {
      BLonPlatformServiceNpsdk lonApiTester = new BLonPlatformServiceNpsdk(true);
      lonApiTester.device = args[1];
      // A third argument other than "verbose" is accepted and ignored.
      if ((args.length == 3) && ("verbose".equals(args[2])))
        lonApiTester.verbose = true;
      lonApiTester.runTests();
      break;
    }
    // The "native" argument selects the mode whose label is "library".
    case "native":
    {
      BLonPlatformServiceNpsdk lonApiTester = new BLonPlatformServiceNpsdk(false);
      lonApiTester.device = args[1];
      if ((args.length == 3) && ("verbose".equals(args[2])))
        lonApiTester.verbose = true;
      lonApiTester.runTests();

      break;
    }
    default:
    {
      usage();
      System.exit(1);
    }
    }

    System.exit(0);
  }

  public static void usage()
  {
    System.out.println();
    System.out.println("usage:");
    System.out.println("  test_lon file <lon device name> [verbose]");
    System.out.println("    or");
    System.out.println("  test_lon native <lon device name> [verbose]");
    System.out.println();
  }

  /**
   * Only prints the result; each caller decides whether to exit or record the failure.
   */
  private void fail(String nativeMethod, String err)
  {
    System.out.println("LON API Test Failed:" +
                       "  mode="+modeStr+
                       "  device="+device+
                       "  method="+nativeMethod+
                       "  error="+err);

  }

  /**
   * Without verbose, only the method name is printed.
   */
  private void pass(String nativeMethod, String results)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("LON API Test Passed:");
    if (verbose)
      sb.append("  mode=").append(modeStr).append("  device=").append(device);
    sb.append("  method=").append(nativeMethod);
    if (verbose)
      sb.append("  result=").append(results);
    System.out.println(sb);
  }

  /**
   * Loads the library inside doPrivileged, so the load is checked against this class's
   * permissions. Any Throwable, such as UnsatisfiedLinkError, is printed and leads to a false
   * return.
   */
  protected boolean loadLibraries()
  {
    if (nativesLoaded)
      return true;

    if (verbose)
      System.out.println("java.library.path="
        + System.getProperty("java.library.path"));

    return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
    {
      @Override
      public Boolean run()
      {
        try
        {
          System.out.println("Loading lonnpsdk native library");
          System.loadLibrary("lonnpsdk");
          nativesLoaded = true;
        }
        catch (Throwable e)
        {
          System.out.println("Cannot load lonnpsdk native library");
          e.printStackTrace();
        }
        return nativesLoaded;
      }
    });
  }

  public void runTests()
  {
    boolean failure = false;

    if (!loadLibraries())
    {
      fail("loadLibrary()", "Could not load lonworks natives");
      System.exit(7);
    }

    // Get device file path
    String path = getDeviceFilePath0();

    if (fileMode)
    {
      if (path == null)
      {
        fail("getDeviceFilePath0", "returned NULL, should have returned valid path");
        System.exit(7);
      }

      pass("getDeviceFilePath0", "returned path "+ path);

      // Open the device file
      File lonDevice = new File(path+ File.separator+device);
      // The device file is the native path plus the device name, for example "/dev" and "lon0"
      // give "/dev/lon0"; if it is missing the run exits with status 7.
      if (!lonDevice.exists())
      {
        fail("getDeviceFilePath0", "file does not exist");
        System.exit(7);
      }

      // Both streams are opened on the same device file; the handle is set to 0 because the stream
      // methods do not use it.
      try
      {
        in = new FileInputStream(lonDevice);
        out = new FileOutputStream(lonDevice);
        handle = 0;
      }
      catch (FileNotFoundException e)
      {
        fail("creating i/o streams", "FileNotFoundException");
        System.exit(7);
      }
    }
    else
    {
      if (path != null)
      {
        fail("getDeviceFilePath0", "returned '"+path+"', should have returned NULL");
        System.exit(7);
      }

      pass("getDevicePath0", "correctly returned NULL");

      // Check open() call with null device
      try
      {
        // Negative tests: each call must throw. A normal return is recorded as a failure, but the
        // remaining checks still run.
        ldvOpen0(null);
        fail("ldvOpen0", "failed to throw exception on bad input (null device)");
        failure = true;
      }
      catch (Exception t)
      {
        pass("ldvOpen0", "correctly threw exception on bad input (null)");
      }

      // Check close() call with bad handle
      try
      {
        ldvClose0(-1);
        fail("ldvClose0", "failed to throw exception on bad input (-1 handle)");
        failure = true;
      }
      catch (Exception t)
      {
        pass("ldvClose0", "correctly threw exception on bad input (-1)");
      }

      // Check read() calls with bad handle and null buffer
      try
      {
        ldvRead0(-1, new byte[] {0});
        fail("ldvRead0", "failed to throw exception on bad input (-1 handle)");
        failure = true;
      }
      catch (Exception t)
      {
        pass("ldvRead0", "correctly threw exception on bad input (-1 handle)");
      }
      try
      {
        // A handle of 1 with a null buffer tests the buffer check apart from the handle check.
        ldvRead0(1, null);
        fail("ldvRead0", "failed to throw exception on bad input (null buffer)");
        failure = true;
      }
      catch (Exception t)
      {
        pass("ldvRead0", "correctly threw exception on bad input (null buffer)");
      }

      // Check write() calls with bad handle, null message and bad length
      try
      {
        ldvWrite0(-1, new byte[]{0}, 1);
        fail("ldvWrite0", "failed to throw exception on bad input (-1 handle)");
        failure = true;
      }
      catch (Exception t)
      {
        pass("ldvWrite0", "correctly threw exception on bad input (-1 handle)");
      }
      try
      {
        ldvWrite0(1, null, 1);
        fail("ldvWrite0", "failed to throw exception on bad input (null message)");
        failure = true;
      }
      catch (Exception t)
      {
        pass("ldvWrite0", "correctly threw exception on bad input (null message)");
      }
      try
      {
        // A valid handle and buffer with length -1 tests only the length check.
        ldvWrite0(1, new byte[]{0}, -1);
        fail("ldvWrite0", "failed to throw exception on bad input (< 0 message length)");
        failure = true;
      }
      catch (Exception t)
      {
        pass("ldvWrite0", "correctly threw exception on bad input (< 0 message length)");
      }

      // Open the device
      handle = ldvOpen0(device);
      // ldvOpen0 returns -1 when the device cannot be opened; nothing can be sent, so the run
      // exits with status 7.
      if (handle == -1)
      {
        fail("ldvOpen0", "invalid handle");
        System.exit(7);
      }
      pass("ldvOpen0", "handle="+handle);
    }

    // Send the series of test messages
    try
    {
      System.out.println("sending "+messagesToSend.length+" messages");

      // Every message is written, and a reply is read only when another message follows; for the
      // 22 entries that makes 22 writes and 21 reads.
      for (int i = 0; i < messagesToSend.length; i++)
      {
        System.out.println("sending message " + i);

        byte[] b = hexStringToBytes(messagesToSend[i]);

        // Send
        appWrite(handle, b, b.length);

        // Get response if not the last message
        if (i < messagesToSend.length-1)
          appRead(handle, applicationBuffer);
      }

      // Closing happens only when every write and read succeeded; an exception skips it.
      if (fileMode)
      {
        in.close();
        pass("in.close", "file input stream closed");
        out.close();
        pass("out.close", "file output stream closed");
      }
      else
      {
        ldvClose0(handle);
        pass("ldvClose0", "handle "+handle+" closed");
      }
    }
    catch (IOException e)
    {
      // IOException is caught before Exception because it is more specific; the streams throw
      // IOException, while the natives declare Exception.
      fail("file io", "IOException");
      e.printStackTrace();
      failure = true;
    }
    catch (Exception e)
    {
      fail("native io", "Exception");
      e.printStackTrace();
      failure = true;
    }

    System.exit(failure?7:0);
  }

  /**
   * Read from the device into the application's buffer.
   *
   * @param appBuf The application buffer to write into.
   * @return The number of bytes read, or -1 if the end of the stream has been reached
   * @throws Exception if an I/O error occurs.
   */
  private int appRead(int handle, byte[] appBuf) throws Exception
  {
    // Clear the buffer before each read
    Arrays.fill(appBuf, (byte) 0);

    int bytesRead;

    // The buffer was zeroed just above, so bytes past bytesRead stay 0. If in.read returns -1 at
    // end of stream, the verbose dump loops zero times and prints nothing.
    if (fileMode)
    {
      bytesRead = in.read(appBuf);
      pass("in.read", "read "+bytesRead+" bytes");
    }
    else
    {
      bytesRead = ldvRead0(handle, appBuf);
      pass("ldvRead0", "read "+bytesRead+" bytes");
    }

    // Print received buffer and byte count
    if (verbose)
      System.out.println("read " + bytesRead + " bytes:" + bytesToHexString(appBuf, bytesRead));

    return bytesRead;
  }

  /**
   * Copies into the shared 255-byte buffer after zeroing it, so the device sees zeros past length.
   * A length over 255 makes arraycopy throw IndexOutOfBoundsException, which runTests reports as a
   * failure.
   */
  private void appWrite(int handle, byte[] buf, int length) throws Exception
  {
    if (verbose)
      System.out.println("write " + length + " bytes:" + bytesToHexString(buf, length));

    Arrays.fill(applicationBuffer, (byte) 0);
    System.arraycopy(buf, 0, applicationBuffer, 0, length);

    if (fileMode)
    {
      out.write(applicationBuffer, 0, length);
      pass("out.write", "wrote "+length+" bytes");
    }
    else
    {
      ldvWrite0(handle, applicationBuffer, length);
      pass("ldvWrite0", "wrote "+length+" bytes");
    }
  }

  /**
   * Each pair of characters becomes one byte, so an odd-length string drops its last character.
   * For example, "ff" parses to 255 and casts to -1. A non-hex character throws
   * NumberFormatException.
   */
  public static byte[] hexStringToBytes(String hex)
  {
    byte[] b = new byte[hex.length() / 2];

    for (int i = 0; i < b.length; i++)
    {
      b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }

    return b;
  }

  /**
   * Masking with 0xff prints negative bytes as unsigned, and values under 16 get a leading zero,
   * so {0x0f, (byte)0xa0} gives "0fa0". A null array gives "null", and a negative len gives "". A
   * len larger than the array throws.
   */
  public static String bytesToHexString(byte[] b, int len)
  {
    boolean first = true;
    String delimeter = "";

    if (b == null)
    {
      return "null";
    }

    if (b.length == 0)
    {
      return "";
    }

    if (len == 0)
    {
      return "";
    }

    StringBuilder s = new StringBuilder();

    for (int i = 0; i < len; i++)
    {
      if (!first)
        s.append(delimeter);
      if ((b[i] & 0xff) < 16)
        s.append("0");
      s.append(Integer.toHexString(b[i] & 0xff));
      first = false;
    }

    return s.toString();
  }

  /**
   * In library mode this must return null; in file mode it must return the directory that holds
   * device files.
   */
  private native String getDeviceFilePath0();

  /**
   * A return of -1 is treated as an open failure by runTests.
   */
  private native int ldvOpen0(String device);

  private native int ldvRead0(int handle, byte[] buffer)
    throws Exception;

  private native void ldvWrite0(int handle, byte[] buffer, int length)
    throws Exception;

  private native void ldvClose0(int handle)
    throws Exception;

  /**
   * Shared by appWrite and appRead; its size limits each write to 255 bytes, and each reply is
   * read into it.
   */
  private final byte[] applicationBuffer = new byte[255];
  /**
   * Set only by Main from the optional third argument.
   */
  private boolean verbose;

  /**
   * Sent in array order; after every entry except the last, runTests waits for one reply.
   */
  private final static String[] messagesToSend =
  {
    "220f6008017f0053070000000000000051", // 0
    "22136108057f005305000000000000006d01001505", // 1
    "22136208057f005305000000000000006d01000006", // 2
    "221f6308117f00530500000000000000630000000000000001ff00ffffffffffff", // 3
    "221f6408117f0053050000000000000063010000000000000080ff000000000000", // 4
    "22156508077f0053050000000000000066000000030600", // 5
    "22156608077f0053050000000000000066010000030600", // 6
    "22156708077f0053050000000000000066020000030600", // 7
    "22156808077f0053050000000000000066030000030600", // 8
    "22156908077f0053050000000000000066040000030600", // 9
    "22156a08077f0053050000000000000066050000030600", // 10
    "22156b08077f0053050000000000000066060000030600", // 11
    "22156c08077f0053050000000000000066070000030600", // 12
    "22156d08077f0053050000000000000066080000030600", // 13
    "22156e08077f0053050000000000000066090000030600", // 14
    "22156008077f00530500000000000000660a0000030600", // 15
    "22156108077f00530500000000000000660b0000030600", // 16
    "22156208077f00530500000000000000660c0000030600", // 17
    "22156308077f00530500000000000000660d0000030600", // 18
    "22156408077f00530500000000000000660e0000030600", // 19
    "220f6508017f0053070000000000000051", // 20
    "241c40080e7f005305000000000000006e01000d080390008e0103800003" // 21
  };
}
