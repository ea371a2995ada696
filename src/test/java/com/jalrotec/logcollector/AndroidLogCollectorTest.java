/*
 * Checks that a collected log is sent as a mail intent wrapped in a chooser, with the recipient in
 * the mail URI and the given text ahead of a "===" line.
 */
package com.jalrotec.logcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class AndroidLogCollectorTest {

  @Test
  public void collectedLogGoesToAMailChooser() {
    Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    AndroidLogCollector collector = new AndroidLogCollector(screen);
    assertTrue(collector.collect());
    collector.sendLog("dev@example.org", "Log", "What happened");
    Intent chooser = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // getSchemeSpecificPart leaves only what follows the scheme, so the URI must hold just the
    // address there.
    assertEquals("dev@example.org", mail.getData().getSchemeSpecificPart());
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("What happened\n===\n"));
  }
}
