package app.exif;

/**
 * Told once when a parser has read the EXIF of a file (null when the format carries none).
 */
public interface ExifListener {
  void onExifInfo(ExifInfo info);
}
