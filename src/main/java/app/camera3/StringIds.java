/*
 * Holds three int constants labelled as resource identifiers.
 */
package app.camera3;

/** Resource identifiers. */
public final class StringIds {
  public static final int idFirst = 2131492939;
  public static final int idSecond = 2131492949;
  public static final int idThird = 2131492950;
}
