package app.camera;

import app.session.CameraSession;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;

import app.properties.CameraValue;

/**
 * Protocol for High Res Live View
 */
class HighResProtocol extends BaseProtocol {

    HighResProtocol(boolean highRes)
    {
        super(highRes);
    }

    //High quality
    @Override
    public byte[] readThumbnail(CameraSession c) throws CameraErrorException, DeviceException, TransportException
    {
        // Always mode 0, whatever highRes was passed in.
        return c.getLiveViewData(0);
    }

    @Override
    public void closeSession(CameraSession c) throws TransportException, DeviceException, CameraErrorException
    {
        // Always restores the high res output, whatever highRes was passed in.
        c.setPropertyValue((short) 0xD1B0, CameraValue.EvfOutput_HighRes.value);
    }

}
