/*
 * Starts the launcher activity under Robolectric with native graphics and lets queued main-thread
 * work finish. It then measures and lays out the window at a fixed 720x1280 size, prints the text
 * it shows and saves a PNG of the drawn window. Layout has to come before both printing and
 * drawing.
 */
package com.jalrotec.hotdoged;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrotec.hotdoged.v.HotdogedStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the launcher screen in Robolectric, prints its text and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    HotdogedStart start = Robolectric.buildActivity(HotdogedStart.class).setup().get();
    // Runs the work posted to the main looper during setup, so the printed text and the picture
    // include what that work changes.
    shadowOf(Looper.getMainLooper()).idle();
    View root = start.getWindow().getDecorView();
    // EXACTLY specs force the decor view to 720x1280 whatever its own layout parameters ask for.
    // The layout call with the same bounds must follow, or draw would paint views that have no
    // positions.
    root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 720, 1280);
    print(root);
    Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // FileOutputStream throws if the target directory does not exist. Try-with-resources closes
    // the stream even when compress fails.
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start.png");
  }

  /**
   * Walks the tree depth-first, taking children in index order. A TextView is printed only when it
   * is visible and its text is not empty. An invisible ViewGroup is still walked, because the
   * visibility check applies only to text views.
   */
  private static void print(View view) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE
        && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
