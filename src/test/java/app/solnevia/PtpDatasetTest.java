/*
 * Builds PTP datasets byte by byte with the small writer W and checks that the record readers
 * (ArrayRecord, TimestampRecord, ValueRecord, BufferAccessor) return each field. Each test writes
 * one dataset in field order. It wraps the result either as a BufferAccessor or as its raw bytes,
 * then compares what the readers return with the values written. shorts() turns expected codes
 * into the signed short[] the array readers return.
 */
package app.solnevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PTP datasets built by hand in the standard little-endian layout. */
@RunWith(RobolectricTestRunner.class)
public class PtpDatasetTest {

  /** Little-endian dataset writer. */
  private static class W {
    /**
     * Bytes build up in call order, and each write method returns this, so a whole dataset is one
     * chained expression.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so a negative or wide value writes
     * just its lowest byte.
     */
    W u8(int v) { out.write(v); return this; }
    /**
     * Writes the low byte first: u16(0x1234) writes 0x34 then 0x12, and u16(-333) writes 0xB3,
     * 0xFE, which a signed 16-bit reader turns back into -333.
     */
    W u16(int v) { return u8(v).u8(v >> 8); }
    /**
     * Each half is written low half first, so u32(0x00010001) writes 01 00 01 00.
     */
    W u32(long v) { return u16((int) v).u16((int) (v >> 16)); }
    /**
     * The upper 32 bits follow the lower ones, which gives 0x140000000 the bytes 00 00 00 40 01 00
     * 00 00.
     */
    W u64(long v) { return u32(v).u32(v >> 32); }

    /** PTP string: count of UTF-16 units including the NUL, then UTF-16LE; "" is a single 0. */
    W str(String s) {
      // An empty string is just the count byte 0 with no terminator, one byte in all; the
      // ObjectInfo test ends with such a field.
      if (s.isEmpty()) return u8(0);
      // The count includes the NUL: "Z 6_2" has 5 units, so it gets count 6, followed by 12 bytes
      // of characters and terminator.
      u8(s.length() + 1);
      for (char c : s.toCharArray()) u16(c);
      return u16(0);
    }

    /**
     * Array form is a 32-bit element count followed by each element as u16, so arr16(0x3801) takes
     * 6 bytes.
     */
    W arr16(int... v) {
      u32(v.length);
      for (int x : v) u16(x);
      return this;
    }

    /**
     * toByteArray copies the bytes written so far, so later writes don't reach a BufferAccessor
     * that was already built.
     */
    BufferAccessor buf() { return new BufferAccessor(out.toByteArray()); }
  }

  /**
   * The narrowing cast wraps codes above 0x7FFF: 0xD1F0 becomes -11792, which matches how the
   * readers return 16-bit codes.
   */
  private static short[] shorts(int... v) {
    short[] s = new short[v.length];
    for (int i = 0; i < v.length; i++) s[i] = (short) v[i];
    return s;
  }

  @Test
  public void deviceInfo() {
    // Header fields come before the arrays: standard version, vendor extension ID and version,
    // extension description and functional mode; the five code arrays and four strings follow.
    ArrayRecord r = new ArrayRecord(new W()
        .u16(100).u32(0x0A).u16(100).str("microsoft.com: 1.0").u16(0)
        .arr16(0x1001, 0x1002, 0x9205)          // operations
        .arr16(0x4002, 0xC101)                  // events
        .arr16(0x5001, 0x5007, 0xD1F0)          // properties
        .arr16(0x3801)                          // capture formats
        .arr16(0x3801, 0x3000)                  // image formats
        .str("Nikon Corporation").str("Z 6_2").str("V1.10").str("3012345")
        .buf());

    // The strings are asserted before the arrays that precede them in the buffer, and each getter
    // still returns its own field.
    assertEquals("Nikon Corporation", r.readStringH());
    assertEquals("Z 6_2", r.readStringK());
    assertEquals("V1.10", r.readStringZ());
    assertEquals("3012345", r.readStringN());
    // The three array readers return, in order, the operations, events and properties arrays; the
    // two format arrays are not read back.
    assertArrayEquals(shorts(0x1001, 0x1002, 0x9205), r.readShortArrayAfterHeader());
    assertArrayEquals(shorts(0x4002, 0xC101), r.readShortArrayNoCheck());
    assertArrayEquals(shorts(0x5001, 0x5007, 0xD1F0), r.readShortArray());
  }

