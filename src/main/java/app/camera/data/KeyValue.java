/*
 * Holds one key and its value as two public strings, both null until set.
 */
package app.camera.data;

public class KeyValue {
    public String key;
    public String value;
}
