package app.properties;

/**
 * Canon EOS property values: each constant carries its property code, its value code and a label.
 */
public enum CameraValue {
    EvfOutput_Off((short) 0xD1B0, 0, "Off"),
    EvfOutput_LCD((short) 0xD1B0, 1, "LCD"),
    EvfOutput_HighRes((short) 0xD1B0, 2, "PC"),
    EvfOutput_LowRes((short) 0xD1B0, 8, "PC small");

    public final short property;
    public final int code;
    public final String label;

    CameraValue(short property, int code, String label) {
        this.property = property;
        this.code = code;
        this.label = label;
    }
}
