/*
 * Shows the address book as a list whose rows can be narrowed by a typed filter and, when a server
 * URI is passed in, by that server's category. Tapping a row either returns its name and address
 * to the caller (select-only mode) or opens an edit dialog. The dialog writes its result through
 * the content provider when it is dismissed, then posts a message to the static handler, which
 * refreshes or rebuilds the list. The handler is shared state between the activity and its static
 * dialog fragments, and each onCreate replaces it.
 */
package com.jalrotec.hotdoged.v;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrotec.hotdoged.HDColorManager;
import com.jalrotec.hotdoged.R;
import com.jalrotec.hotdoged.addressbook.ABDBUpdater;
import com.jalrotec.hotdoged.export.ABAbstractUpdater;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.ServerEntry;
import com.jalrotec.hotdoged.export.Utils;

public class AddressBookActivity extends HDAppCompatActivity {
	private static final String TAG = "AddressBookActivity";

	/**
	 * Message codes for the handler: ADDRESS_CHANGED refreshes the cursor of the current adapter,
	 * while FILTER_CHANGED (or any other value) rebuilds the adapter and title through init().
	 */
	public static final int FILTER_CHANGED = 0;
	public static final int ADDRESS_CHANGED = 1; 
	
	/**
	 * True only for a non-null, non-blank string that contains an '@' somewhere. For example,
	 * "bob@host" passes and "   " fails. Because '.' does not match line breaks and matches() must
	 * cover the whole string, text with a newline fails.
	 */
	public static boolean isEmail(String addr) {
		return addr != null && addr.trim().length() != 0 && addr.matches("^.*@.*$");
	}
	
	private ListView lvAddresses;
	private AddressBookAdapter adapter;
	private EditText etFilter;
	/**
	 * Starts empty and is overwritten on every keystroke in the filter box.
	 */
	private String filter = "";
	private ServerEntry serverEntry;
	private Uri serverUri;
	/**
	 * Stays null when there is no serveruri extra or the server lookup fails, and is passed to the
	 * adapter unchanged.
	 */
	private String selection;
	private String categoryName;
	private HDColorManager colorManager;
	private boolean selectOnly;

	/**
	 * Static so the static dialog fragments can reach it. It is null until the first onCreate
	 * finishes, which is why senders check for null.
	 */
	private static DataChangeHandler handler;

	@SuppressLint("HandlerLeak")
	public final class DataChangeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d("DataChangeHandler", "Messages received");
			if (msg.what == ADDRESS_CHANGED) {
				Log.d(TAG, "Address changed, adapter refresh.");
				if (adapter != null) {
					try {
						adapter.refreshCursor();
					} catch (HotdogedException e) {
						Log.e(TAG, "Failed to refresh cursor: " + e.getMessage());
						init();
					}
				} 
			} else {
				init();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_book);
		lvAddresses = (ListView) findViewById(R.id.listViewAddresses);
		etFilter = (EditText) findViewById(R.id.editTextFilter);

		if (getIntent().hasExtra("serveruri")) {
			serverUri = Uri.parse(getIntent().getExtras().getString("serveruri"));
		}
		// Select-only mode is on only when the extra is present and true.
		selectOnly = getIntent().hasExtra("selectonly") && getIntent().getBooleanExtra("selectonly", false);
		
		if (serverUri != null) {
			try {
				serverEntry = new ServerEntry(this, serverUri);
				int categoryId = serverEntry.getCategory_id();
				// For example, category id 3 gives the SQL-style selection "category_id = 3".
				selection = "category_id = " + categoryId;
				categoryName = Utils.getCategoryNameById(this, categoryId);
			} catch (HotdogedException e) {
				Log.e(TAG, "Error fetching server info: " + e.getMessage());
				Toast toast = Toast.makeText(this, "Error fetching server info: " + e.getMessage(), Toast.LENGTH_LONG);
				toast.show();				
			}
		}

