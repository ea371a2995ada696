/*
 * Lets the user edit one reply part, a quoted block plus reply text handed in through intent
 * extras, and returns the edits to the calling activity as a result. onCreate keeps the intent
 * values as a baseline, fills the two text views and picks the result code from whether a quote
 * exists. onBackPressed compares the current text with that baseline and returns only the changed
 * fields, together with the part's position, or RESULT_DISCARD when nothing changed. The discard
 * menu item asks for confirmation before returning RESULT_DISCARD, and the search item opens
 * ActivitySearch for the current server.
 */
package com.jalrotec.hotdoged.v;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.v.Filter.ActivitySearch;
import com.jalrotec.hotdoged.v.text.TextHelper;

public class ReplyPartView extends HDAppCompatActivity {

  /**
   * Result codes given to setResult; RESULT_DISCARD is 0, the same value as
   * Activity.RESULT_CANCELED, so a caller sees a system cancel and a discard alike.
   */
  public static final int RESULT_DISCARD = 0;
  public static final int RESULT_EDIT = 1;
  public static final int RESULT_REPLY = 2;

  private static final String TAG = "ReplyPartView";

  TextView tvEditTextReply;
  TextView tvEditTextQuote;
  View layoutQuote;

  private HDColorManager colorManager;
  /**
   * Intent values for the two texts, never null after onCreate; they are the baseline
   * onBackPressed compares against, and they stay the intent values even after the activity is
   * recreated.
   */
  private String replyText;
  private String quoteText;
  private String hint;
  /**
   * Index of this part in the caller's data, echoed back so the caller knows which part changed;
   * -1 when the intent carries none.
   */
  private int position;
  private Uri serverUri;
  private Uri groupUri;
  private float textSize;
  /**
   * Result code used when something changed: RESULT_REPLY when a quote was supplied, otherwise
   * RESULT_EDIT.
   */
  private int result;

