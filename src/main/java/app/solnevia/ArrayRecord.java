/*
 * Reads fields from a record whose layout is walked field by field: a count byte at offset 8 sizes
 * a header, then five short arrays each prefixed by a 4-byte little-endian count, then four
 * strings each prefixed by a length byte. Each private offset method calls the one before it and
 * adds the size of that field, so finding a later field re-reads every earlier length. Bad counts
 * give an empty array, and a zero length byte gives "".
 */
package app.solnevia;

public class ArrayRecord extends BufferAccessor {

  public ArrayRecord(BufferAccessor record) {
    super(record.getData());
  }

  /**
   * The length byte only decides whether the string is empty; the text itself is read by
   * readString up to a zero char or its 50-char limit.
   */
  public String readStringH() {
    int offStringH = sixthFieldOffset();

    if (byteAt(offStringH) == 0) {
      return "";
    }

    offStringH++;
    return readString(offStringH);
  }

  public String readStringN() {
    int offStringN = ninthFieldOffset();

    if (byteAt(offStringN) == 0) {
      return "";
    }

    offStringN++;
    return readString(offStringN);
  }

  public String readStringK() {
    int offStringK = seventhFieldOffset();

    if (byteAt(offStringK) == 0) {
      return "";
    }

    offStringK++;

    return readString(offStringK);
  }

  public String readStringZ()
  {
    int offStringZ = eighthFieldOffset();

    if (byteAt(offStringZ) == 0) {
      return "";
    }

    offStringZ++;

    return readString(offStringZ);
  }

  /**
   * The 20-byte minimum and the room check together keep reads inside the buffer; a count of zero
   * or less also gives an empty array.
   */
  public short[] readShortArrayAfterHeader() {
    if (getDataLength() < 20) {
      return new short[0];
    }

    int off = firstFieldOffset();

    int count = readIntLE(off);

    if (count <= 0)
    {
      return new short[0];
    }

    off += 4;

    // With 30 bytes and off at 21, 9 bytes remain, so at most 4 shorts fit and a count of 5 is
    // refused.
    if (count > (getDataLength() - off) / 2) {
      return new short[0];
    }

    short[] result = new short[count];

    for (int i = 0; i < count; i++) {
      result[i] = readShortLE(off);
      off += 2;
    }

    return result;
  }

  /**
   * Takes its array from the third field, after skipping the first two arrays by their counts.
   */
  public short[] readShortArray() {
    if (getDataLength() < 14) {
      return new short[0];
    }

    int off = thirdFieldOffset();

    int count = readIntLE(off);
    off += 4;

    if (count < 0 || count > (getDataLength() - off) / 2) {
      return new short[0];
    }

    short[] result = new short[count];

    for (int i = 0; i < count; i++) {
      result[i] = readShortLE(off);
      off += 2;
    }

    return result;
  }

  /**
   * Takes the second field and does not check a minimum buffer length first.
   */
  public short[] readShortArrayNoCheck() {
    int off = secondFieldOffset();

    int count = readIntLE(off);
    off += 4;

    if (count < 0 || count > (getDataLength() - off) / 2) {
      return new short[0];
    }

    short[] result = new short[count];

    for (int i = 0; i < count; i++) {
      result[i] = readShortLE(off);
      off += 2;
    }

    return result;
  }

  /**
   * With 3 items the header ends at 8 + 1 + 6 = 15, and the first field starts two bytes later at
   * 17.
   */
  private int headerEnd() {
    int items = byteAt(8);

    return 8 +
      (1 + items * 2);
  }

  private int firstFieldOffset() {
    return headerEnd() + 2;
  }

  private int secondFieldOffset() {
    int off = firstFieldOffset();

    return off +
      (4 + readIntLE(off) * 2);
  }

  private int thirdFieldOffset() {
    int off = secondFieldOffset();

    return off +
      (4 + readIntLE(off) * 2);
  }

  private int fourthFieldOffset() {
    int off = thirdFieldOffset();

    return off +
      (4 + readIntLE(off) * 2);
  }

  private int fifthFieldOffset() {
    int off = fourthFieldOffset();

    return off +
      (4 + readIntLE(off) * 2);
  }

  private int sixthFieldOffset() {
    int off = fifthFieldOffset();

    return off +
      (4 + readIntLE(off) * 2);
  }


  /**
   * The string fields use a 1-byte length counted in 2-byte chars, unlike the 4-byte counts of the
   * array fields.
   */
  private int seventhFieldOffset() {

    int off = sixthFieldOffset();

    return off +
      (1 + byteAt(off) * 2);
  }

  private int eighthFieldOffset() {
    int off = seventhFieldOffset();

    return off +
      (1 + byteAt(off) * 2);
  }

  private int ninthFieldOffset() {
    int off = eighthFieldOffset();

    return off +
      (1 + byteAt(off) * 2);
  }
}
