/*
 * Behaves like BaseProtocol, except that when highRes is false each folder listing waits four
 * seconds before querying the camera.
 */
package app.camera;

import ptp.CommandChannel;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;

import java.util.List;

class DelayedProtocol extends BaseProtocol {

    DelayedProtocol(boolean highRes)
    {
        super(highRes);
    }

    @Override
    public List<Integer> getHandlesInFolder(CommandChannel c, int folderHandle) throws CameraErrorException, DeviceException, TransportException
    {
        if (!highRes) {
            try {
                // An interrupt ends the wait early; the stack trace is printed and the listing
                // still runs.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return super.getHandlesInFolder(c, folderHandle);
    }

}
