/*
 * Pairs a label, empty by default, with a list of string items.
 */
package app.camera.data;

import java.util.ArrayList;

/**
 * 相机属性
 */
public class NamedValues {

	public String label = "";
	public ArrayList<String> items = new ArrayList<String>();
	
}