  @Test
  public void objectInfo() {
    // Offsets follow from the field widths: format at 4, protection at 6, compressed size at 8,
    // image width at 26, height at 30, and the file name string starts at 52.
    byte[] data = new W()
        .u32(0x00010001).u16(0x3801).u16(1).u32(0xF0000000L)  // storage, format, protection, size
        .u16(0x3808).u32(9000).u32(160).u32(120)             // thumb format, size, width, height
        .u32(6000).u32(4000).u32(24)                         // image width, height, bit depth
        .u32(0).u16(0).u32(0).u32(0)                         // parent, assoc type/desc, sequence
        .str("DSC_0001.JPG").str("20240315T142530").str("20240315T142531").str("")
        .buf().getData();

    TimestampRecord r = new TimestampRecord(data);
    assertEquals(0x00010001, r.getVersion());
    assertEquals(0x3801, r.readShortAt4());
    assertEquals(1, r.getStatus());
    // 0xF0000000 is above Integer.MAX_VALUE, so the size must come back unsigned as a long rather
    // than sign-extended.
    assertEquals(0xF0000000L, r.readLongField());
    assertEquals(6000, r.getOffset());
    assertEquals(4000, r.getCount());
    assertEquals("DSC_0001.JPG", r.getTitle());
    // The capture string comes back with .0 appended; the modification string written after it
    // differs by one second and is not what gets returned.
    assertEquals("20240315T142530.0", r.getDateString());

    // getDate on a fresh record, as ObjectInfoWrapper.getDate calls it.
    assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 15, 14, 25, 30).getTime(),
        new TimestampRecord(data).getDate());

    // Size above 4 GiB: ObjectInfoWrapper reads the 64-bit size at 28 of the extended info.
    BufferAccessor extra = new W().u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(0)
        .u64(0x140000000L).u32(0).buf();
    // Seven u32 zeros fill offsets 0 to 27, so the 64-bit value at 28 is 0x140000000, 5 GiB, which
    // a 32-bit read would cut to 0x40000000.
    assertEquals(0x140000000L, extra.readLongLE(28));
  }

  @Test
  public void propDescRangeUint32() {
    // FocalLength: UINT32, get only, default 2400, current 3500, range 2400..7000 step 100.
    ValueRecord r = new ValueRecord(new W()
        .u16(0x5008).u16(6).u8(0).u32(2400).u32(3500).u8(1).u32(2400).u32(7000).u32(100).buf());

    // Layout: property code, data type 6, get/set byte, default, current, form byte, then minimum,
    // maximum and step.
    assertEquals(6, r.readTypeCode());
    // hasMarker follows the get/set byte, which is 0 here and 1 in the settable tests; isExtended
    // is false for this fixed-width type and true for the 0xFFFF string type below.
    assertFalse(r.hasMarker());
    assertFalse(r.isExtended());
    // Returns the current value 3500, not the default 2400 written just before it.
    assertEquals(3500, r.readPrimaryValue());
    assertEquals(ValueRecord.KIND_SINGLE, r.readTrailingByte());
    // The second to fourth values are the range minimum, maximum and step, in write order.
    assertEquals(2400, r.readSecondValue());
    assertEquals(7000, r.readThirdValue());
    assertEquals(100, r.readFourthValue());
  }

  @Test
  public void propDescEnumInt16() {
    // ExposureBiasCompensation: INT16, settable, default 0, current -333, five values.
    ValueRecord r = new ValueRecord(new W()
        .u16(0x5010).u16(3).u8(1).u16(0).u16(-333).u8(2)
        .u16(5).u16(-1000).u16(-333).u16(0).u16(333).u16(1000).buf().getData());

    // Form byte 2 is followed by a u16 count (here 5) and five INT16 values; since u16 writes
    // -1000 as 0xFC18, the reader has to sign-extend to get -1000 back.
    assertTrue(r.hasMarker());
    assertEquals(-333, r.readPrimaryValue());
    assertEquals(ValueRecord.KIND_DOUBLE, r.readTrailingByte());
    assertEquals(5, r.readTrailer());
    // Index 3 returns the fourth listed value, 333, so indexing starts at 0 just after the count.
    assertEquals(-1000, r.readIndexedValue(0));
    assertEquals(333, r.readIndexedValue(3));
    assertEquals(1000, r.readIndexedValue(4));
  }

  @Test
  public void propDescEnumString() {
    // ImageSize: string, settable, default "6048x4024", current "4528x3016", three values.
    ValueRecord r = new ValueRecord(new W()
        .u16(0x5003).u16(0xFFFF).u8(1).str("6048x4024").str("4528x3016").u8(2)
        .u16(3).str("6048x4024").str("4528x3016").str("3008x2008").buf());

    // With type 0xFFFF the values are variable-length strings, and each "6048x4024" takes 1 + 20
    // bytes, so the reader has to walk over the earlier strings to reach the current value and
    // each indexed entry.
    assertTrue(r.isExtended());
    assertTrue(r.hasMarker());
    assertEquals("4528x3016", r.readStringValue());
    assertEquals(ValueRecord.KIND_DOUBLE, r.readTrailingByte());
    assertEquals(3, r.readTrailer());
    // Index 2 skips two 21-byte strings to reach the last value.
    assertEquals("6048x4024", r.readIndexedString(0));
    assertEquals("3008x2008", r.readIndexedString(2));
  }
}
