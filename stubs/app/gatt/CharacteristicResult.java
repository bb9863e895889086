/*
 * Stand-in for the Bluetooth LE library behind app.gatt (served by no Maven registry): the outcome
 * of a GATT read, write or notification change.
 */
package app.gatt;

public enum CharacteristicResult {
    SUCCESS, FAILURE;

    static CharacteristicResult of(int gattStatus) {
        return gattStatus == 0 ? SUCCESS : FAILURE;
    }
}
