/*
 * Reads a typed value record: a short at 0, a type code short at 2, a marker byte at 4, then
 * values or strings from offset 5. The type code fixes the element size and signedness when the
 * record is built, and a code of -1 marks the extended form, whose header holds length-prefixed
 * strings. Value offsets are derived from the element size, and string entries are chained by
 * their length bytes. Records of 5 bytes or fewer skip this setup and keep size 0 and both flags
 * false.
 */
package app.solnevia;

public class ValueRecord extends BufferAccessor {
  public static byte KIND_SINGLE = 1;
  public static byte KIND_DOUBLE = 2;

  private int elementSize;
  private boolean signed;
  private boolean extended;

  public ValueRecord(BufferAccessor fa) {
    super(fa.getData());

    if (!hasExtendedHeader()) {
      return;
    }

    elementSize = computeElementSize();
    // In Java -1 % 2 is -1, so the extended code -1 is not marked signed.
    signed = (readTypeCode() % 2) == 1;//Even value indicates unsigned int.
    extended = (readTypeCode() == -1);
  }

  public ValueRecord(byte[] data) {
    super(data);

    if (!hasExtendedHeader()) {
      return;
    }

    elementSize = computeElementSize();
    signed = (readTypeCode() % 2) == 1;//Even value indicates unsigned int.
    extended = (readTypeCode() == -1);
  }

  public boolean isExtended() {
    return extended;
  }

  public int readFourthValue() {
    return readValueAt(5 + 1 + elementSize + elementSize + elementSize + elementSize);
  }

  /**
   * Entry 0 starts at the data offset and each later entry skips 1 + 2 × length of the one before,
   * recursing once per index.
   */
  private int offsetOfEntry(int idx) {
    if (idx < 0) {
      return 0;
    }

    if (idx == 0) {
      return computeDataOffset();
    }

    int offPrev = offsetOfEntry(idx - 1);
    return offPrev   + 1 + byteAt(offPrev) * 2;
  }

  /**
   * Returns -1 when the value would run past the end. Sizes 8 and 16 return only their low four
   * bytes.
   */
  private int readValueAt(int off) {
    if (off + elementSize > getDataLength())
    {
      return -1;
    }

    return elementSize == 1 && signed ? //8-bit values.
        byteAt(off) : //returns a 8 bit value into int store.
        elementSize == 2 && signed ? //16-bit
          readShortLE(off) :  //returns a 16 bit value into int return.
          readIntLESized(off, Math.min(elementSize, 4));
  }

  public int readPrimaryValue() {
    return readValueAt(computeHeaderLength());
  }

  public byte readTrailingByte() {
    // The three bytes before the data offset hold this byte and the trailer short: with element
    // size 4 the data starts at 16, so this byte is at 13 and the trailer at 14.
    return byteAt(computeDataOffset() - 3);
  }

  public short readLeadingShort() {
    return readShortLE(0);
  }

  /**
   * With element size 2 the second, third and fourth values sit at 10, 12 and 14.
   */
  public int readSecondValue() {
    return readValueAt(5 + 1 + elementSize + elementSize);
  }

  public int readThirdValue() {
    return readValueAt(5 + 1 + elementSize + elementSize + elementSize);
  }

  public short readTypeCode() {
    return readShortLE(2); //16-bit little-endian type code
  }

  /**
   * With element size 2 and a data offset of 12, index 3 reads at 18.
   */
  public int readIndexedValue(int idx) {
    return readValueAt(computeDataOffset() + (elementSize * idx));
  }

  public int readTrailer() {
    return readShortLE(computeDataOffset() - 2);
  }

  public String readStringValue() {
    // Skips a length byte at the end of the header.
    return readString(1 + computeHeaderLength());
  }

  public String readIndexedString(int index) {
    return readString(1 + offsetOfEntry(index));
  }

  public int getBaseOffset() {
    return 5;
  }

  public boolean hasExtendedHeader() {
    return getData().length > 5;
  }

  public boolean hasMarker() {
    return byteAt(4) != 0;
  }

  /**
   * Type codes come in pairs that share a size: 1–2 → 1, 3–4 → 2, 5–6 → 4, 7–8 → 8, 9–10 → 16; any
   * other code, including the extended -1, gives -1.
   */
  public int computeElementSize() {
    short typeCode = readTypeCode();

    if (typeCode == 1 || typeCode == 2)
      return 1;
    else if (typeCode == 3 || typeCode == 4)
      return 2;
    else if (typeCode == 5 || typeCode == 6)
      return 4;
    else if (typeCode == 7 || typeCode == 8)
      return 8;
    else if (typeCode == 9 || typeCode == 10)
      return 16;
    else
      return -1;
  }

  /**
   * Extended headers end after the string whose length byte sits at offset 5; otherwise the header
   * is 5 + elementSize, so 7 for 2-byte values.
   */
  public int computeHeaderLength() {
    int baseLength = extended ?
      5 + (1 + byteAt(getBaseOffset()) * 2) :
      5 + elementSize;

    return baseLength;
  }

  /**
   * Extended records add a second length-prefixed string and 3 bytes; plain records use 8 + 2 ×
   * elementSize.
   */
  public int computeDataOffset() {
    return extended ?
      computeHeaderLength() + (1 + byteAt(computeHeaderLength()) * 2) + 3 :
      8 + elementSize + elementSize;
  }
}
