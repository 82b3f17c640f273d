package org.evdatec.bertplugin;

/**
 * Plug-in wide state shared by the view and the builder.
 */
public class BertPlugin {

	/**
	 * Set by the view's Reset: the next Randoop run is a quick one. BertBuilder clears it.
	 */
	public static boolean ignore = false;
}
