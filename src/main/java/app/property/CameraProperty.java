package app.property;

/**
 * Nikon property values: each constant carries its property code, its value and a label.
 */
public enum CameraProperty {
    ImageFormatNew_RawBasic((short) 0x5004, 5, "RAW + Basic"),
    ImageFormatNew_RawNormal((short) 0x5004, 6, "RAW + Normal"),
    ImageFormatNew_RawFine((short) 0x5004, 7, "RAW + Fine"),
    ImageFormatNew_RawBasicStar((short) 0x5004, 9, "RAW + Basic*"),
    ImageFormatNew_RawNormalStar((short) 0x5004, 10, "RAW + Normal*"),
    ImageFormatNew_RawFineStar((short) 0x5004, 11, "RAW + Fine*");

    public final short property;
    public final int value;
    public final String label;

    CameraProperty(short property, int value, String label) {
        this.property = property;
        this.value = value;
        this.label = label;
    }
}
