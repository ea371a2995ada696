/*
 * Declares one operation that takes an AreaList and may fail with HotdogedException.
 */
package com.jalrotec.area;

import com.jalrotec.hotdoged.export.HotdogedException;

public interface AreaListParser {
	public abstract void parse(AreaList areaList)
			throws HotdogedException;
}
