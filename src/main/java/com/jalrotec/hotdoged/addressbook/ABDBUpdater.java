/*
 * Gathers sender names and addresses from items that a content provider exposes per category, and
 * returns them as ABItem records to the address-book update run by the superclass. For each
 * category it reads the current max item id, queries only items whose _id is above the boundary
 * stored in preferences, fills each record by the category's column layout and normalizes it. It
 * then stores that max id as the new boundary, so repeated runs only pick up newer items.
 * clearAddressBook resets every boundary, so the next getItems rescans from the start.
 */
package com.jalrotec.hotdoged.addressbook;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.jalrotec.hotdoged.export.ABAbstractUpdater;
import com.jalrotec.hotdoged.export.HotdogedException;
import com.jalrotec.hotdoged.export.Utils;

import java.util.ArrayList;
import java.util.List;

public class ABDBUpdater extends ABAbstractUpdater {

	private static final String TAG = "ABDBUpdater";
	private static final String NO_NAME = "Noname";

	public ABDBUpdater(Context context) throws HotdogedException {
		super(context);
	}
	
	
	@Override
	public void clearAddressBook() throws HotdogedException {
		super.clearAddressBook();
		//Cleanup last item scanned indicators for every category
		String[] categoryNames = com.jalrotec.hotdoged.export.Utils.getCategoryNames(getContext());
		if(null != categoryNames){
			for(String category: categoryNames){
				// Resetting the boundary to 0 makes the next scan query every item with _id above
				// 0.
				setLastCategoryMessageIdScanned(category, 0);
			}
		}
	}

	@Override
	protected Iterable<ABItem> getItems() throws HotdogedException {
		List<ABItem> result = new ArrayList<ABItem>();

		String[] categoryNames = com.jalrotec.hotdoged.export.Utils.getCategoryNames(getContext());
		if(null != categoryNames){
			for(String category: categoryNames){
				long category_id = com.jalrotec.hotdoged.export.Utils.getCategoryIdByName(getContext(), category);
				int maxItem = getLastItemId(category); //max id of item in this category (to track if it changes in the meantime)
				Log.d(TAG, "Max item id for category " + category + ": " + maxItem);
				boolean isNNTP;
				// Only a category named nntp, in any letter case, keeps sender name and address
				// together in from_name; every other category uses two columns.
				if(category.equalsIgnoreCase("nntp")){
					isNNTP = true;
				}
				else{
					isNNTP = false;
				}
				Cursor cr = null;
				try {
					// A category never scanned reads -1, so the first scan's clause _id > -1
					// selects every row with a non-negative id.
					int lastScanned = getLastCategoryMessageIdScanned(category); //max id of scanned item in this category
					Log.d(TAG, "Last scanned item id for category " + category + ": " + lastScanned);					
					//Only scan items newer than the last scanned item id
					String whereClause = "_id > " + lastScanned;
					Uri contentUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + category + "/items");
					if(isNNTP){
						// Column 0 holds the whole from_name value, which fillItemFromNNTP later
						// splits into address and name.
						cr = getContext().getContentResolver().query(
								contentUri, new String[]{
										"distinct from_name"}, 
										whereClause, null, null);
					}
					else{
						// Column 0 is the name and column 1 the address, the order in which
						// fillItemGeneral reads them by index.
						cr = getContext().getContentResolver().query(
								contentUri, new String[]{
										"distinct from_name", 
												"from_addr"}, 
												whereClause, null, null);					
					}
					// An empty result adds no items but still moves the boundary to maxItem.
					if(cr.moveToFirst()){
						do{
							ABItem item = new ABItem();
							item.category_id = category_id;
							if(isNNTP){
								fillItemFromNNTP(item, cr);
							}
							else{
								fillItemGeneral(item, cr);
							}
							normalizeItem(item);
							result.add(item);
							Log.d(TAG, "[" + category + "] Address record found: " + 
									item.toString());
						}while(cr.moveToNext());
					}
					//remember scanned for category boundary id 
					setLastCategoryMessageIdScanned(category, maxItem);
				}catch(Exception e){
					e.printStackTrace(System.err);
					// Any failure, such as a query returning null, aborts the whole scan: the
					// failing category keeps its old boundary and later categories are not
					// visited, while earlier ones have already stored their new boundaries.
					throw new HotdogedException("Error getting address book item list: " + e.getMessage());
				}finally{
					if(null != cr && !cr.isClosed()){
						cr.close();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Stores last item id for category in shared preferences
	 * @param category
	 * @param maxItem
	 */
	private void setLastCategoryMessageIdScanned(String category,
			int maxItem) {
		// Uses the same key prefix as getLastCategoryMessageIdScanned, giving one int per category
		// name.
		com.jalrotec.hotdoged.Utils.setIntPrefValue(getContext(), 
				"last_ab_scanned_id_" + category,
				maxItem);		
	}

	/**
	 * Return max item id in content provider for category
	 * @param category
	 * @return
	 * @throws HotdogedException 
	 */
	private int getLastItemId(String category) throws HotdogedException {
		Cursor cr = null;
		int maxItem;
		try {			
			Uri contentUri = Uri.parse("content://com.jalrotec.hotdoged.provider/" + category + "/items");
			cr = getContext().getContentResolver().query(
					contentUri, new String[]{
							"max(_id)"}, 
							null, null, null);
			// maxItem stays -1 only when the cursor comes back with no row at all.
			if(cr.moveToFirst()){
				maxItem = cr.getInt(0);
			}
			else{
				maxItem = -1;
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
			throw new HotdogedException("Error getting last item id for category " + category + ": " +
					e.getMessage());
		}finally{
			if(null != cr && !cr.isClosed()){
				cr.close();
			}
		}
		return maxItem;
	}
	
	/**
	 * Last item id scanned for category
	 * @param category
	 * @return
	 */
	private int getLastCategoryMessageIdScanned(String category) {		
		return com.jalrotec.hotdoged.Utils.getIntPrefValue(getContext(), 
				"last_ab_scanned_id_" + category,
				-1);
	}

	private void fillItemGeneral(ABItem result, Cursor cr) {
		result.name = cr.getString(0);
		result.address = cr.getString(1);
	}

	private void fillItemFromNNTP(ABItem result, Cursor cr) {
		String from_name = cr.getString(0);
		// Both the address and the name are parsed out of the same from_name value.
		result.address = Utils.extractAddressFromHeaderField(from_name);
		result.name = Utils.extractNameFromHeaderField(from_name);
	}

	/**
	 * Trims name/address of the item, substituting defaults for missing values
	 * 
	 * @param item
	 */
	private void normalizeItem(ABItem item) {
		// After this step every item has a non-null name and address, so callers need no null
		// checks.
		if (null != item.name) {
			item.name = item.name.trim();
		} else {
			item.name = NO_NAME;
		}
		if (null != item.address) {
			item.address = item.address.trim();
		} else {
			item.address = "";
		}
	}
	

}
