/*
 * Adds nothing to LiveViewDecoder; all decoding and camera operations are inherited.
 */
package app.camera;

public class DefaultLiveViewDecoder extends LiveViewDecoder {

    DefaultLiveViewDecoder(CameraSession camera)
    {
        super(camera);
    }

}
