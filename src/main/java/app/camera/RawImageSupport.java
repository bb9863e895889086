package app.camera;

import app.property.CameraProperty;

class RawImageSupport extends NikonDefaultHandler {
    @Override
    public int getSortOrder(CameraSession camera) {
        // Ranks the six raw ImageFormatNew codes of property 20484 as 2500 and every other value
        // as 0.
        int imageFormat  = camera.getPropertyValue((short) 20484);

        boolean hasExtraRaw =
                imageFormat == CameraProperty.ImageFormatNew_RawBasic.code ||
                        imageFormat == CameraProperty.ImageFormatNew_RawBasicStar.code ||
                        imageFormat == CameraProperty.ImageFormatNew_RawFine.code ||
                        imageFormat == CameraProperty.ImageFormatNew_RawFineStar.code ||
                        imageFormat == CameraProperty.ImageFormatNew_RawNormal.code ||
                        imageFormat == CameraProperty.ImageFormatNew_RawNormalStar.code;

        return hasExtraRaw ? 2500 : 0;
    }
}
