/*
 * Turns raw live-view buffers into a bitmap plus overlay data, and reports camera capabilities
 * from the session's supported operations. createCodec finds an embedded JPEG block at the
 * header's offset, at offset 0 or by scanning, and decodes it. It then walks the typed blocks that
 * follow to collect focus boxes, canvas size, image offsets, a rectangle, contrast, saturation and
 * tone curves. When no JPEG is found, it converts raw YUV 4:2:2 pixels instead. The bitmap, pixel
 * buffer and curve arrays are kept between frames and reused, and close recycles the bitmap.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Build;

import app.solnevia.BufferAccessor;

import app.properties.CameraValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Shared Live View decoder for frames and focus boxes.
 */
class LiveViewDecoder implements CameraEventListener {

    protected CameraSession camera;

    LiveViewDecoder(CameraSession camera) {
        this.camera = camera;
    }

    @Override
    public boolean isBusy() {
        // Busy only when the live-view output property has a known value, not -1, that equals the
        // Off or LCD code.
        return (camera.getPropertyValue((short) 0xD1B0) != -1) && ((camera.getPropertyValue((short) 0xD1B0) == CameraValue.EvfOutput_Off.code) || (camera.getPropertyValue((short) 0xD1B0) == CameraValue.EvfOutput_LCD.code));
    }

    /**
     * Reused across frames: the YUV path draws into it in place, and JPEG decoding before API 29
     * passes it as inBitmap.
     */
    private Bitmap frameBitmap;

    /**
     * Curve caches filled by 0x11 blocks and passed into results as the same arrays, so the next
     * frame's curves overwrite their contents.
     */
    private int[] curveB =null, curveC = null, curveD = null, curveE = null;
    /**
     * Sized sensorSizeX * frameHeight and reallocated only when that product changes.
     */
    private int[] pixelBuffer;

    //Check if we're reading a JPEG at a certain offset in the livedata array
    private boolean isJpegAt(byte[] liveData, int position) {
        // Returns false for a negative position or when fewer than four bytes remain, so the
        // three-byte compare stays inside the array.
        if (position < 0) {
            return false;
        }
        if (position + 4 > liveData.length) {
            return false;
        }

        return ((liveData[position + 0] == (byte) 0xFF) && (liveData[position + 1] == (byte) 0xD8) && (liveData[position + 2] == (byte) 0xFF));
    }

    private int clamp255(int n) {
        int color = n;
        if (color < 0) {
            color = 0;
        } else if (color > 255) {
            color = 255;
        }
        return color;
    }