		// If the colours fail to load, colorManager stays null and runOpenAddress falls back to
		// gray for the dialog background.
		try {
			colorManager = new HDColorManager(this, "colors.xml");
			getWindow().getDecorView().setBackgroundColor(colorManager.getBgColor1());
		} catch (HotdogedException e) {
			colorManager = null; 
			Log.e(TAG, "Unable to load colors from XML: " + e.getMessage());
			Toast toast = Toast.makeText(this, "Unable to load colors from XML: " + e.getMessage(), Toast.LENGTH_LONG);
			toast.show();
		}
		
		// Builds the adapter before the handler exists, so no handler message can arrive before
		// the list is set up.
		init();

		handler = new DataChangeHandler();

		lvAddresses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View item, int position, long id) {
				if (selectOnly) 
					runSelectAddress(id);
				else
					runOpenAddress(id);
			}
		});
		
		etFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each text change rebuilds the whole adapter and title with the new filter.
				filter = s.toString();
				init();
			}
		});

	}

	/**
	 * Looks up the row by id and hands its name and address back as result extras. A missing row
	 * is turned into an exception, so the user sees a toast and the activity stays open.
	 */
	protected void runSelectAddress(long id) {
		try {
			ABAbstractUpdater.ABItem item = ABAbstractUpdater.findDBItem(this, id);
			if (item == null) 
				throw new HotdogedException("Address book item " + id + " not found");
			setResult(RESULT_OK, new Intent().putExtra("name", item.name).putExtra("address", item.address));
			finish();
		} catch (HotdogedException e) {
			Log.e(TAG, "Error fetching address info: " + e.getMessage());
			Toast toast = Toast.makeText(this, "Error fetching address info: " + e.getMessage(), Toast.LENGTH_LONG);
			toast.show();				
		}
	}

	@Override
	public void onBackPressed() {
		// The first Back clears a non-blank filter. That fires the text watcher, which calls
		// init(). Only a Back with an empty filter leaves, and in select-only mode it reports
		// RESULT_CANCELED.
		if ((filter != null) && (filter.trim().length() > 0)) {
			etFilter.setText("");
		} else {
			if (selectOnly) 
				setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	
	/**
	 * Passes the row id and a background colour to the edit dialog through its arguments. The
	 * fragment's setArguments override copies both into its fields right away.
	 */
	protected void runOpenAddress(long id) {
		Log.d(TAG, "Opening address id - "+ id);

		OpenAddressDialogFragment dlg = new OpenAddressDialogFragment();
		Bundle args = new Bundle();
		args.putLong("id", id);
		args.putInt("bgcolor", colorManager != null ? colorManager.getBgColor2() : Color.GRAY);
		dlg.setArguments(args);
		dlg.setCancelable(true);
		dlg.show(getSupportFragmentManager(), "OpenAddressDialog");
	}

	/**
	 * Rebuilds the adapter and sets the title, e.g. category "Work" with 12 rows gives "[Work]
	 * <title>, 12 recs".
	 */
	private void init() {
		String title = getResources().getString(R.string.title_activity_address_book);
		if (categoryName != null) title = "[" + categoryName +"] "+  title;
		adapter = new AddressBookAdapter(this, selection, filter, colorManager, selectOnly);
		lvAddresses.setAdapter(adapter);
		title = title + ", " + adapter.getCount() + " recs";
		getSupportActionBar().setTitle(title);
	}

	public Context getContext() {
		return this;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DialogFragment dlg;

	    switch (item.getItemId()) {
	    case R.id.itemClearAll:
	    	dlg = new ConfirmDeleteAllDialogFragment();
			dlg.show(getSupportFragmentManager(), "ConfirmDialog");
			break;

	    case R.id.itemRefill:
	    	// Asks for an address book refill by broadcast and closes this screen.
	    	com.jalrotec.hotdoged.Utils.sendABUpdateBroadcast(this);
	    	Toast toast = Toast.makeText(this, "Address book is updating...", Toast.LENGTH_LONG);
			toast.show();
			finish();
	        break;
	    }
	    
	    // Both handled items still fall through to the superclass result.
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.address_book, menu);
		return true;
	}
	
	/**
	 * Asks for confirmation before wiping every address record. OK clears the book, and Cancel
	 * only dismisses the dialog.
	 */
	public static final class ConfirmDeleteAllDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    		
			alertDialogBuilder.setTitle("Clear address book");
 
			alertDialogBuilder
				.setMessage("Are you sure you want to clear ALL address book?")
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						clearAddressBook();
					}
				})
				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
					}
				});
 
				return alertDialogBuilder.create();
		}
		
		/**
		 * After clearing, sends FILTER_CHANGED so the activity rebuilds its list and the record
		 * count in the title.
		 */
		protected void clearAddressBook() {
			try {
				ABDBUpdater ab = new ABDBUpdater(getActivity());
				ab.clearAddressBook();
				if (handler != null) handler.sendEmptyMessage(FILTER_CHANGED);
				Toast toast = Toast.makeText(getActivity(), "Address book cleared. " +
						"Select 'Fill address book' menu item to refill it.", Toast.LENGTH_LONG);
				toast.show();
			} catch (HotdogedException e) {
				Log.e(TAG, "Error clearing the address book: " + e.getMessage());
				Toast toast = Toast.makeText(getActivity(), "Error clearing the address book: " + e.getMessage(), Toast.LENGTH_LONG);
				toast.show();				
			}
		}
			
	}
	
	/**
	 * Edit dialog for one address record. It keeps the values loaded from the database (original*)
	 * alongside the live edits (current*), and persists one or the other when it is dismissed.
	 */
	public static final class OpenAddressDialogFragment extends DialogFragment {

		private long id, categoryId;
		private String originalName;
		private String originalAddr;
		private EditText etName;
		private EditText etAddress;
		private Context context;
		private String currentName;
		private String currentAddr;
		private Button buttonDelete;
		private Button buttonMessage;
		private Button buttonEmail;
		private Button buttonDiscard;
		/**
		 * reallyDelete is set by the first Delete click and toDelete by the second. Only toDelete
		 * switches the dismiss path from save to delete.
		 */
		protected boolean toDelete = false;
		protected boolean reallyDelete = false;
		private int bgColor;
		
        @Override 
        public void onDismiss(DialogInterface dialog) { 
            if (toDelete) {
                deleteAddress();
            } else {
                saveAddress();
            } 
            super.onDismiss(dialog); 
        } 
		
		@Override 
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
	        getDialog().setTitle("Address record"); 
	        View v = inflater.inflate(R.layout.address_record_dialog, null);
	        // Kept for saveAddress and deleteAddress, which run from onDismiss.
	        context = getActivity();
	        
	        etName = (EditText) v.findViewById(R.id.editTextName);
	        etAddress = (EditText) v.findViewById(R.id.editTextEmail);
	        buttonDelete = (Button) v.findViewById(R.id.buttonDelete);
	        buttonMessage = (Button) v.findViewById(R.id.buttonMessage);
	        buttonEmail = (Button) v.findViewById(R.id.buttonEmail);
	        buttonDiscard = (Button) v.findViewById(R.id.buttonDiscard);
	        
	        try {
		        // After recreation, all fields come from the saved bundle, including the
		        // half-confirmed delete state. On a fresh open, the record is read by the id taken
		        // from the arguments.
		        if (savedInstanceState != null) {		

		        	Log.d(TAG, "Restoring dialog state");
			        
		        	id = savedInstanceState.getLong("id");
			        categoryId = savedInstanceState.getLong("categoryid");
			        bgColor = savedInstanceState.getInt("bgcolor");
			        originalName = savedInstanceState.getString("originalname");
			        originalAddr = savedInstanceState.getString("originaladdr");
			        currentName = savedInstanceState.getString("currentname");
			        currentAddr = savedInstanceState.getString("currentaddr");
			        reallyDelete = savedInstanceState.getBoolean("reallydelete");
			        
			        etName.setText(currentName);
			        etAddress.setText(currentAddr);
			        if (reallyDelete) buttonDelete.setText("Really?");
		        } else {
		        	
		        	Log.d(TAG, "Setting new dialog state");
		        	
					// If no record is found, both fields stay empty and the originals become empty
					// strings.
					ABAbstractUpdater.ABItem item = ABAbstractUpdater.findDBItem(getActivity(), id);
					if (item != null) {
						etName.setText(item.name);
						etAddress.setText(item.address);
						categoryId = item.category_id;
					}
					
					originalName = etName.getText().toString();
					originalAddr = etAddress.getText().toString();
					currentName = etName.getText().toString();
					currentAddr = etAddress.getText().toString();
		        }
	        
			} catch (Exception e) {
				Log.e(TAG, "Failed to find address record id = " + id);
				e.printStackTrace();
			}
	        
	        etName.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Keeps currentName in step with the name field so onDismiss and the buttons
					// see the latest edit.
					currentName = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
	        	
	        });

	        etAddress.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					currentAddr = s.toString();
					// Email is allowed only while the address field passes isEmail.
					buttonEmail.setEnabled(isEmail(currentAddr));
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
	        	
	        });

	        buttonDiscard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Setting the text also fires the watchers, and the explicit assignments
					// guarantee current* equals the originals before dismiss() triggers the save.
					etName.setText(originalName);
					etAddress.setText(originalAddr);
					currentName = originalName;
					currentAddr = originalAddr;
					dismiss();
				}
	        });

	        // First click asks for confirmation, second click deletes on dismiss
	        buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (reallyDelete) {
						toDelete = true;
						dismiss();
					} else {
						buttonDelete.setText("Really?");
						reallyDelete = true;
					}
				}
	        });
	
	        buttonMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddressBookAdapter.composeMessage(context, id, categoryId, currentName, currentAddr);
				}
	        });

			// Sets the initial state before any typing. isEmail accepts null, so a failed load
			// simply disables the button.
			buttonEmail.setEnabled(isEmail(currentAddr));
	        buttonEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Builds a mailto: URI from the current field value and lets the user
						// choose the mail app.
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
			                    "mailto", currentAddr, null));
			            startActivity(Intent.createChooser(emailIntent, "Send email..."));
					} catch (Exception e) {
						Log.e(TAG, "Could not send e-mail: " + e.getMessage());
						Toast toast = Toast.makeText(context, "Could not send e-mail: " + e.getMessage(), Toast.LENGTH_LONG);
						toast.show();
					}
				}
	        });

	        return v;
	    } 

		/**
		 * Updates the record at the provider's addresses/<id> URI with the current name and
		 * address, then sends ADDRESS_CHANGED so the list only refreshes its cursor.
		 */
		protected void saveAddress() {
			Log.d(TAG, "Saving address changes: " + currentName + ", " + currentAddr);
			ContentValues cv = new ContentValues();
			cv.put("name", currentName);
			cv.put("address", currentAddr);
			context.getContentResolver().update(Uri.parse("content://com.jalrotec.hotdoged.provider/addresses/" + id), cv , null, null);
			if (handler != null) 
				handler.sendEmptyMessage(ADDRESS_CHANGED);				
		}
		
		/**
		 * Removes the record by id and sends FILTER_CHANGED, so the adapter and record count are
		 * rebuilt.
		 */
		protected void deleteAddress() {
			Log.d(TAG, "Deleting address: " + id);
			context.getContentResolver().delete(Uri.parse("content://com.jalrotec.hotdoged.provider/addresses/" + id), null, null);
			if (handler != null) handler.sendEmptyMessage(FILTER_CHANGED);				
		}

		@Override
		public void onSaveInstanceState(Bundle bundle) {
			bundle.putLong("id", id);
			bundle.putLong("categoryid", categoryId);
			bundle.putInt("bgcolor", bgColor);
			bundle.putString("originalname", originalName);
			bundle.putString("originaladdr", originalAddr);
			bundle.putString("currentname", currentName);
			bundle.putString("currentaddr", currentAddr);
			bundle.putBoolean("reallydelete", reallyDelete);
			super.onSaveInstanceState(bundle);
		}

		@Override
		public void setArguments(Bundle args) {
			id = args.getLong("id");
			bgColor = args.getInt("bgcolor");
			super.setArguments(args);
		}
	}	
	

}
