/*
 * Wraps a byte array with readers and writers for little- and big-endian integers, shorts, longs
 * and strings of 2-byte chars, plus hex formatting helpers. Most readers return 0, and most
 * writers do nothing, when the bytes fall outside the array instead of throwing. Subclasses pass
 * in another accessor's array, so they share its bytes. The array-size constructor calls the init
 * hook once the array is allocated.
 */
package app.solnevia;

import java.util.Arrays;

public class BufferAccessor {
  private byte[] data;
  /**
   * Reused scratch space for readString, created on first use; it caps each string at 50 chars.
   */
  private char[] charBuffer;

  public BufferAccessor(int dataSize) {
    // A size of zero or less leaves data null, and getDataLength then reports 0.
    if (dataSize > 0)
      data = new byte[dataSize];

    init();
  }

  public BufferAccessor(byte[] data) {
    this.data = data;
  }

  protected void init() {

  }

  /**
   * Hex pairs come out most significant byte first, so 0x01020304 gives "01020304".
   */
  public static String formatInt(int ivalue) {
    String value = "";

    value += hexByte((byte) (ivalue >> 24));
    value += hexByte((byte) (ivalue >> 16));
    value += hexByte((byte) (ivalue >> 8));
    value += hexByte((byte) (ivalue));

    return value;
  }

  /**
   * Produces lower-case hex pairs separated by spaces, for example "[0a ff]".
   */
  public static String formatBytes(byte[] data) {
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    for (int i = 0; i < data.length; i++) {
      if (i != 0) {
        sb.append(" ");
      }
      sb.append(hexByte(data[i]));
    }
    sb.append("]");
    return sb.toString();
  }

  private static String hexByte(byte value) {
    String hex = "";

    int tmp = value & 0xFF;

    // The high nibble comes from the value masked to 0..255, so negative bytes still give 0..15;
    // the low nibble is masked directly.
    byte t1 = (byte) (tmp >>> 4);
    byte t2 = (byte) (value & 0xF);

    switch (t1) {
        case 0:
            hex += "0";
            break;

        case 1:
            hex += "1";
            break;

        case 2:
            hex += "2";
            break;

        case 3:
            hex += "3";
            break;

        case 4:
            hex += "4";
            break;

        case 5:
            hex += "5";
            break;

        case 6:
            hex += "6";
            break;

        case 7:
            hex += "7";
            break;

        case 8:
            hex += "8";
            break;

        case 9:
            hex += "9";
            break;

        case 10:
            hex += "a";
            break;

        case 11:
            hex += "b";
            break;

        case 12:
            hex += "c";
            break;

        case 13:
            hex += "d";
            break;

        case 14:
            hex += "e";
            break;

        case 15:
            hex += "f";
            break;

    }

    switch (t2) {
        case 0:
            hex += "0";
            break;

        case 1:
            hex += "1";
            break;

        case 2:
            hex += "2";
            break;

        case 3:
            hex += "3";
            break;

        case 4:
            hex += "4";
            break;

        case 5:
            hex += "5";
            break;

        case 6:
            hex += "6";
            break;

        case 7:
            hex += "7";
            break;

        case 8:
            hex += "8";
            break;

        case 9:
            hex += "9";
            break;

        case 10:
            hex += "a";
            break;

        case 11:
            hex += "b";
            break;

        case 12:
            hex += "c";
            break;

        case 13:
            hex += "d";
            break;

        case 14:
            hex += "e";
            break;

        case 15:
            hex += "f";
            break;
    }

    return hex;

  }

  /**
   * Counts 2 bytes per char plus a 2-byte terminator, so "ab" needs 6 bytes; this matches what
   * writeString writes.
   */
  public static int stringSize(String s) {
    return (s.length() + 1) * 2;
  }

  public byte[] getData() {
    return data;
  }

  public int getDataLength()
  {
    return data == null ? 0 : data.length;
  }

  /**
   * Out-of-range indexes read as 0, and the result is signed, so 0xFF comes back as -1.
   */
  public byte byteAt(int i) {
    if (i < 0 || i >= data.length)
      return 0;

    return data[i];
  }

  /**
   * Arrays.copyOfRange pads with zeros past the end of data and throws if start is outside the
   * array.
   */
  public byte[] copyRange(int start, int size) {
    return Arrays.copyOfRange(data, start, start + size);
  }

  /**
   * Gives 0 unless all four bytes lie inside the array.
   */
  public int readIntBE(int i) {

    return (i < 0 || i + 3 >= data.length) ? 0
    : (data[i + 3] & 0xFF) |
      (((data[i + 2] & 0xFF) << 8) |
      (((data[i + 1] & 0xFF) << 16) |
      ((data[i] & 0xFF) << 24)));
  }

  /**
   * Builds the value big-endian and stops at the end of the array, so a short read keeps only the
   * bytes found: 12 34 at the end with size 4 gives 0x1234.
   */
  public int readIntSized(int i, int size) {
    if (i < 0)
      return 0;

    int val = 0;

    for (int n = 0; n < size; n++) {
      if (i + n < data.length)
        val = (val << 8) | (data[i + n] & 0xFF);
      else
        break;
    }

    return val;
  }

