/*
 * Offers a single button that asks the app to restore a backup. A click records a RESTORE flag in
 * the default shared preferences, shows a message asking for a restart and sends a restore
 * broadcast. The button is disabled on the first click, so a visible screen sends the request only
 * once.
 */
package com.jalrotec.hotdoged.v;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrotec.hotdoged.R;

public class RestoreBackupActivity extends HDAppCompatActivity {

  private static final String TAG = "RestoreBackupActivity";
  private Button buttonRestore;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_restore_backup);
    buttonRestore = (Button) findViewById(R.id.buttonRestore);
    final RestoreBackupActivity activity = this;

    buttonRestore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        buttonRestore.setEnabled(false);
        SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor e = dsp.edit();
        e.putBoolean("RESTORE", true);
        // commit writes synchronously, so the flag is stored before the broadcast below goes out.
        e.commit();

        TextView textViewRestartMsg = (TextView) RestoreBackupActivity.this.findViewById(R.id.textViewRestartMsg);
        textViewRestartMsg.setVisibility(View.VISIBLE);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in packages that
        // are in the stopped state.
        RestoreBackupActivity.this.sendBroadcast(new Intent("com.jalrotec.hotdoged.restore_now").addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.restore_backup, menu);
    return true;
  }

}
