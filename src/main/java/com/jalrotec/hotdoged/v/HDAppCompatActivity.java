/*
 * A base activity that requests the no-title window feature and applies the app theme during
 * creation. It installs the layout's toolbar as the support action bar whenever a content view is
 * set. The home button triggers back navigation, and inflateMenuOnce inflates a menu only on its
 * first call. Subclasses pass their window options through the onCreate overloads before they call
 * setContentView.
 */
package com.jalrotec.hotdoged.v;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.Utils;

public class HDAppCompatActivity extends AppCompatActivity {

  private Toolbar hdToolbar;
  protected boolean menuInflated = false;
  /**
   * initToolbar reads this flag, so it has to be set before setContentView runs.
   */
  private Boolean noHomeAsUp = false;

  /**
   * Stores the up-arrow choice first, then does the normal creation.
   */
  protected void onCreate(@Nullable Bundle savedInstanceState, Boolean indeterminateProgress, Boolean noHomeAsUp) {
    this.noHomeAsUp = noHomeAsUp;
    onCreate(savedInstanceState, indeterminateProgress);
  }

  protected void onCreate(@Nullable Bundle savedInstanceState, Boolean indeterminateProgress) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before any content is set. Both the support and the
    // platform forms are requested.
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The theme is applied here, before setContentView, so the inflated views pick it up.
    setTheme(Utils.getTheme(this));
    if (indeterminateProgress) {
      supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }
  }

  @NonNull
  protected Toolbar initToolbar() {
    Toolbar hdToolbar = (Toolbar) findViewById(R.id.hdToolbar);
    // Each setContentView overload calls this method, so a layout without this toolbar id stops
    // with an Error.
    if (hdToolbar == null) {
      throw new Error("Can't find tool bar, did you forget to add it in Activity layout file?");
    }
    setSupportActionBar(hdToolbar);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    // With noHomeAsUp true, the up arrow is hidden but the home button stays enabled.
    getSupportActionBar().setDisplayHomeAsUpEnabled(!noHomeAsUp);
    hdToolbar.bringToFront();
    return hdToolbar;
  }

  @Override
  public void setContentView(@LayoutRes int layoutResID) {
    super.setContentView(layoutResID);
    hdToolbar = initToolbar();
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    hdToolbar = initToolbar();
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    hdToolbar = initToolbar();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home goes back, and the item is still passed on to the superclass.
    if (item.getItemId() == android.R.id.home)onBackPressed();
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // The default has no progress feature, and noHomeAsUp stays false, so the up arrow is shown.
    onCreate(savedInstanceState, false);
  }

  /**
   * The flag stops later options-menu calls from inflating the same items again. It is protected
   * so a subclass can reset it.
   */
  protected void inflateMenuOnce(int menuId, Menu menu) {
    if (!menuInflated) {
      getMenuInflater().inflate(menuId, menu);
      menuInflated = true;
    }
  }
}
