/*
 * Single-method callback that receives a list of tree items.
 */
package com.jalrotec.hotdoged.v.tree;

import java.util.ArrayList;

public interface TreeIdDeterminator {
	public void treeDeterminator(ArrayList<? extends AbstractTreeItem> data);
}