  private TextHelper textHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reply_part_view);
    textHelper = new TextHelper(this);
    textSize = textHelper.getTextSize();

    tvEditTextReply = (TextView) findViewById(R.id.editTextReply);
    tvEditTextQuote = (TextView) findViewById(R.id.editTextQuote);
    layoutQuote = findViewById(R.id.layoutQuote);

    position = getIntent().getIntExtra("position", -1);
    quoteText = getIntent().getStringExtra("quotetext");
    replyText = getIntent().getStringExtra("replytext");
    hint = getIntent().getStringExtra("hint");

    if (quoteText == null) quoteText = "";
    if (replyText == null) replyText = "";
    if (hint != null) tvEditTextReply.setHint(hint);

    // Only a fresh start reads the URIs from the intent and fills the text views; on recreation
    // the URIs come from the bundle written in onSaveInstanceState.
    if (savedInstanceState == null) {
      try {
        serverUri = Uri.parse(getIntent().getStringExtra("server_uri"));
        groupUri = Uri.parse(getIntent().getStringExtra("group_uri"));
      } catch (Exception ex) {
        Log.e(TAG, "Unable to gather group or server info: " + ex.getMessage());
        Toast.makeText(ReplyPartView.this, "Unable to gather group or server info: " + ex.getMessage(), Toast.LENGTH_LONG).show();
      }
      tvEditTextQuote.setText(quoteText);
      tvEditTextReply.setText(replyText);
      Log.d(TAG, "data gathered from intent: quoteText:\n" + quoteText + "\nreplyText:\n" + replyText);
    } else {
      if (savedInstanceState.containsKey("server_uri"))
        serverUri = Uri.parse(savedInstanceState.getString("server_uri"));
      if (savedInstanceState.containsKey("group_uri"))
        groupUri = Uri.parse(savedInstanceState.getString("group_uri"));
    }

    // Example: an empty quote hides the quote area and makes the result RESULT_EDIT, while a quote
    // of "abc" keeps it shown and makes it RESULT_REPLY.
    if (quoteText.length() == 0) {
      layoutQuote.setVisibility(View.GONE);
      result = RESULT_EDIT;
    } else {
      result = RESULT_REPLY;
    }

    // All styling sits in one try, so a failure in the color manager also skips the text sizes
    // that follow it, leaving the layout defaults.
    try {
      colorManager = new HDColorManager(this, "colors.xml");
      tvEditTextReply.setBackgroundColor(colorManager.getBgMessageColor());
      tvEditTextQuote.setBackgroundColor(colorManager.getBgMessageColor());
      tvEditTextReply.setTextColor(colorManager.getFgMessageColor());
      tvEditTextQuote.setTextColor(colorManager.getFgMessageColor());
      tvEditTextReply.setTextSize(textSize);
      tvEditTextQuote.setTextSize(textSize);
      ((TextView) findViewById(R.id.textView1)).setTextSize(textSize);
      ((TextView) findViewById(R.id.textView2)).setTextSize(textSize);
    } catch (HotdogedException ex) {
      colorManager = null;
      Log.e(TAG, "Unable to load colors from XML: " + ex.getMessage());
      Toast.makeText(ReplyPartView.this, "Unable to load colors from XML: " + ex.getMessage(), Toast.LENGTH_LONG).show();
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_reply_part_view, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.item_search:
        Intent intent = new Intent(ReplyPartView.this, ActivitySearch.class);
        // Search runs against the current server; a null URI is passed on as a null extra.
        intent.putExtra("server_uri", (serverUri != null ? serverUri.toString() : null));
        startActivity(intent);
        break;
      case R.id.itemDiscard: {
        //show confirmation dialog
        discardRequest();
      }
      break;
    }
    // Both handled items still return the superclass result rather than true.
    return super.onOptionsItemSelected(item);
  }

  private void discardRequest() {
    // Reuses a dialog already registered under this tag instead of creating a second one.
    ConfirmationDialog cDlg = (ConfirmationDialog) getSupportFragmentManager().findFragmentByTag("confirmPartDialog");
    if (cDlg == null) {
      cDlg = new ConfirmationDialog();
    }

    cDlg.setTitle("Discard changes");
    cDlg.setComment("Really discard the changes? If you answer OK, they will not be included in the article");
    cDlg.show(getSupportFragmentManager(), "confirmPartDialog");
    // The listener is attached after show; OK returns RESULT_DISCARD with an empty intent and
    // closes the editor, while Cancel leaves it open as it is.
    cDlg.setOnButtonClickListener(new ConfirmationDialog.OnButtonClickListener() {

      @Override
      public void onOkPressed() {
        ReplyPartView.this.setResult(RESULT_DISCARD, new Intent());
        ReplyPartView.this.finish();
      }

      @Override
      public void onCancelPressed() {
      }
    });
  }


  @Override
  public void onBackPressed() {
    // Each field goes back only if it differs from what the intent supplied, letter case included.
    String newQuoteText = tvEditTextQuote.getText().toString();
    String newReplyText = tvEditTextReply.getText().toString();

    Intent intent = new Intent();
    if (!newQuoteText.equals(quoteText)) {
      intent.putExtra("quotetext", newQuoteText);
    }
    if (!newReplyText.equals(replyText)) {
      intent.putExtra("replytext", newReplyText);
    }

    // getExtras stays null until a putExtra call, so this tells whether either text changed.
    // Example: quote unchanged, reply edited from "abc" to "abd" gives the extras replytext="abd"
    // and position, sent under result.
    if (intent.getExtras() != null) {
      intent.putExtra("position", position);
      this.setResult(result, intent);
    } else {
      this.setResult(RESULT_DISCARD, new Intent());
    }

    // A field that was not changed was never put, so it logs as null.
    String sentQuotedText = intent.getStringExtra("quotetext");
    String sentReplyText = intent.getStringExtra("replytext");
    Log.d(TAG, "data sent back: quoteText:\n" + sentQuotedText
        + "\nreplyText:\n" + sentReplyText);

    // The result must be set before this call, because the default back handling finishes the
    // activity.
    super.onBackPressed();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves the texts as edited, not the baseline; quoteText is never null after onCreate, so the
    // quote is always saved too.
    outState.putString("replytext", tvEditTextReply.getText().toString());
    if (groupUri != null) outState.putString("group_uri", groupUri.toString());
    if (serverUri != null) outState.putString("server_uri", serverUri.toString());
    if (quoteText != null) outState.putString("quotetext", tvEditTextQuote.getText().toString());

    super.onSaveInstanceState(outState);
  }
}