    /**
     * Grabs an int from a little-endian stream
     * @param liveData The Live View data structure
     * @param offset Offset of the first byte
     * @return the value read
     */
    private int readInt32(byte[] liveData, int offset) {
        // Little-endian: the bytes 10 27 00 00 give 0x2710, that is 10000.
        int result = 0;
        result |= (liveData[offset + 0] & 0xff);
        result |= (liveData[offset + 1] & 0xff) << 8;
        result |= (liveData[offset + 2] & 0xff) << 16;
        result |= (liveData[offset + 3] & 0xff) << 24;
        return result;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public ThumbnailData createCodec(byte [] liveData, boolean useCache, boolean buggy) {
        // A null buffer, or any buffer of 100 bytes or less, yields null and changes no state.
        if (liveData == null) {
            return null;
        }

        if (liveData.length <= 100) {
            return null;
        }

        //The first int is the size of the header block, the image block follows it
        int jpegOffset = readInt32(liveData, 0);
        if (!isJpegAt(liveData, jpegOffset + 8)) //Check for a JPEG start code FF D8 FF
        {
            //Check if the entire thing starts with an image
            if (isJpegAt(liveData, 8))
            {
                // With offset 0, the image block's size is the first int and its data starts at
                // byte 8.
                jpegOffset = 0;
            }
            else
            {
                //No image at the expected place, so search the buffer for one
                boolean found = false;
                // The scan runs only when at least 10000 bytes follow the header offset. It stops
                // at the first FF D8 FF match, whose image block starts 8 bytes before it.
                if ((jpegOffset + 10000) < liveData.length)
                {
                    for (int s = 0; (!found) && (s < liveData.length); s++)
                    {
                        if (isJpegAt(liveData, s))
                        {
                            jpegOffset = s - 8;
                            found = true;
                        }
                    }
                }
                if (!found)
                {
                    //No JPEG found, so read the data as raw YUV 4:2:2 pixels
                    BufferAccessor hdr = new BufferAccessor(liveData);
                    // The raw header gives the sensor width at 12, the sensor height at 16 and the
                    // frame height at 32.
                    int sensorSizeX = hdr.readIntLE(12);
                    int sensorSizeY = hdr.readIntLE(16);
                    int frameHeight = hdr.readIntLE(32);

                    // All dimensions must be in 1..3999 and the frame no taller than the sensor,
                    // or the buffer is rejected.
                    if ((sensorSizeX <= 0) || (sensorSizeY <= 0) || (frameHeight <= 0) || (sensorSizeX >= 4000) || (sensorSizeY >= 4000) || (frameHeight >= 4000) || (frameHeight > sensorSizeY))
                    {
                        return null;
                    }
                    //Prepare to retrieve the image
                    int stride = 4;

                    // Cache
                    if ((this.frameBitmap != null) && (!this.frameBitmap.isRecycled())) {
                        // A size change or an immutable bitmap recycles the old bitmap, so the
                        // next check allocates a mutable one of the new size.
                        if ((!this.frameBitmap.isMutable()) || (this.frameBitmap.getWidth() != sensorSizeX) || (this.frameBitmap.getHeight() != sensorSizeY)) {
                            this.frameBitmap.recycle();
                            this.frameBitmap = null;
                        }
                    }

                    if ((this.frameBitmap == null) || (this.frameBitmap.isRecycled())) {
                        this.frameBitmap = Bitmap.createBitmap(sensorSizeX, sensorSizeY, Bitmap.Config.ARGB_8888);
                    }
                    if ((this.pixelBuffer == null) || (this.pixelBuffer.length != sensorSizeX * frameHeight)) {
                        this.pixelBuffer = new int[sensorSizeX * frameHeight];
                    }

                    // Pixel data starts at byte 40 and stops before jpegOffset - 40, at the end of
                    // the buffer, or when the pixel buffer is full; jpegOffset here still holds
                    // the header size read from offset 0.
                    for (int pos = 40, pixel = 0; (pos < ((jpegOffset - 40))) && (pos + 3 < liveData.length) && (pixel < this.pixelBuffer.length); pos += stride)
                    {
                        //read U, Y0, V and Y1
                        int cb0 = liveData[pos + 0];
                        int py0 = liveData[pos + 1];
                        // Luma is made unsigned in 0..255, while Cb and Cr stay signed bytes
                        // centered on zero.
                        if (py0 < 0) {
                            py0 = 256 + py0;
                        }
                        int cr0 = liveData[pos + 2];
                        int py1 = liveData[pos + 3];
                        if (py1 < 0) {
                            py1 = 256 + py1;
                        }
                        //compute the color offsets shared by both pixels
                        int redOffset = cr0 + (cr0 >> 3) + (cr0 >> 6);
                        int cbFraction = cb0 >> 5;
                        int greenFromCb = (cb0 >> 2) + (cb0 >> 3) + cbFraction;
                        int greenFromCr = (cr0 >> 1) + (cr0 >> 4) + (cr0 >> 5);
                        int blueOffset = cb0 + cb0 + cbFraction;

                        //compute rgb color values
                        int red = clamp255(py0 + redOffset);
                        // clamp255 keeps each channel in 0..255 before packing it as opaque ARGB.
                        int green = clamp255(py0 - greenFromCb - greenFromCr);
                        int blue = clamp255(py0 + blueOffset);
                        //write pixel
                        this.pixelBuffer[pixel++] = 0xff000000 | (red << 16) | (green << 8) | blue;

                        red = clamp255(py1 + redOffset);
                        green = clamp255(py1 - greenFromCb - greenFromCr);
                        blue = clamp255(py1 + blueOffset);
                        //write pixel
                        this.pixelBuffer[pixel++] = 0xff000000 | (red << 16) | (green << 8) | blue;
                    }

                    // Rows are centered vertically: a 480-high sensor with a 360-high frame starts
                    // writing at row 60, and rows outside the frame keep whatever the bitmap held.
                    this.frameBitmap.setPixels(this.pixelBuffer, 0, sensorSizeX, 0, (sensorSizeY - frameHeight) / 2, sensorSizeX, frameHeight);


                    ArrayList<ThumbnailData.FocusBox> retboxes = new ArrayList<ThumbnailData.FocusBox>();
                    // In the YUV result the canvas size and rectangle are -1, the image offsets 0,
                    // and contrast and saturation -1, with no curves and no boxes.
                    return new ThumbnailData(this.frameBitmap, true, retboxes, -1, -1, -1, -1, -1, -1, 0, 0, null, null, null, null, -1, -1, false);
                }
            }
        }
        // The image block's first int is its total size including the 8-byte block header, so the
        // JPEG bytes span blockSize - 8 bytes from jpegOffset + 8.
        int blockSize = readInt32(liveData, jpegOffset);

        // Any exception from decoding or block parsing recycles the frame bitmap and returns null;
        // the raw YUV path above runs outside this handler.
        try {
            // Before API 29, BitmapFactory decodes into the previous bitmap when one is live. From
            // 29 on, ImageDecoder allocates a new bitmap, which is mutable unless buggy is set and
            // useCache is not.
            if (Build.VERSION.SDK_INT < 29) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                if ((this.frameBitmap != null) && (!this.frameBitmap.isRecycled()))
                    options.inBitmap = this.frameBitmap;
                this.frameBitmap = BitmapFactory.decodeByteArray(liveData, (jpegOffset + 8), blockSize - 8, options);
            } else {
                this.frameBitmap = ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(ByteBuffer.wrap(liveData, jpegOffset + 8, blockSize - 8)),
                        (decoder, info, source) -> {
                            if ((!buggy) || (useCache)) {
                                decoder.setMutableRequired(true);
                            }
                        });
            }

            int contrast = 0, saturation = 0;
            boolean hasCurves = false;

            ArrayList<ThumbnailData.FocusBox> boxes = new ArrayList<ThumbnailData.FocusBox>();
            int imgXOffset = -1, imgYOffset = -1, canSizeX = -1, canSizeY = -1;
            int rectLeftX = -1, rectTopY = -1, rectRightX = -1, rectBottomY = -1;
            boolean hasBoxes = false;

            // Typed blocks follow the image, each with a 4-byte size, a type byte at +4 and a
            // payload from +8; a non-positive size ends the walk, so it cannot loop in place.
            jpegOffset += blockSize;
            while (jpegOffset < liveData.length) {
                blockSize = readInt32(liveData, jpegOffset);
                if (blockSize <= 0) {
                    break;
                }
                byte blockType = liveData[jpegOffset + 4];

                if (blockType == 5) {
                    imgXOffset = readInt32(liveData, (jpegOffset + 8));
                    imgYOffset = readInt32(liveData, (jpegOffset + 12));
                } else if (blockType == 0xE) {
                    canSizeX = readInt32(liveData, (jpegOffset + 8));
                    canSizeY = readInt32(liveData, (jpegOffset + 12));
                } else if (blockType == 0xF)
                {
                    // Rectangle coordinates get 40 added here and are halved when the result is
                    // built, so a raw left of 60 becomes 100, then 50.
                    rectLeftX = readInt32(liveData, jpegOffset + 8) + 40;
                    rectTopY = readInt32(liveData, jpegOffset + 12) + 40;
                    rectRightX = readInt32(liveData, jpegOffset + 0x10) + 40;
                    rectBottomY = readInt32(liveData, jpegOffset + 0x14) + 40;
                } else if (blockType == 0x10)
                {
                    contrast = readInt32(liveData, jpegOffset + 16);
                    saturation = readInt32(liveData, jpegOffset + 20);
                    // Values above 18000 wrap to negatives: 35000 becomes -1000.
                    if (contrast > 18000) {
                        contrast -= 36000;
                    }
                    if (saturation > 18000) {
                        saturation -= 36000;
                    }
                } else if (blockType == 0x11 && useCache) //Four curves of 256 values each
                {
                    // Only a block of exactly 0x1008 bytes is read: 8 header bytes plus four
                    // curves of 256 ints (4096 bytes), taken in the order E, B, C, D.
                    if (blockSize == 0x1008) {
                        int leftOfs = jpegOffset + 8;
                        if (this.curveE == null) {
                            this.curveE = new int[256];
                        }
                        for (int n = 0; n < this.curveE.length; leftOfs += 4, n++) {
                            this.curveE[n] = readInt32(liveData, leftOfs);

                        }
                        if (curveB == null) {
                            curveB = new int[256];
                        }
                        for (int n = 0; n < this.curveB.length; leftOfs += 4, n++) {
                            this.curveB[n] = readInt32(liveData, leftOfs);

                        }
                        if (this.curveC == null) {
                            this.curveC = new int[256];
                        }
                        for (int n = 0; n < this.curveC.length; leftOfs += 4, n++) {
                            this.curveC[n] = readInt32(liveData, leftOfs);

                        }
                        if (this.curveD == null) {
                            this.curveD = new int[256];
                        }
                        for (int n = 0; n < this.curveD.length; leftOfs += 4, n++) {
                            this.curveD[n] = readInt32(liveData, leftOfs);

                        }
                        hasCurves = true;
                    }
                } else if (blockType == 8) //List of focus boxes
                {


                    // Box records start at +12 and are 24 bytes each: type, an unused int, left,
                    // top, right and bottom. A record that would cross the block end stops the
                    // loop.
                    int numboxes = readInt32(liveData, jpegOffset + 8);
                    int offset = jpegOffset + 3 * 4;
                    for (int x = 0; x < numboxes; x++) {
                        if ((offset + 23) >= (jpegOffset + blockSize)) {
                            break;
                        }
                        ThumbnailData.FocusBox box = new ThumbnailData.FocusBox();
                        int type = readInt32(liveData, offset); // This determines the type of focus box and color
                        offset += 1 * 4;
                        int unknown = readInt32(liveData, offset);
                        offset += 1 * 4;
                        int left = readInt32(liveData, offset);
                        offset += 1 * 4;
                        int top = readInt32(liveData, offset);
                        offset += 1 * 4;
                        int right = readInt32(liveData, offset);
                        offset += 1 * 4;
                        int bottom = readInt32(liveData, offset);
                        offset += 1 * 4;

                        // Only types 0x11, 0x12, 0x21 and 0x22 get a color and set hasBoxes; boxes
                        // of other types are still added, with the default color.
                        boolean isColor = ((type == 0x11) || (type == 0x12) || (type == 0x21) || (type == 0x22));
                        hasBoxes = hasBoxes || isColor;

                        if ((type == 0x11) || (type == 0x21)) {
                            box.color = ThumbnailData.BoxColor.Green;
                        }
                        if ((type == 0x12) || (type == 0x22)) {
                            box.color = ThumbnailData.BoxColor.Red;
                        }
                        box.left = left;
                        box.top = top;
                        // Scale divides the canvas size from an earlier 0xE block by right or
                        // bottom. Before any 0xE block the canvas is -1, and a non-positive
                        // divisor falls back to 5.
                        box.scaleX = (right > 0) ? ((float) canSizeX / (float) right) : 5.0f;
                        box.scaleY = (bottom > 0) ? ((float) canSizeY / (float) bottom) : 5.0f;
                        boxes.add(box);


                    }

                } else if (blockType == 0x1C) //Grid of focus boxes given by a bit mask
                {


                    int mode = readInt32(liveData, jpegOffset + 8);
                    // A zero mode, or a block of 0x2C bytes or less, adds no grid. Otherwise
                    // hasBoxes is set even if no mask bit is on.
                    if ((mode != 0) && (blockSize > 0x2C)) {
                        int frameOffsetX = readInt32(liveData, jpegOffset + 0xC);
                        int frameOffsetY = readInt32(liveData, jpegOffset + 0x10);
                        int frameSizeX = readInt32(liveData, jpegOffset + 0x14);
                        int frameSizeY = readInt32(liveData, jpegOffset + 0x18);
                        int numberX = readInt32(liveData, jpegOffset + 0x24);
                        int numberY = readInt32(liveData, jpegOffset + 0x28);


                        int maskOffset = jpegOffset + 0x2C;
                        boolean maskEnd = false;
                        for (int y = 0; (!maskEnd) && (numberX > 0) && (y < numberY); y++) {
                            for (int x = 0; x < numberX; x++) {
                                // Cells are numbered row by row, and bits are read least
                                // significant first: with numberX 10, cell (3, 1) is bit 13, which
                                // is byte 1 with mask 0x20.
                                long masknumber = (long) x + (long) y * numberX;
                                long maskbyte = masknumber / 8;
                                int maskbit = (int) (masknumber % 8);

                                int mask = 1 << maskbit;

                                // A mask byte beyond the block ends the whole grid scan.
                                if (blockSize <= (maskbyte + 0x2C)) {
                                    maskEnd = true;
                                    break;
                                }

                                if ((liveData[maskOffset + (int) maskbyte] & mask) != 0) {
                                    ThumbnailData.FocusBox box = new ThumbnailData.FocusBox();
                                    boxes.add(box);

                                    if ((mode == 0x11) || (mode == 0x21)) {
                                        box.color = ThumbnailData.BoxColor.Green;
                                    }
                                    if ((mode == 0x12) || (mode == 0x22)) {
                                        box.color = ThumbnailData.BoxColor.Red;
                                    }
                                    // Cell boxes step by the cell size from the frame origin, and
                                    // mode colors them the same way type colors list boxes.
                                    box.left = frameOffsetX + x * frameSizeX;
                                    box.top = frameOffsetY + y * frameSizeY;
                                    box.scaleX = (frameSizeX > 0) ? ((float) canSizeX / (float) frameSizeX) : (float)(5.0f / (float)numberX);
                                    box.scaleY = (frameSizeY > 0) ? ((float) canSizeY / (float) frameSizeY) : (float)(5.0f / (float)numberY);
                                }
                            }
                        }
                        hasBoxes = true;

                    }

                }
                jpegOffset += blockSize;
            }



            // Zero image offsets with a known canvas are replaced by half the canvas minus a
            // tenth, so a 1000-wide canvas gives 400.
            if ((imgXOffset == 0) && (imgYOffset == 0) && (canSizeX > 0) && (canSizeY > 0))
            {
                imgXOffset = (int)((canSizeX/2) - (canSizeX/10));
                imgYOffset = (int)((canSizeY/2) - (canSizeY/10));
            }

            return new ThumbnailData(
                this.frameBitmap,
                true,
                boxes,
                (int)canSizeX,(int)canSizeY,
                (int) (rectLeftX/2), (int) (rectTopY/2), (int)(rectRightX/2), (int)(rectBottomY/2),
                (int)imgXOffset, (int)imgYOffset,
                hasCurves ? this.curveE : null, hasCurves ? this.curveB : null,
                hasCurves ? this.curveC : null, hasCurves ? this.curveD : null,
                (int)contrast, (int)saturation, hasBoxes);
        } catch (Exception e) {
            if (this.frameBitmap != null)
                this.frameBitmap.recycle();
            this.frameBitmap = null;
            return null;
        }
    }

    @Override
    public boolean isPaused() {
        return (camera.supportsOperation((short) 0x9154) && camera.supportsOperation((short) 0x9153) && camera.supportsOperation((short) 0x9110));
    }

    @Override
    public boolean isActive() {
        return (camera.supportsOperation((short) 0x9116));
    }

    private static void ignoreCallback(short errorCode) { }

    @Override
    public void reset() {
        ValueCallback dummyCallback = LiveViewDecoder::ignoreCallback;
        // Each operation is sent only if supported, and the final flag is true only for the last
        // one.
        if (camera.supportsOperation((short) 0x9114))
            this.camera.sendOperation((short) 0x9114,  5, dummyCallback, false);
        if (camera.supportsOperation((short) 0x9115))
            this.camera.sendOperation((short) 0x9115,  1, dummyCallback, false);
        if (camera.supportsOperation((short) 0x913D))
            camera.sendOperation((short) 0x913D,  0x4E, dummyCallback, true);
    }

    @Override
    public boolean isOpen() {
        // Open when either operation used by setListener is supported.
        return (camera.supportsOperation((short) 0x910F) || camera.supportsOperation((short)0x100E));
    }

    @Override
    public void setListener(ValueCallback cb) {
        // Falls back to 0x100E without checking that it is supported.
        if (camera.supportsOperation((short) 0x910F)) {
            camera.sendSimpleOperation((short) 0x910F, cb, true);
        }
        else {
            camera.sendSimpleOperation((short)0x100E, cb, true);
        }
    }

    @Override
    public String getStatus() {
        // Builds a nine-character string of 1 and 0 flags, one for each listed operation in this
        // fixed order; the last character is 1 when the camera is idle.
        return "" + ((camera.supportsOperation((short) 0x9154)) ? "1" : "0") + ((camera.supportsOperation((short) 0x9158)) ? "1" : "0") + ((camera.supportsOperation((short) 0x9128)) ? "1" : "0") + ((camera.supportsOperation((short) 0x9155)) ? "1" : "0") + ((camera.supportsOperation((short) 0x9159)) ? "1" : "0") + ((camera.supportsOperation((short) 0x9153)) ? "1" : "0") + ((camera.supportsOperation((short) 0x9110)) ? "1" : "0") + ((camera.supportsOperation((short) 0x9160)) ? "1" : "0") + ((!camera.isCameraIdle()) ? "0" : "1");
    }

    @Override
    public void close() {
        // Recycling only a live bitmap lets close run more than once, and the next createCodec
        // allocates a new bitmap.
        if ((this.frameBitmap != null) && (!this.frameBitmap.isRecycled()))
            this.frameBitmap.recycle();
        this.frameBitmap = null;
    }

    @Override
    public boolean supportsProperty(short property, String val) {
        // The same two format codes that openStream wraps are reported as supported; any other
        // property falls to the interface default.
        return (property == (short)0xB103
             || property == (short)0xB108)
             || CameraEventListener.super.supportsProperty(property, val);
    }

}
