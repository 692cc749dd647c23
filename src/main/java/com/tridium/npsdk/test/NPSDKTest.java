package com.tridium.npsdk.test;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Base of every test the runners run: lists the test methods and counts the
 * verifies that pass.
 */
public abstract class NPSDKTest
{
////////////////////////////////////////////////////////////////
// Test methods
////////////////////////////////////////////////////////////////

  /**
   * The public, non-static, parameterless methods whose names start with
   * "test", inherited ones included, sorted by name.
   */
  public Method[] list()
  {
    List<Method> tests = new ArrayList<>();
    for (Method m : getClass().getMethods())
    {
      // Static methods and methods with parameters cannot be called on an instance with no
      // arguments. Bridge and synthetic methods are dropped so that a covariant override is not
      // listed, and run, twice.
      if (m.getName().startsWith("test") && m.getParameterCount() == 0 &&
          !Modifier.isStatic(m.getModifiers()) && !m.isBridge() && !m.isSynthetic())
      {
        tests.add(m);
      }
    }
    // getMethods() returns methods in no fixed order, so sorting by name keeps the run order the
    // same from one run to the next.
    tests.sort(Comparator.comparing(Method::getName));
    return tests.toArray(new Method[0]);
  }

  /**
   * Called before each test method; resets the verify count.
   */
  public void setup()
    throws Exception
  {
    verifyCount = 0;
  }

  /**
   * Called after each test method; resets the verify count.
   */
  public void cleanup()
  {
    verifyCount = 0;
  }

////////////////////////////////////////////////////////////////
// Verify
////////////////////////////////////////////////////////////////

  /**
   * Count a passed check, or throw NPSDKTestException if cond is false.
   */
  public void verify(boolean cond)
  {
    verify(cond, "verify failed");
  }

  /**
   * Count a passed check, or throw NPSDKTestException(msg) if cond is false.
   * Safe to call from several threads.
   */
  public void verify(boolean cond, String msg)
  {
    if (!cond)
    {
      throw new NPSDKTestException(msg);
    }
    // The check runs outside the lock and only the increment is guarded, because ++ on a volatile
    // field is not atomic.
    synchronized (this)
    {
      verifyCount++;
    }
  }

  /**
   * Verify that actual equals expected.
   */
  public void verifyEq(Object actual, Object expected)
  {
    verify(Objects.equals(actual, expected), "expected <" + expected + "> but was <" + actual + ">");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * Number of verifies passed in the current test method.
   */
  public volatile int verifyCount;
}
