/*
 * A DataSink for image data that reports completion and consumed bytes.
 */
package app.exif;

import app.transfer.DataSink;

public interface ImageSink extends DataSink {
  boolean isFinished();
  int getOffset();
}
