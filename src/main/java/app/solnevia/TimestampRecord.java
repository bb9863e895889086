/*
 * Reads a record at fixed offsets: an int version at 0, shorts at 4 and 6, a 4-byte value at 8,
 * ints at 26 and 30, then a title and a date text. The byte at 0x34 holds the title length in
 * chars and places the date text after it. The title and date text are cached after the first
 * read, and the date text is parsed with a shared pattern.
 */
package app.solnevia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimestampRecord extends BufferAccessor {
  private String titleText;
  private Date dateValue;
  private String dateText;

  /**
   * The ".S" part of the pattern needs a fraction, which is why the date text readers append ".0"
   * when none is present.
   */
  private static SimpleDateFormat DATE_FORMAT =
    new SimpleDateFormat("yyyyMMdd'T'HHmmss.S", Locale.getDefault());

  public TimestampRecord(BufferAccessor buffer) {
    super(buffer.getData());
  }

  public TimestampRecord(byte[] data) {
    super(data);
  }

  public int getVersion() {
    return readIntLE(0);
  }

  public short readShortAt4() {
    return readShortLE(4);
  }

  public long readLongField() {
    return readLongSized(8, 4);
  }

  public short getStatus() {
    return readShortLE(6);
  }

  public int getOffset() { return readIntLE(26); }

  public int getCount() {
    return readIntLE(30);
  }

  public String getTitle() {
    if (titleText != null)
      return titleText;

    return titleText = readString(53);
  }

  public String getDateString() {
    if (dateText != null)
      return dateText;

    // Skips the title's chars and one more byte: a length of 5 places the date text at 54 + 10 =
    // 64.
    int start = 54 + byteAt(0x34) * 2;
    dateText = readString(start);

    if (dateText.indexOf('.') < 0)
      dateText += ".0";

    return dateText;
  }

  /**
   * Fills dateText the same way as getDateString, so either call first caches it for the other.
   */
  public Date getDate() {
    if (dateValue != null)
      return dateValue;

    if (dateText == null) {
      int start = 54 + byteAt(0x34) * 2;
      dateText = readString(start);

      if (dateText.indexOf('.') < 0)
        dateText += ".0";
    }

    try {
      return dateValue = DATE_FORMAT.parse(dateText);
    }
    catch (ParseException pe) {
      // A failed parse returns the epoch and is not cached, so the next call parses again.
      return new Date(0);
    }
  }
}
