/*
 * Pins live view to quality index 0 and the high-resolution output value, whatever highRes was
 * passed at construction.
 */
package app.camera;

import ptp.CommandChannel;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;

import app.properties.CameraValue;

/**
 * Protocol for High Res Live View
 */
class HighResProtocol extends BaseProtocol {

    /**
     * The flag is still stored for inherited methods; only readRawData and closeSession ignore it
     * in this class.
     */
    HighResProtocol(boolean highRes)
    {
        super(highRes);
    }

    //High quality
    @Override
    public byte[] readRawData(CommandChannel c) throws CameraErrorException, DeviceException, TransportException
    {
        return c.getLiveViewData(0);
    }

    @Override
    public void closeSession(CommandChannel c) throws TransportException, DeviceException, CameraErrorException
    {
        c.setPropertyValue((short) 0xD1B0, CameraValue.EvfOutput_HighRes.code);
    }

}
