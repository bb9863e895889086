/*
 * Single-method callback receiving a short result, as passed to sendSimpleOperation.
 */
package app.camera;

public interface ValueCallback {
	public void accept(short result);
}
