package app.exif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BiFunction;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Streaming preview/EXIF parsers, each fed a synthetic RAW container built around a real ImageIO
 * JPEG, in chunks the way CameraRemoteDevice feeds them: write(0, 0, 0, buf, 0, n) with one reused
 * buffer, stopping once the sink reports isFinished(). Robolectric only because Logger calls
 * android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class ExifParsersTest {

  private static final int[] CHUNKS = {4096, 333};
  private static final byte[] JPEG = jpeg(96, 1);   // the preview (> 4096 bytes: spans chunks)
  private static final byte[] THUMB = jpeg(64, 2);  // CR3 THMB, a different picture
  private static final byte[] XMP = ("<?xpacket begin='' id='W5M0MpCehiHzreSzNTczkc9d'?>"
      + "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
      + "<rdf:Description xmlns:xmp='http://ns.adobe.com/xap/1.0/'><xmp:Rating>3</xmp:Rating>"
      + "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end='w'?>").getBytes(StandardCharsets.US_ASCII);
  /** All fields as the containers below carry them: 1/250 s, f/5.6, -1/3 EV, 50 mm, 48°30'36"S 2°15'46.32"W. */
  private static final String FULL = "w=6000 h=4000 or=6 iso=400 exp=0.00400 f=5.60000 eb=-0.33333"
      + " fl=50.00000 lat=-48.51000 lon=-2.26287 rating=3";
  private static final String NO_GPS = FULL.replace("lat=-48.51000 lon=-2.26287", "lat=0.00000 lon=0.00000");

  // ---- TIFF-shaped RAW -> ExifStreamParser (CameraRemoteDevice.openStream, Wi-Fi) ----

  @Test
  public void tiffRawLittleEndian() {  // XMP sits in IFD0
    for (int chunk : CHUNKS) {
      check("II " + chunk, feed(ExifStreamParser::new, tiffRaw(ByteOrder.LITTLE_ENDIAN, 1), chunk), JPEG, FULL);
    }
  }

  @Test
  public void tiffRawBigEndian() {  // MM: SHORTs in the high half, GPS refs in the top byte
    for (int chunk : CHUNKS) {
      check("MM " + chunk, feed(ExifStreamParser::new, tiffRaw(ByteOrder.BIG_ENDIAN, 1), chunk), JPEG, FULL);
    }
  }

  @Test
  public void tiffRawWithoutSubIfdCopiesWholePreview() {  // JPEG pointers in IFD0
    for (int chunk : CHUNKS) {
      Run r = feed(ExifStreamParser::new, tiffRaw(ByteOrder.LITTLE_ENDIAN, 0), chunk);
      check("no SubIFD " + chunk, r, JPEG, null);
      assertEquals(6, r.infos.get(0).orientation);
      assertEquals(3, r.infos.get(0).rating);
    }
  }

  // ---- NEF (MM, two SubIFDs) -> ExifParser2 ----

  @Test
  public void nef() {  // S/W refs in MM
    for (int chunk : CHUNKS) {
      check("NEF " + chunk, feed(ExifParser2::new, tiffRaw(ByteOrder.BIG_ENDIAN, 2), chunk), JPEG, FULL);
    }
  }

  // ---- CR2 -> MetadataExtractingSink (BaseProtocol.openStream 0xB103) ----

  @Test
  public void cr2() {
    for (int chunk : CHUNKS) {
      check("CR2 " + chunk, feed(MetadataExtractingSink::new, cr2(XMP), chunk), JPEG, FULL);
    }
  }

  @Test
  public void ratingWrittenAsAnXmpAttribute() {
    byte[] xmp = new String(XMP, StandardCharsets.US_ASCII)
        .replace("'><xmp:Rating>3</xmp:Rating>", "' xmp:Rating=\"5\">").getBytes(StandardCharsets.US_ASCII);
    check("CR2", feed(MetadataExtractingSink::new, cr2(xmp), 4096), JPEG, FULL.replace("rating=3", "rating=5"));
  }

  // ---- CR3 -> Mp4MetadataParser (BaseProtocol.openStream 0xB108); ExifParser (THMB, orphan) ----

  @Test
  public void cr3() {
    for (int chunk : CHUNKS) {
      check("CR3 " + chunk, feed(Mp4MetadataParser::new, cr3(true), chunk), JPEG, FULL);
    }
  }

  @Test
  public void cr3WithoutGpsFixGetsNoCoordinatesFromMakernote() {  // CMT3 tags 2/4 are not GPS
    for (int chunk : CHUNKS) {
      check("CR3 no GPS " + chunk, feed(Mp4MetadataParser::new, cr3(false), chunk), JPEG, NO_GPS);
    }
  }

  @Test
  public void cr3ThumbnailNotifiesOnceWithRating() {
    for (int chunk : CHUNKS) {
      check("THMB " + chunk, feed(ExifParser::new, cr3(false), chunk), THUMB, NO_GPS);
    }
  }

  // ---- Fuji RAF -> PreviewExtractor ----

  @Test
  public void raf() {
    ByteBuffer b = ByteBuffer.allocate(148 + JPEG.length + 64);
    b.put("FUJIFILMCCD-RAW 0201FF129502".getBytes(StandardCharsets.US_ASCII));
    b.put("X-T3".getBytes(StandardCharsets.US_ASCII));
    b.putInt(84, 148).putInt(88, JPEG.length).position(148);
    b.put(JPEG);
    for (int chunk : CHUNKS) {
      Run r = feed(PreviewExtractor::new, b.array(), chunk);
      check("RAF " + chunk, r, JPEG, null);
      assertNull(r.infos.get(0));
    }
  }

  // ---- containers ----

  /**
   * TIFF-RAW: IFD0 at 8 (orientation, SubIFDs, XMP, Exif and GPS pointers), Exif IFD at 300, GPS
   * IFD at 450, XMP at 1024, the JPEG at 2048. subIfds 1: one SubIFD at 200 with size and JPEG;
   * 2: NEF-style array at 190 -> SubIFD0 at 200 (JPEG), SubIFD1 at 260 (size); 0: JPEG in IFD0.
   */
  private static byte[] tiffRaw(ByteOrder order, int subIfds) {
    Tiff t = new Tiff(2048 + JPEG.length, order).header(8);
    int[] jpegOffset = e(0x201, LONG, 1, 2048), jpegLength = e(0x202, LONG, 1, JPEG.length);
    int[] width = e(0x100, LONG, 1, 6000), height = e(0x101, LONG, 1, 4000);
    int[] orientation = e(0x112, SHORT, 1, 6), xmp = e(0x2BC, BYTE, XMP.length, 1024);
    int[] exif = e(0x8769, LONG, 1, 300), gps = e(0x8825, LONG, 1, 450);
    if (subIfds == 0) {
      t.ifd(8, orientation, jpegOffset, jpegLength, xmp, exif, gps);
    } else if (subIfds == 1) {
      t.ifd(8, orientation, e(0x14A, LONG, 1, 200), xmp, exif, gps)
          .ifd(200, width, height, jpegOffset, jpegLength);
    } else {
      t.ifd(8, orientation, e(0x14A, LONG, 2, 190), xmp, exif, gps).ints(190, 200, 260)
          .ifd(200, jpegOffset, jpegLength).ifd(260, width, height);
    }
    return gpsIfd(exifIfd(t, 300), 450, true).bytes(1024, XMP).bytes(2048, JPEG).array();
  }

  /** CR2: IFD0 at 16 (size, strip, orientation, XMP, Exif and GPS pointers), XMP at 1024, the JPEG at 2048. */
  private static byte[] cr2(byte[] xmp) {
    Tiff t = new Tiff(2048 + JPEG.length, ByteOrder.LITTLE_ENDIAN).header(16);
    t.b.put(8, (byte) 'C').put(9, (byte) 'R').put(10, (byte) 2);
    t.ifd(16, e(0x100, LONG, 1, 6000), e(0x101, LONG, 1, 4000), e(0x111, LONG, 1, 2048),
        e(0x112, SHORT, 1, 6), e(0x117, LONG, 1, JPEG.length), e(0x2BC, BYTE, xmp.length, 1024),
        e(0x8769, LONG, 1, 300), e(0x8825, LONG, 1, 450));
    return gpsIfd(exifIfd(t, 300), 450, true).bytes(1024, xmp).bytes(2048, JPEG).array();
  }

  /**
   * CR3: ftyp; moov{uuid Canon{CNCV, CMT1 (IFD0), CMT2 (Exif), CMT3 (makernote), CMT4 (GPS), THMB},
   * mvhd, trak{tkhd, mdia{mdhd, hdlr, minf{vmhd, dinf{dref}, stbl{stsd, stts, stsc, stsz, co64}}}}};
   * uuid XMP; mdat{JPEG}. Without a GPS fix CMT4 holds only GPSVersionID.
   */
  private static byte[] cr3(boolean gpsFix) {
    Tiff cmt1 = new Tiff(50, ByteOrder.LITTLE_ENDIAN).header(8)
        .ifd(8, e(0x100, LONG, 1, 6000), e(0x101, LONG, 1, 4000), e(0x112, SHORT, 1, 6));
    Tiff cmt2 = exifIfd(new Tiff(140, ByteOrder.LITTLE_ENDIAN).header(8), 8);
    Tiff cmt4 = gpsIfd(new Tiff(126, ByteOrder.LITTLE_ENDIAN).header(8), 8, gpsFix);
    // Canon makernote: CameraSettings, FocalLength and ShotInfo are SHORT arrays held by offset.
    Tiff cmt3 = new Tiff(108, ByteOrder.LITTLE_ENDIAN).header(8)
        .ifd(8, e(1, SHORT, 4, 60), e(2, SHORT, 4, 68), e(4, SHORT, 16, 76));
    for (int p = 60; p < 108; p += 2) {
      cmt3.b.putShort(p, (short) (p / 2));
    }
    byte[] thmb = ByteBuffer.allocate(16 + THUMB.length).putInt(0)
        .putShort((short) 64).putShort((short) 64).putInt(THUMB.length).putInt(0).put(THUMB).array();
    byte[] canon = uuid("85c0b687820f11e08111f4ce462b6a48",
        box("CNCV", ascii("CanonCR3_001/01.09.00/00.00.00")), box("CMT1", cmt1.array()),
        box("CMT2", cmt2.array()), box("CMT3", cmt3.array()), box("CMT4", cmt4.array()),
        box("THMB", thmb));
    byte[] ftyp = box("ftyp", ascii("crx "), new byte[4], ascii("crx isom"));
    byte[] xmp = uuid("be7acfcb97a942e89c71999491e3afac", XMP);
    byte[] moov = moov(canon, 0);
    moov = moov(canon, ftyp.length + moov.length + xmp.length + 8);
    return cat(ftyp, moov, xmp, box("mdat", JPEG));
  }

  private static byte[] moov(byte[] canon, int jpegAt) {
    byte[] stbl = box("stbl", box("stsd", new byte[8]), box("stts", new byte[8]),
        box("stsc", new byte[8]),
        box("stsz", ByteBuffer.allocate(16).putInt(8, 1).putInt(12, JPEG.length).array()),
        box("co64", ByteBuffer.allocate(16).putInt(4, 1).putInt(12, jpegAt).array()));
    byte[] minf = box("minf", box("vmhd", new byte[12]),
        box("dinf", box("dref", ByteBuffer.allocate(8).putInt(4, 1).array(), box("url ", new byte[4]))), stbl);
    byte[] trak = box("trak", box("tkhd", new byte[84]),
        box("mdia", box("mdhd", new byte[24]), box("hdlr", new byte[8], ascii("vide"), new byte[13]), minf));
    return box("moov", canon, box("mvhd", new byte[100]), trak);
  }

  // ---- TIFF IFD builder ----

  private static final int BYTE = 1, ASCII = 2, SHORT = 3, LONG = 4, RATIONAL = 5, SRATIONAL = 10;

  private static int[] e(int tag, int type, int count, int value) {
    return new int[] {tag, type, count, value};
  }

  /** A TIFF image in memory: IFDs of 12-byte entries, inline values stored as their type says. */
  private static final class Tiff {
    final ByteBuffer b;

    Tiff(int size, ByteOrder order) {
      b = ByteBuffer.allocate(size).order(order);
    }

    Tiff header(int ifd0) {
      byte c = (byte) (b.order() == ByteOrder.LITTLE_ENDIAN ? 'I' : 'M');
      b.put(0, c).put(1, c).putShort(2, (short) 42).putInt(4, ifd0);
      return this;
    }

    /** Entries {tag, type, count, value-or-offset}; a lone SHORT or a short ASCII goes left-aligned. */
    Tiff ifd(int at, int[]... entries) {
      b.putShort(at, (short) entries.length);
      int p = at + 2;
      for (int[] e : entries) {
        b.putShort(p, (short) e[0]).putShort(p + 2, (short) e[1]).putInt(p + 4, e[2]);
        if (e[1] == SHORT && e[2] == 1) {
          b.putShort(p + 8, (short) e[3]);
        } else if (e[1] == ASCII && e[2] <= 4) {
          b.put(p + 8, (byte) e[3]);
        } else {
          b.putInt(p + 8, e[3]);
        }
        p += 12;
      }
      b.putInt(p, 0);  // no next IFD
      return this;
    }

    Tiff ints(int at, int... v) {
      for (int i = 0; i < v.length; i++) {
        b.putInt(at + 4 * i, v[i]);
      }
      return this;
    }

    Tiff bytes(int at, byte[] d) {
      System.arraycopy(d, 0, b.array(), at, d.length);
      return this;
    }

    byte[] array() {
      return b.array();
    }
  }

  /** Exif IFD at 'at', its rationals 100 bytes on. */
  private static Tiff exifIfd(Tiff t, int at) {
    int d = at + 100;
    return t.ifd(at, e(0x829A, RATIONAL, 1, d), e(0x829D, RATIONAL, 1, d + 8), e(0x8827, SHORT, 1, 400),
        e(0x9204, SRATIONAL, 1, d + 16), e(0x920A, RATIONAL, 1, d + 24)).ints(d, 1, 250, 56, 10, -1, 3, 50, 1);
  }

  /** GPS IFD at 'at', its rationals 70 bytes on; without a fix only GPSVersionID (LE 2.3.0.0). */
  private static Tiff gpsIfd(Tiff t, int at, boolean fix) {
    if (!fix) {
      return t.ifd(at, e(0, BYTE, 4, 0x0302));
    }
    return t.ifd(at, e(1, ASCII, 2, 'S'), e(2, RATIONAL, 3, at + 70), e(3, ASCII, 2, 'W'),
        e(4, RATIONAL, 3, at + 94)).ints(at + 70, 48, 1, 30, 1, 36, 1, 2, 1, 15, 1, 4632, 100);
  }

  // ---- boxes, JPEG, feeding, checks ----

  private static byte[] box(String type, byte[]... content) {
    byte[] body = cat(content);
    return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(ascii(type)).put(body).array();
  }

  private static byte[] uuid(String hex, byte[]... content) {
    byte[] id = new byte[16];
    for (int i = 0; i < 16; i++) {
      id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    byte[][] all = new byte[content.length + 1][];
    all[0] = id;
    System.arraycopy(content, 0, all, 1, content.length);
    return box("uuid", all);
  }

  private static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (byte[] p : parts) {
      o.write(p, 0, p.length);
    }
    return o.toByteArray();
  }

  private static byte[] jpeg(int size, long seed) {
    BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    Random rnd = new Random(seed);
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        img.setRGB(x, y, rnd.nextInt(0x1000000));
      }
    }
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    try {
      assertTrue(ImageIO.write(img, "jpg", o));
    } catch (IOException ex) {
      throw new AssertionError(ex);
    }
    return o.toByteArray();
  }

  private static final class Run extends ByteArrayOutputStream implements ExifListener {
    final List<ExifInfo> infos = new ArrayList<>();
    boolean closed;

    @Override
    public void onExifInfo(ExifInfo info) {
      infos.add(info);
    }

    @Override
    public void close() {
      closed = true;
    }
  }

  /** As CameraRemoteDevice.saveObject: one reused buffer, write(0, 0, 0, buf, 0, n) until isFinished. */
  private static Run feed(BiFunction<OutputStream, ExifListener, ImageSink> parser, byte[] file, int chunk) {
    Run run = new Run();
    ImageSink sink = parser.apply(run, run);
    ByteArrayInputStream in = new ByteArrayInputStream(file);
    byte[] buf = new byte[chunk];
    int n;
    do {
      n = in.read(buf, 0, buf.length);
      if (n == -1) {
        break;
      }
      sink.write(0, 0, 0, buf, 0, n);
    } while (!sink.isFinished());
    return run;
  }

  /** The preview copied exactly, the output closed, one listener call, and (unless null) the fields. */
  private static void check(String what, Run r, byte[] jpeg, String expected) {
    assertArrayEquals(what + ": copied preview", jpeg, r.toByteArray());
    assertTrue(what + ": output closed", r.closed);
    assertEquals(what + ": listener calls", 1, r.infos.size());
    if (expected != null) {
      assertEquals(what, expected, describe(r.infos.get(0)));
    }
  }

  private static String describe(ExifInfo i) {
    return String.format(Locale.ROOT,
        "w=%d h=%d or=%d iso=%d exp=%.5f f=%.5f eb=%.5f fl=%.5f lat=%.5f lon=%.5f rating=%d",
        i.width, i.height, i.orientation, i.iso, i.exposureTime, i.fNumber, i.exposureBias, i.focalLength,
        i.latitude, i.longitude, i.rating);
  }
}
