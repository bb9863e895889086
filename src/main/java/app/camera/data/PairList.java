/*
 * Holds a current key-value pair, empty strings by default, plus a list of earlier pairs.
 */
package app.camera.data;

import java.util.ArrayList;

public class PairList {
	public Pair current = new Pair("", "");
	public ArrayList<Pair> history = new ArrayList<Pair>();
	public static class Pair {
		public String key;
		public String value;
		public Pair(String k, String v){
			key = k;
			value = v;
		}
	}
}
