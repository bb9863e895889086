/*
 * Priority depends on the camera's current value of property 20484. It is 2500 when that value
 * equals one of six raw image format constants from CameraProperty, otherwise 0, so raw-shooting
 * configurations rank higher.
 */
package app.camera;

import app.property.CameraProperty;

class RawImageSupport extends NikonDefaultHandler {
    @Override
    public int getPriority(CameraSession camera) {
        int imageFormat  = camera.getPropertyValue((short) 20484);

        boolean hasExtraRaw =
                imageFormat == CameraProperty.ImageFormatNew_RawBasic.value ||
                        imageFormat == CameraProperty.ImageFormatNew_RawBasicStar.value ||
                        imageFormat == CameraProperty.ImageFormatNew_RawFine.value ||
                        imageFormat == CameraProperty.ImageFormatNew_RawFineStar.value ||
                        imageFormat == CameraProperty.ImageFormatNew_RawNormal.value ||
                        imageFormat == CameraProperty.ImageFormatNew_RawNormalStar.value;

        return hasExtraRaw ? 2500 : 0;
    }
}
