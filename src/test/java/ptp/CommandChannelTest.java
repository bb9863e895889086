package ptp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.PrefsStore;
import app.solnevia.BufferAccessor;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PtpCamera;
import standin.PtpIpCameraServer;

/**
 * Standard PTP events on the PTP/IP event connection (the generic cameras' event path), against
 * the camera stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandChannelTest {
    private PtpCamera camera;
    private PtpIpCameraServer server;
    private Connection connection;

    @Before
    public void setUp() throws Exception {
        camera = new PtpCamera();
        server = new PtpIpCameraServer(camera, 0);
        server.start();
        PrefsStore.setContext(RuntimeEnvironment.getApplication());
        PrefsStore.putPreference("prefPtpPort", String.valueOf(server.getPort()));
        connection = Connection.open(InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() {
        connection.disconnect();
        server.stop();
    }

    private CommandChannel connect() throws Exception {
        connection.handshake(null, "CommandChannelTest", null);
        assertTrue(connection.isConnected());
        assertEquals(PtpCamera.MODEL, connection.getInfo());
        return new CommandChannel(connection, 65);
    }

    @Test
    public void captureRaisesObjectAddedEvents() throws Exception {
        CommandChannel channel = connect();
        channel.sendOperation((short) 0x100E, new int[]{0, 0}, -1);

        List<BufferAccessor> events = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; events.isEmpty() && System.currentTimeMillis() < end; ) {
            events.addAll(channel.readEvents());
            Thread.sleep(10);
        }
        assertEquals(1, events.size());
        assertEquals(0x4002, events.get(0).readShortLE(0));
        int handle = events.get(0).readIntLE(2);
        assertTrue(channel.getAllObjectHandles().contains(handle));

        List<BufferAccessor> records = channel.getEvents();
        assertEquals(1, records.size());
        assertEquals(0xC181, records.get(0).readIntLE(4));
        assertEquals(handle, records.get(0).readIntLE(8));
    }
}
