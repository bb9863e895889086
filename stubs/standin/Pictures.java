// Stand-in for the pictures a camera makes (part of the PTP camera stand-in PtpCamera): JPEGs
// drawn here, a CR2 around one, and Canon's EVF live-view data set.
package standin;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The camera's pictures, made on demand.
 */
final class Pictures {
    private Pictures() {
    }

    /** A real JPEG: a colour gradient that differs with seed. */
    static byte[] jpeg(int width, int height, int seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | (seed * 47) & 0xFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toByteArray();
    }

    /**
     * A minimal CR2: TIFF header with IFD0 at 16, "CR" 2 0 at bytes 8..11, and IFD0 giving width,
     * height, orientation and the JPEG as its strip.
     */
    static byte[] cr2(byte[] jpeg, int width, int height) {
        int entries = 5;
        int jpegOffset = 16 + 2 + entries * 12 + 4;
        return new PtpCamera.Out().u8('I').u8('I').u16(42).u32(16).u8('C').u8('R').u8(2).u8(0).u32(0)
                .u16(entries)
                .u16(0x100).u16(4).u32(1).u32(width)
                .u16(0x101).u16(4).u32(1).u32(height)
                .u16(0x111).u16(4).u32(1).u32(jpegOffset)
                .u16(0x112).u16(3).u32(1).u32(1)
                .u16(0x117).u16(4).u32(1).u32(jpeg.length)
                .u32(0)
                .bytes(jpeg).toByteArray();
    }

    /**
     * One Canon EVF data set, blocks [u32 size][u32 type][payload]: the live-view JPEG (1), the
     * canvas size in sensor units (0xE), the zoomed area's position (5), the roll in hundredths of
     * a degree (0x10: -, -, roll, pitch) and one focus box (8: count, then type, -, left, top,
     * width, height; type 0x11 when focused shows green, 0x01 white).
     */
    static byte[] evfData(int seed, boolean focused, int[] zoomPosition, int roll) {
        byte[] image = jpeg(640, 424, seed);
        return new PtpCamera.Out().u32(8 + image.length).u32(1).bytes(image)
                .u32(16).u32(0xE).u32(6000).u32(4000)
                .u32(16).u32(5).u32(zoomPosition[0]).u32(zoomPosition[1])
                .u32(24).u32(0x10).u32(0).u32(0).u32(roll).u32(0)
                .u32(36).u32(8).u32(1).u32(focused ? 0x11 : 0x01).u32(0).u32(2700).u32(1800).u32(600).u32(400)
                .toByteArray();
    }
}
