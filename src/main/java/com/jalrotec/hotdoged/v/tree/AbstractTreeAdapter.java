/*
 * Turns a flat list of items linked by parent ids into a depth-first ordered list for a ListView,
 * with each item's level set to its depth. The constructor copies the input, breaks two-item
 * parent loops, sorts with sortAsTree and then passes the list to an optional TreeIdDeterminator.
 * Subclasses draw rows in fillInView and may call removeHiddenItems to drop hidden items and lift
 * their descendants.
 */
package com.jalrotec.hotdoged.v.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;

public abstract class AbstractTreeAdapter extends BaseAdapter {
	
	/**
	 * Items to show in the tree list
	 */
	private  ArrayList<AbstractTreeItem> items = new ArrayList<AbstractTreeItem>();

	/**
	 * LayoutInflater for getView() creation
	 */
	private LayoutInflater lInflater;
	
	/**
	 * Adapter context
	 */
	protected final Context context;

	/**
	 * Layout resource id to inflate for getView()
	 */
	private final int resourceId;


	/**
	 * Create tree adapter. Mutual parent loops between two items are split before sorting.
	 * @param items
	 * @throws TreeAdapterException 
	 */
	public AbstractTreeAdapter(Context context, ArrayList<AbstractTreeItem> items, int resourceId, TreeIdDeterminator treeIdDeterminator) throws TreeAdapterException{
		super();
		this.context = context;
		// The adapter keeps its own list, but the item objects are shared with the caller, so
		// level and parent changes made here show on the caller's items.
		this.items.addAll(items);
		// Runs before sorting, because items in a mutual parent loop never reach a root and
		// sortAsTree would drop them.
		splitLoops(this.items);
		
		reSort();
		if(treeIdDeterminator != null){
			treeIdDeterminator.treeDeterminator(this.items);
		}
		this.resourceId = resourceId;
		lInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/** 
	 * Sort initial items in the tree-like order
	 * @throws TreeAdapterException 
	 */
	public void reSort() throws TreeAdapterException {
		items = sortAsTree(items);
	}

	/**
	 * Split parent loops by setting parent_id of mutually referring items to the default value.
	 * @param items
	 */
	private void splitLoops(ArrayList<AbstractTreeItem> items) {
		if(items != null && items.size() >= 1){
			for(AbstractTreeItem item : items){
				if(item.getParent_id() == -1L) continue;
				//try to find item's parent
				AbstractTreeItem parentItem = getItemById(item.getParent_id());
				// Only direct pairs are handled. If A's parent is B and B's parent is A, A becomes
				// a root, and B then stays A's child.
				if(parentItem != null && parentItem.getParent_id() == item.get_id()) {
					item.setParent_id(-1L);
				}
			}
		}
	}

	/**
	 * Starts from the items whose parent id is -1 and inserts descendants after their parents.
	 * Items whose parent chain does not lead to such a root are left out of the result.
	 */
	public ArrayList<AbstractTreeItem> sortAsTree(ArrayList<AbstractTreeItem> items) throws TreeAdapterException{
		if(items == null) throw new TreeAdapterException("sortAsTree(): items is null");
		long rootParentId = -1L;
		ArrayList<AbstractTreeItem> sortedItems = (ArrayList<AbstractTreeItem>) findItemsByParentId(items, rootParentId);
		fillChildItems(sortedItems, items, 1);
		return sortedItems;
	}
	
	/**
	 * Remove hidden items from items and relevel items.
	 * @throws TreeAdapterException 
	 */
	protected void removeHiddenItems() throws TreeAdapterException {
		if(items == null) throw new TreeAdapterException("removeHiddenItems(): items is null");
		ArrayList<AbstractTreeItem> newItems = new ArrayList<AbstractTreeItem>(items.size());
		ArrayList<AbstractTreeItem> backupItems = new ArrayList<AbstractTreeItem>(items); 
		for(int i = 0; i < backupItems.size(); i++){
			AbstractTreeItem item = backupItems.get(i);
			if(item != null && !item.isHidden()){
				newItems.add(item);
			}else if(item.isHidden()){
				//relevel childs
				int startingLevel = item.getLevel();
				int startIndex = i+1;
				for(int j = startIndex; j < items.size(); j++){
					AbstractTreeItem childItem = items.get(j);
					if(childItem.getLevel() > startingLevel){
						int curLevel = childItem.getLevel()-1;
						// For a hidden root at level 0 whose children sit at levels 1, 2 and 1,
						// the results are 0, 1 and 1. The first child drops to 0, and the later
						// child, which would also reach 0, is set to startingLevel+1.
						if(curLevel <= 0){
							if(j == startIndex) curLevel = 0;
							else curLevel = startingLevel+1;
						}
						childItem.setLevel(curLevel);
					}else{
						break;
					}
				}
			}
		}
		items.clear();
		items.addAll(newItems);
	}
	
	/**
	 * Insert all child items after their parents, recursively, setting their levels.
	 * @param sortedItems
	 * @param items
	 * @param newLevel
	 * @return
	 * @throws TreeAdapterException 
	 */
	private ArrayList<AbstractTreeItem> fillChildItems(ArrayList<AbstractTreeItem> sortedItems, ArrayList<AbstractTreeItem> items, int newLevel) throws TreeAdapterException{
		// Iterates over a copy because children are inserted into sortedItems during the loop.
		// addition shifts each insertion past the rows already added. For roots [A, B] where A has
		// children [C, D], the result is [A, C, D, B], and B's children then go in at index 4.
		ArrayList<AbstractTreeItem> backupItems = new ArrayList<AbstractTreeItem>(sortedItems); 
		int addition = 0;
		for(int i=0; i < backupItems.size(); i++){
			AbstractTreeItem currentItem = backupItems.get(i);
			// newLevel is one more than the depth, so roots get level 0 and their children level
			// 1.
			currentItem.setLevel(newLevel-1);
			ArrayList<AbstractTreeItem> subItems = (ArrayList<AbstractTreeItem>)findItemsByParentId(items, currentItem.get_id());
			if(subItems.size() > 0){
				fillChildItems(subItems, items, newLevel+1);
				sortedItems.addAll(i+1+addition, subItems);
				addition+=subItems.size();
			}
		}
		return sortedItems;
	}
	
	/**
	 * return sorted list of the items with specified parent_id.
	 * @param items
	 * @param parent_id
	 * @return
	 * @throws TreeAdapterException 
	 */
	public static ArrayList<? extends AbstractTreeItem> findItemsByParentId(ArrayList<? extends AbstractTreeItem> items, long parent_id) throws TreeAdapterException{
		try{
			ArrayList<AbstractTreeItem> newItems = new ArrayList<AbstractTreeItem>();
			for(AbstractTreeItem item : items){
				if(item.getParent_id() == parent_id){
					newItems.add(item);
				}
			}
			// Siblings follow the items' natural ordering. Any failure here, including a null
			// list, is rethrown as TreeAdapterException.
			Collections.sort(newItems);
			return newItems;
		}catch(Exception e){
			throw new TreeAdapterException("findItemsByParentId(): "+e.getLocalizedMessage());
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return ((AbstractTreeItem) getItem(position)).get_id();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			view = lInflater.inflate(resourceId, parent, false);
		}
		try {
			return fillInView(position, view, parent);
		} catch (TreeAdapterException e) {
			// getView cannot throw checked exceptions, so a failure while filling a row is
			// rethrown unchecked.
			throw new IllegalStateException(e.getLocalizedMessage());
		}
	}
	
	public abstract View fillInView(int position, View view, ViewGroup parent) throws TreeAdapterException;
	
	@Override
	public String toString() {
		String s = "";
		if(items == null || items.size() == 0){
			s = "[empty]";
		}else{
			for(AbstractTreeItem item : items){
				s+="Item [" + item.toString() +"], "; 
			}
		}
		return s;
	}

	public AbstractTreeItem getItemById(long id){
		for(AbstractTreeItem item : items){
			if(item.get_id() == id) return item;
		}
		return null;
	}

	public int getPositionById(long id) {
		for(int i=0; i < getCount(); i++){
			if(((AbstractTreeItem)getItem(i)).get_id() == id) return i;
		}
		return -1;
	}

	/**
	 * Changes parent ids without re-sorting. With onlyOne false, every item carrying objectId is
	 * updated; otherwise only the first one is.
	 */
	public static void setParentId(ArrayList<? extends AbstractTreeItem> items, long objectId, long newParentId, boolean onlyOne) {
		if(items != null){
			for(AbstractTreeItem item : items){
				if(item.get_id() ==  objectId){
					item.setParent_id(newParentId);
					if(onlyOne) break;
				}
			}
		}
	}
	
}