  /**
   * Builds the value little-endian; bytes past the end are treated as zero, so 34 12 as the last
   * two bytes gives 0x1234.
   */
  public int readIntLE(int i) {
    if (i < 0)
      return 0;

    int offset = 0;
    int val = 0;

    for (int n = 0; n < 4; n++, offset += 8) {
      if (i + n < data.length)
        val |= (data[i + n] & 0xFF) << offset;
      else
        break;
    }

    return val;
  }

  /**
   * Same as readIntLE over size bytes; a size above 4 makes the shift wrap within the int.
   */
  public int readIntLESized(int i, int size) {
    if (i < 0)
      return 0;

    int offset = 0;
    int val = 0;

    for (int n = 0; n < size; n++, offset += 8) {
      if (i + n < data.length)
        val |= (data[i + n] & 0xFF) << offset;
      else
        break;
    }

    return val;
  }

  /**
   * Gives 0 unless all eight bytes are present.
   */
  public long readLongLE(int i) {
    if (i < 0 || i + 7 >= data.length)
      return 0;

    return (data[i + 0] & 0xFFL) |
      ((data[i + 1] & 0xFFL) << 8) |
      ((data[i + 2] & 0xFFL) << 16) |
      ((data[i + 3] & 0xFFL) << 24) |
      ((data[i + 4] & 0xFFL) << 32) |
      ((data[i + 5] & 0xFFL) << 40) |
      ((data[i + 6] & 0xFFL) << 48) |
      ((data[i + 7] & 0xFFL) << 56);
  }

  /**
   * Little-endian despite the plain name, with the same early stop at the end of the array as
   * readIntLESized.
   */
  public long readLongSized(int i, int size) {
    if (i < 0)
      return 0;

    int offset = 0;
    long val = 0;

    for (int n = 0; n < size; n++, offset += 8) {
      if (i + n < data.length)
        val |= ((long)(data[i + n] & 0xFFL)) << offset;
      else
        break;
    }

    return val;
  }

  /**
   * Both short readers need two bytes inside the array, otherwise they give 0.
   */
  public short readShortBE(int i) {
    if (i < 0 || i + 1 >= data.length)
      return 0;

    return (short)((data[i] & 0xFF) << 8 |
                   (data[i + 1] & 0xFF));
  }

  public short readShortLE(int i) {
    if (i < 0 || i + 1 >= data.length)
      return 0;

    return (short)(data[i] & 0xFF |
                   (data[i + 1] & 0xFF) << 8);
  }

  /**
   * Reads 2-byte little-endian chars until a zero char, 50 chars, or the end of data; a lone last
   * byte reads as 0 and ends the string. The terminator is not part of the result.
   */
  public String readString(int i) {
    if (charBuffer == null) {
        charBuffer = new char[50];
    }

    int n;
    for (n = 0; n < charBuffer.length && i < data.length; n++, i += 2) {
      charBuffer[n] = (char) readShortLE(i);
      if (charBuffer[n] == 0) {
        break;
      }
    }
    return new String(charBuffer, 0, n);
  }

  /**
   * Writes past the end are ignored.
   */
  protected void writeByte(int i, byte value) {
    if (i >= data.length)
      return;

    data[i] = value;
  }

  /**
   * No bounds check: the array index exception surfaces if the bytes run past the end.
   */
  protected void writeBytes(int offset, byte[] bytes) {
    for (int i = 0; i < bytes.length; i++) {
      data[offset + i] = bytes[i];
    }
  }

  /**
   * Stores little-endian and skips the whole write if the four bytes do not fit.
   */
  protected void writeInt(int i, int value) {
    if (i + 3 >= data.length)
      return;

    data[i] = (byte) value;
    data[i + 1] = (byte) (value >> 8);
    data[i + 2] = (byte) (value >> 16);
    data[i + 3] = (byte) (value >> 24);
  }

  @Override
  public String toString() {
    return formatBytes(data);
  }

  protected void writeLong(int i, long value) {
    if (i + 7 >= data.length)
      return;

    data[i + 0] = (byte) value;
    data[i + 1] = (byte) (value >> 8);
    data[i + 2] = (byte) (value >> 16);
    data[i + 3] = (byte) (value >> 24);
    data[i + 4] = (byte) (value >> 32);
    data[i + 5] = (byte) (value >> 40);
    data[i + 6] = (byte) (value >> 48);
    data[i + 7] = (byte) (value >> 56);
  }

  protected void writeShort(int i, short value) {
    if (i + 1 >= data.length)
      return;

    data[i] = (byte) value;
    data[i + 1] = (byte) (value >> 8);
  }

  /**
   * Writes each char as a little-endian short followed by a zero short; any short that does not
   * fit is skipped.
   */
  protected void writeString(int offset, String s) {
    int n;
    for (n = 0; n < s.length(); n++, offset += 2) {
      writeShort(offset, (short) s.charAt(n));
    }
    writeShort(offset, (short) 0);
  }

}
