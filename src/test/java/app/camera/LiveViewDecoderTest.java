/*
 * Checks the live-view decoders on frames built in memory: Canon EVF data sets with a JPEG block
 * and focus boxes, a raw YUV Canon frame, and Sony image and frame-info packets. The jpeg, le and
 * evf helpers build the inputs. Robolectric with native graphics gives real Bitmap encoding and
 * decoding, so the tests can assert image sizes, pixel values and focus-box fields.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Frame parsing of the live-view drivers: Canon EVF data sets and Sony live-view packets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewDecoderTest {

    /**
     * Draws a diagonal of coloured pixels, so the JPEG is not a flat image; the tests check only
     * its dimensions.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            bitmap.setPixel(x, x * height / width, 0xFFFF0000 | (x * 7919 & 0xFFFF));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** An EVF data set after `lead` bytes of header: the JPEG block, the canvas and two focus boxes. */
    private static byte[] evf(int lead, byte[] image) {
        // Size is lead, plus an 8-byte image block header and the image, a 16-byte canvas block,
        // and a 60-byte focus block (12 bytes of header plus two boxes of 24). The first int holds
        // lead.
        ByteBuffer b = le(lead + 8 + image.length + 16 + 60).putInt(lead);
        // The header bytes after the first int stay zero.
        b.position(lead);
        // Image block: u32 size including its 8-byte header, u32 value 1, then the JPEG bytes.
        b.putInt(8 + image.length).putInt(1).put(image);
        // Canvas block of 16 bytes; the 6000 in it is what getPreviewWidth must return.
        b.putInt(16).putInt(0xE).putInt(6000).putInt(4000);
        b.putInt(60).putInt(8).putInt(2);
        // Two boxes of six ints each. The test expects the first to come out Green with left 2700
        // and scaleX 10, and the second White with scaleY 5.
        b.putInt(0x11).putInt(0).putInt(2700).putInt(1800).putInt(600).putInt(400);
        b.putInt(0x01).putInt(0).putInt(100).putInt(100).putInt(0).putInt(0);
        return b.array();
    }

    @Test
    public void canonJpegFramesWithTheirFocusBoxes() {
        LiveViewDecoder decoder = new DefaultLiveViewDecoder(null);
        byte[] image = jpeg(320, 212);
        // image block first, after a header block, and after a header of unexpected size
        for (int lead : new int[]{0, 0x40, 0x44}) {
            byte[] frame = evf(lead, image);
            // For lead 0x44, the first int is rewritten to 4, so it no longer matches the lead,
            // and the frame is padded with zeros far past the focus block.
            if (lead == 0x44) {
                frame[0] = 4;
                frame = java.util.Arrays.copyOf(frame, lead + 10100 + image.length);
            }
            ThumbnailData data = decoder.createCodec(frame, false, true);
            assertEquals("lead " + lead, 320, data.getBitmap().getWidth());
            assertEquals(212, data.getBitmap().getHeight());
            assertEquals(6000, data.getPreviewWidth());
            assertEquals(2, data.getFocusBoxes().size());
            ThumbnailData.FocusBox box = data.getFocusBoxes().get(0);
            assertEquals(ThumbnailData.BoxColor.Green, box.color);
            assertEquals(2700, box.left);
            assertEquals(10f, box.scaleX, 0.001f);
            assertEquals(ThumbnailData.BoxColor.White, data.getFocusBoxes().get(1).color);
            assertEquals(5f, data.getFocusBoxes().get(1).scaleY, 0.001f);
        }
    }

    @Test
    public void canonRawYuvFrameAndShortFrames() {
        LiveViewDecoder decoder = new DefaultLiveViewDecoder(null);
        // 4 x 2 pixels of U Y0 V Y1 from byte 40; the first int bounds the pixel data at 40 before it
        ByteBuffer b = le(104).putInt(104);
        // The ints at 12, 16 and 32 hold 4, 2 and 2; the asserts expect a 4 by 2 bitmap with no
        // focus boxes.
        b.putInt(12, 4).putInt(16, 2).putInt(32, 2);
        b.position(40);
        // Sixteen bytes make two rows of 8, four U Y0 V Y1 groups in all; every U and V byte
        // except the first group's is zero.
        b.put(new byte[]{0, 100, 40, 100, 0, (byte) 0x80, 0, 0x40, 0, 0, 0, 0, 0, (byte) 255, 0, 1});
        ThumbnailData data = decoder.createCodec(b.array(), false, false);
        Bitmap bitmap = data.getBitmap();
        assertEquals(4, bitmap.getWidth());
        assertEquals(0xFF914D64, bitmap.getPixel(0, 0));
        assertEquals(0xFF808080, bitmap.getPixel(2, 0));
        assertEquals(0xFF404040, bitmap.getPixel(3, 0));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(2, 1));
        assertEquals(0, data.getFocusBoxes().size());

        // A zero-filled 100-byte frame and a null frame must both give null rather than throw.
        assertNull(decoder.createCodec(new byte[100], false, false));
        assertNull(decoder.createCodec(null, false, false));
    }

    @Test
    public void sonyImageAndFrameInfoPackets() {
        ExifThumbnailDecoder decoder = new ExifThumbnailDecoder(null);
        byte[] image = jpeg(160, 120);
        byte[] packet = new byte[136 + image.length];
        // Byte 1 set to 1 marks the image packet, bytes 12 to 14 hold the JPEG length big-endian
        // in 24 bits, and the JPEG starts at 136.
        packet[1] = 1;
        packet[12] = (byte) (image.length >> 16);
        packet[13] = (byte) (image.length >> 8);
        packet[14] = (byte) image.length;
        System.arraycopy(image, 0, packet, 136, image.length);
        assertEquals(160, decoder.createCodec(packet, false, false).getBitmap().getWidth());

        // frame info: two records of 16 bytes, the first selected at level 1, the second not
        ByteBuffer info = ByteBuffer.allocate(136 + 32);
        // Byte 1 is 2, with a u16 record count of 2 at 18 and a record size of 16 at 20. allocate
        // gives big-endian order here, unlike the Canon frames.
        info.put(1, (byte) 2).putShort(18, (short) 2).putShort(20, (short) 16);
        info.position(136);
        // First record: four u16 values, then 1 and 1 in its two flag bytes.
        info.putShort((short) 1000).putShort((short) 2000).putShort((short) 3000).putShort((short) 4500).put((byte) 1).put((byte) 1);
        info.position(152);
        // The second record ends with 0, so only one box is expected.
        info.putShort((short) 0).putShort((short) 0).putShort((short) 10).putShort((short) 10).put((byte) 1).put((byte) 0);
        ThumbnailData data = decoder.createCodec(info.array(), false, false);
        assertEquals(1, data.getFocusBoxes().size());
        assertEquals(1000, data.getFocusBoxes().get(0).left);
        assertEquals(5f, data.getFocusBoxes().get(0).scaleX, 0.001f);
        assertEquals(4f, data.getFocusBoxes().get(0).scaleY, 0.001f);

        // A packet one byte shorter than the 136-byte header gives null.
        assertNull(decoder.createCodec(new byte[135], false, false));
    }
}
