/*
 * Holds a named mode with a selected index, option strings and integer option indices; nothing
 * ties the two lists' lengths.
 */
package app.camera.data;

import java.util.ArrayList;

/**
 * 相机属性
 */
public class ModeSettings {

	public String name = "";
	public int index = 0;
	public ArrayList<String> options = new ArrayList<String>();
	public ArrayList<Integer> optionIndices = new ArrayList<Integer>();
	
}
