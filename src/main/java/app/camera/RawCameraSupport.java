/*
 * RawImageSupport variant that treats two specific property codes as ignored.
 */
package app.camera;

class RawCameraSupport extends RawImageSupport {
    @Override
    public boolean hasIgnoredProperties(short prop) {
        return prop == 20508 ||
                prop == 20490;
    }
}
