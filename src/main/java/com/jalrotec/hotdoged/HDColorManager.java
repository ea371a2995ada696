/*
 * Loads one named color theme from an XML asset into color fields that callers read through
 * getters. The two-argument constructor takes the theme name from the default shared preferences,
 * falling back to "white", and passes it to the three-argument constructor. That constructor opens
 * the asset, parses it with parseXML and finds the first "theme" element whose name attribute
 * matches, then hands that element's children to parseThemeSettings. parseThemeSettings maps each
 * child's tag name to a field and converts its "value" attribute with Color.parseColor, or into
 * lists for the quoted-text entries. Failing to open, parse or find the theme throws
 * HotdogedException.
 */
package com.jalrotec.hotdoged;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalrotec.hotdoged.export.HotdogedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HDColorManager {

	private static final String TAG = "HDColorManager";

	/**
	 * A color the theme does not list keeps the int default 0, which as an Android color is fully
	 * transparent.
	 */
	private int bgColor1;
	private int bgColor2;
	// background color when the item is selected/clicked:
	private int bgColorSelected;
	// text color when selected/clicked
	private int fgColorSelected;
	// normal text color content:
	private int fgColorUnSelected;
	// link text color:
	private int fgLinkColor;
	private int bgMessageColor;
	private int fgMessageColor;
	
	/**
	 * Filled only from the fgcolorselpositive, fgcolorselnegative, fgcolorunselpositive and
	 * fgcolorunselnegative tags, and read through the getters at the end of the class.
	 */
	private int fgColorSelectedPositive;
	private int fgColorSelectedNegative;
	private int fgColorUnSelectedPositive;
	private int fgColorUnSelectedNegative;

	// color names for quoted text:
	private ArrayList<String> quotedTextViewColorsNames = null;
	// color for quoted text when it's selected for Edit Window:
	private ArrayList<Integer> quotedTextEditColors = null;
	// colors for quoted text in View Window, these are the actual colors:
	private ArrayList<Integer> quotedTextViewColors = null;

	public int getFgLinkColor() {
		return fgLinkColor;
	}

	/**
	 * Returns the field itself, so callers share the list; it stays null if the theme had no
	 * quotedtextview tag.
	 */
	public ArrayList<String> getQuotedTextViewColorsNames() {
		return quotedTextViewColorsNames;
	}

	/**
	 * Null unless the theme has a quotedtextedit tag.
	 */
	public ArrayList<Integer> getQuotedTextEditColors() {
		return quotedTextEditColors;
	}
	
	public ArrayList<Integer> getQuotedTextViewColors() {
		return quotedTextViewColors;
	}

	public int getBgMessageColor() {
		return bgMessageColor;
	}

	public int getFgColorUnSelected() {
		return fgColorUnSelected;
	}

	public int getFgColorSelected() {
		return fgColorSelected;
	}

	public int getBgColor1() {
		return bgColor1;
	}

	public int getBgColor2() {
		return bgColor2;
	}

	public int getBgColorSelected() {
		return bgColorSelected;
	}

	public int getFgMessageColor() {
		return fgMessageColor;
	}

	/**
	 * Reads the "theme" preference on every construction, so a new instance picks up a changed
	 * theme while existing instances keep their colors.
	 */
	public HDColorManager(Context context, String xmlFileName)
			throws HotdogedException {

		this(context, xmlFileName, PreferenceManager
				.getDefaultSharedPreferences(context)
				.getString("theme", "white")); // get the current theme name from
												// shared preferences

	}

	// initializes the color settings from the given theme in the XML asset file
	public HDColorManager(Context context, String xmlFileName,
			String currentTheme) throws HotdogedException {

		InputStream is;
		AssetManager assetManager = context.getAssets();

		// An asset that cannot be opened is reported as HotdogedException carrying the IOException
		// message.
		try {
			is = assetManager.open(xmlFileName);
		} catch (IOException e) {
			throw new HotdogedException("Error parsing XML file: "
					+ e.getMessage());
		}

		// parseXML returns null instead of throwing, so the null check below is the only signal of
		// a parse failure.
		Document document = parseXML(is);

		if (document == null) {
			throw new HotdogedException("Error parsing XML file: "
					+ xmlFileName);
		}

		// Matches "theme" elements at any depth, in document order.
		NodeList nodelist = document.getElementsByTagName("theme");
		Node node = null;
		String theme = null;

		for (int i = 0; i < nodelist.getLength(); i++) {
			node = nodelist.item(i);
			// Reset for each node so that a theme without a name attribute cannot inherit the
			// previous node's name and match by mistake.
			theme = null;
			if (node.hasAttributes()) {
				// TODO: check if it really needs to be a for loop, why not a
				// simple if ?
				for (int j = 0; j < node.getAttributes().getLength(); j++) {
					Node tempNode = node.getAttributes().item(j);
					String name = tempNode.getNodeName();
					String value = tempNode.getNodeValue();
					if (name != null && value != null) {
						if (name.equals("name")) {
							theme = value;
						}
					}
				}
			}
			// The first matching theme wins: with two themes named "dark", only the first is read,
			// because the return below ends the scan.
			if (theme != null && theme.equals(currentTheme)) {
				Log.d(TAG, "Theme '" + theme + "' found.");
				// Whitespace text between tags also counts as a child, so a theme holding only
				// whitespace passes this check and simply sets no colors.
				if (node.hasChildNodes()) {
					// go through the color settings, retrieving them
					parseThemeSettings(node.getChildNodes());
				} else {
					throw new HotdogedException("Theme '" + theme
							+ "' does not contain colors.");
				}
				return;
			}
		}

		// Reached only when no theme element carried a matching name.
		throw new HotdogedException("Theme '" + currentTheme
				+ "' not found in " + xmlFileName);
	}

	/**
	 * Later tags override earlier ones with the same name, and unknown tags are skipped. An
	 * invalid color string makes Color.parseColor throw IllegalArgumentException, which leaves the
	 * constructor unwrapped.
	 */
	private void parseThemeSettings(NodeList nodes) {

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue; // skip non-elements like comments

			String curColor = node.getNodeName();

			if ((curColor != null) && (node.hasAttributes())) {
				for (int j = 0; j < node.getAttributes().getLength(); j++) {
					Node tempNode = node.getAttributes().item(j);
					String name = tempNode.getNodeName();
					String value = tempNode.getNodeValue();
					if (name != null && value != null) {
						// Only the "value" attribute is read; other attributes on a color tag are
						// ignored.
						if (name.equals("value")) {
							String color = value;

							if (curColor.equals("bgcolor1"))
								bgColor1 = Color.parseColor(color);
							else if (curColor.equals("bgcolor2"))
								bgColor2 = Color.parseColor(color);
							else if (curColor.equals("bgcolorsel"))
								bgColorSelected = Color.parseColor(color);
							else if (curColor.equals("fgcolorsel"))
								fgColorSelected = Color.parseColor(color);
							else if (curColor.equals("fgcolorunsel"))
								fgColorUnSelected = Color.parseColor(color);
							else if (curColor.equals("fglinkcolor"))
								fgLinkColor = Color.parseColor(color);
							else if (curColor.equals("bgmessagecolor"))
								bgMessageColor = Color.parseColor(color);
							else if (curColor.equals("fgmessagecolor"))
								fgMessageColor = Color.parseColor(color);
							else if (curColor.equals("quotedtextedit"))
								quotedTextEditColors = parseColorArray(color);
							else if (curColor.equals("quotedtextview")) {
								// Both lists come from the same string in the same order, so index
								// i of each refers to one color: "#ff0000, #00ff00" gives names
								// ["#ff0000", "#00ff00"] and the two matching ints.
								quotedTextViewColors = parseColorArray(color);
								quotedTextViewColorsNames = parseColorArrayNames(color);
							} else if (curColor.equals("fgcolorselpositive"))
								fgColorSelectedPositive = Color.parseColor(color);
							else if (curColor.equals("fgcolorselnegative"))
								fgColorSelectedNegative = Color.parseColor(color);
							else if (curColor.equals("fgcolorunselpositive"))
								fgColorUnSelectedPositive = Color.parseColor(color);
							else if (curColor.equals("fgcolorunselnegative"))
								fgColorUnSelectedNegative = Color.parseColor(color);
						}
					}
				}
			}
		}
	}

	// receives a string of color codes, separated by commas and
	// returns a list of Integer color values
	private ArrayList<Integer> parseColorArray(String colorStr) {
		ArrayList<Integer> rc = new ArrayList<Integer>();
		String[] colors;
		if (colorStr != null) {
			// The regex drops spaces around commas only: "#ff0000 , #00ff00" gives two entries,
			// but leading or trailing spaces on the whole string stay and would make parseColor
			// throw. An empty string yields one empty entry, which parseColor rejects.
			colors = colorStr.split(" *, *");
			for (int i = 0; i < colors.length; i++) {
				rc.add(Color.parseColor(colors[i]));
			}
		}
		return rc;
	}

	// receives a string of color codes, separated by commas and
	// returns a list of strings, containing the color codes
	private ArrayList<String> parseColorArrayNames(String colorStr) {
		ArrayList<String> rc = new ArrayList<String>();
		String[] colors;
		if (colorStr != null) {
			// Same split as parseColorArray, so the entries line up index for index with the int
			// list.
			colors = colorStr.split(" *, *");
			for (int i = 0; i < colors.length; i++) {
				rc.add(colors[i]);
			}
		}
		return rc;
	}

	/**
	 * Builds a non-validating parser that is not namespace-aware. Any exception from setup or
	 * parsing is printed and turns into a null return.
	 */
	public static Document parseXML(InputStream source) {

		DocumentBuilder db;
		Document document = null;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			dbf.setValidating(false);
			db = dbf.newDocumentBuilder();
			document = db.parse(source);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return document;
	}
	
	public int getFgColorSelectedPositive() {
		return fgColorSelectedPositive;
	}

	public int getFgColorSelectedNegative() {
		return fgColorSelectedNegative;
	}

	public int getFgColorUnSelectedPositive() {
		return fgColorUnSelectedPositive;
	}

	public int getFgColorUnSelectedNegative() {
		return fgColorUnSelectedNegative;
	}

}
