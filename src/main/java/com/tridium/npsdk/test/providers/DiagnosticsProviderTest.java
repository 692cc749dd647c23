/*
 * Checks a platform provider's native diagnostics calls and prints each call and its result to
 * standard output. testDiagnosticsSupport asks whether native diagnostics are supported and
 * fetches the command table once. When diagnostics are unsupported, the table must be null and any
 * index must yield null. Otherwise it checks the table's shape, runs each command by index while
 * echoing at most 20 lines, and confirms that out-of-range indices yield null.
 */
package com.tridium.npsdk.test.providers;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;

public class DiagnosticsProviderTest extends PlatformProviderTest
{
  /**
   * Left empty: the diagnostics calls tested here take no argument or only an int index, so there
   * is no null or oversized string to pass.
   */
  @Override
  public void testNullParameter()
  {
    // Do nothing
  }

  @Override
  public void testTooLargeParameter()
  {
    // Do nothing
  }

  /**
   * The support flag picks one of two paths, and the table fetched up front serves both the shape
   * checks and the index range, so each execution index matches a position in that same table.
   */
  public void testDiagnosticsSupport()
  {
    System.out.println("IPlatformProvider::supportsNativeDiagnostics()");
    System.out.println();
    boolean supportsNativeDiagnostics = platformProvider.supportsNativeDiagnostics();
    System.out.println("  rc = " + supportsNativeDiagnostics);
    System.out.println();

    System.out.println("IPlatformProvider::getNativeDiagnosticsCommands()");
    System.out.println();
    String[][] commands = platformProvider.getNativeDiagnosticsCommands();
    System.out.println("  rc = " + Arrays.deepToString(commands));
    System.out.println();

    // No commands may be returned and no command may run if DiagnosticsSupport is not advertised
    if (!supportsNativeDiagnostics)
    {
      // With no table there is no valid index, so 0 is out of range here just as -1 and
      // Integer.MAX_VALUE are.
      verify(commands == null, "getNativeDiagnosticsCommands() should return null on a platform that doesn't supportsNativeDiagnostics");
      System.out.println("IPlatformProvider::platformProvider.executeNativeDiagnosticsCommand(-1)");
      verify(platformProvider.executeNativeDiagnosticsCommand(-1) == null,
        "Should get null result for invalid -1 command index to executeNativeDiagnosticsCommand");
      System.out.println("IPlatformProvider::platformProvider.executeNativeDiagnosticsCommand(0)");
      verify(platformProvider.executeNativeDiagnosticsCommand(0) == null,
        "Should get null result for out-of-bounds command index to executeNativeDiagnosticsCommand");
      System.out.println("IPlatformProvider::platformProvider.executeNativeDiagnosticsCommand(Integer.MAX_VALUE)");
      verify(platformProvider.executeNativeDiagnosticsCommand(Integer.MAX_VALUE) == null,
        "Should get null result for invalid MAX command index to executeNativeDiagnosticsCommand");

      System.out.println();
      return;
    }

    // Verify basic command structure
    verify(commands != null, "getNativeDiagnosticsCommands should not return null on "
      + "platform that supports native diagnostics");
    assert commands != null;

    verify(commands.length > 0, "getNativeDiagnosticsCommands should not return empty command list on "
      + "platform that supports native diagnostics");

    // Each entry must be a two-element array holding a non-empty description and a non-empty
    // command string; index 1 is later quoted in the run loop's failure message.
    for (String[] commandTuple : commands)
    {
      verify(commandTuple != null, "getNativeDiagnosticsCommands should return String [][] of form " +
        "{ { \"description\", \"command\" } }, found { null }");
      assert commandTuple != null;

      verify(commandTuple.length == 2, "getNativeDiagnosticsCommands should return String [][] of form" +
        " { { \"description\", \"command\" } }, inner array size was not 2");

      String commandDescription = commandTuple[0];
      verify(commandDescription != null, "getNativeDiagnosticsCommands should return String [][] of" +
        " form { { \"description\", \"command\" } }, found { { null, ? } }");
      assert commandDescription != null;

      verify(!commandDescription.isEmpty(), "getNativeDiagnosticsCommands should return String [][] of " +
        "form { { \"description\", \"command\" } }, found { { \"\", ? } }");

      // Every description character must be a letter, digit or space as Character.isLetterOrDigit
      // judges them, so Unicode letters pass too; for example "Disk usage" passes while
      // "Disk-usage" fails on '-'.
      for (int i = 0; i < commandDescription.length(); i++)
      {
        char c = commandDescription.charAt(i);

        verify(Character.isLetterOrDigit(c) || c == ' ', "getNativeDiagnosticsCommands should return "
          + "String [][] of form { { \"description\", \"command\" } }, found invalid description "
          + "character '" + c + "'");
      }

      String commandCommand = commandTuple[1];
      verify(commandCommand != null, "getNativeDiagnosticsCommands should return String [][] of form" +
        " { { \"description\", \"command\" } }, found { { ?, null } }");
      assert commandCommand != null;

      verify(!commandCommand.isEmpty(), "getNativeDiagnosticsCommands should return String [][] of " +
        "form { { \"description\", \"command\" } }, found { { ?, \"\" } }");
    }

    for (int i = 0; i < commands.length; i++)
    {
      // Used only to name the command in the null-output failure message; the command runs by
      // index i, not by this string.
      String commandCommand = commands[i][1];
      System.out.println("IPlatformProvider::executeNativeDiagnosticsCommand(" + i + ")");
      System.out.println();
      System.out.println("=======================START OUTPUT=======================");
      int linesRead = 0;
      // A null result is read as the single line "(null)", so the loop still runs and linesRead
      // reports 1 before the verify after the output block flags the failure.
      String output = platformProvider.executeNativeDiagnosticsCommand(i);
      // It's possible for native commands to write considerable amounts of data to output; only print first 20
      // lines of output to console, and include final line count. Failure is indicated by null output.
      try (BufferedReader reader = new BufferedReader(new StringReader(output == null ? "(null)" : output)))
      {
        for (String currentLine = reader.readLine(); currentLine != null; currentLine = reader.readLine())
        {
          if (linesRead < 20)
          {
            System.out.println(currentLine);
          }
          else if (linesRead == 20)
          {
            System.out.println("     ......");
          }

          linesRead++;
        }
      }
      catch (Exception e)
      {
        // readLine and close declare IOException, so the try needs this catch; any exception is
        // printed and recorded as a failed check.
        e.printStackTrace();
        verify(false, "Exception occurred while reading output");
      }
      System.out.println("=======================END OUTPUT=======================");
      System.out.println();
      System.out.println("Read " + linesRead + " lines from output");
      System.out.println();
      verify(output != null, "executeNativeDiagnosticsCommand(" + i + ") command '" + commandCommand
        + "' produced null output, indicates command failure");
    }

    // Verify failure behavior when given invalid command numbers
    System.out.println();
    System.out.println("IPlatformProvider::platformProvider.executeNativeDiagnosticsCommand(-1)");
    verify(platformProvider.executeNativeDiagnosticsCommand(-1) == null,
      "Should get null result for invalid -1 command index to executeNativeDiagnosticsCommand");
    // commands.length is the first index past the table; with three commands, indices 0 to 2 ran
    // above and 3 must give null.
    System.out.println("IPlatformProvider::platformProvider.executeNativeDiagnosticsCommand(" + commands.length + ")");
    verify(platformProvider.executeNativeDiagnosticsCommand(commands.length) == null,
      "Should get null result for out-of-bounds command index to executeNativeDiagnosticsCommand");
    System.out.println("IPlatformProvider::platformProvider.executeNativeDiagnosticsCommand(Integer.MAX_VALUE)");
    verify(platformProvider.executeNativeDiagnosticsCommand(Integer.MAX_VALUE) == null,
      "Should get null result for invalid MAX command index to executeNativeDiagnosticsCommand");

    System.out.println();
  }
}
