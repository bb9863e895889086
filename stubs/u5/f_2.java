/*
 * Stand-in for the crash reporter's internal logger (the crash-reporting SDK is not served by any
 * registry): its lines go to the app's Logger.
 */
package u5;

import app.logging.Logger;

public class f_2 {
    private static final f_2 INSTANCE = new f_2();

    public static f_2 f() {
        return INSTANCE;
    }

    public void i(String message) {
        Logger.log(message);
    }
}
