/*
 * Pins live view to quality index 1 and the low-resolution output value, whatever highRes was
 * passed at construction.
 */
package app.camera;

import ptp.CommandChannel;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;

import app.properties.CameraValue;

/**
 * Protocol for Low Res Live View
 */
class LowResProtocol extends BaseProtocol {

    /**
     * The flag is still stored for inherited methods; only readRawData and closeSession ignore it
     * in this class.
     */
    LowResProtocol(boolean highRes)
    {
        super(highRes);
    }

    //Low quality
    @Override
    public byte[] readRawData(CommandChannel c) throws CameraErrorException, DeviceException, TransportException
    {
        return c.getLiveViewData(1);
    }

    @Override
    public void closeSession(CommandChannel c) throws TransportException, DeviceException, CameraErrorException
    {
        c.setPropertyValue((short) 0xD1B0, CameraValue.EvfOutput_LowRes.code);
    }

}
