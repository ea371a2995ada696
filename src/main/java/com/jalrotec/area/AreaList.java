package com.jalrotec.area;

/**
 * Target of AreaListParser.parse; no member is used yet.
 */
public class AreaList {
}
