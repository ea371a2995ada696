package com.jalrotec.hotdoged;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The app's static one-thread executors. A test waits for the work it started: a task still
 * running after the test would open the provider again, in the next test's place.
 */
public final class Workers {
  public static ExecutorService executor(Class<?> owner, String field) throws Exception {
    Field f = owner.getDeclaredField(field);
    f.setAccessible(true);
    return (ExecutorService) f.get(null);
  }

  /** A task queued after the work ends after it. */
  public static void drain(Class<?> owner, String field) throws Exception {
    executor(owner, field).submit(() -> { }).get(120, TimeUnit.SECONDS);
  }
}
