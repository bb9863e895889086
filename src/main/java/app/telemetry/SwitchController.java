package app.telemetry;

/**
 * Turns one indexed entry on or off.
 */
interface SwitchController {
    void setSwitch(int index, boolean on);
}
