/*
 * A static log front end. Each level method formats its arguments with String.format and passes
 * the level name and line to the current printer. setPrinter swaps the printer for all later
 * calls.
 */
package app.log;

import app.logging.Logger;

/**
 * The Bluetooth part's log: printf-style lines, written by the printer set (by default to the
 * app's Logger).
 */
public class Log2 {
    private static Printer printer = new Printer();

    /**
     * The default printer prefixes the level. For example, info("%d shots", 3) is written to
     * Logger.log as "info: 3 shots".
     */
    public static class Printer {
        public void print(String level, String line) {
            Logger.log(level + ": " + line);
        }
    }

    public static void setPrinter(Printer newPrinter) {
        printer = newPrinter;
    }

    public static void log(String format, Object... args) {
        printer.print("log", String.format(format, args));
    }

    public static void info(String format, Object... args) {
        printer.print("info", String.format(format, args));
    }

    public static void debug(String format, Object... args) {
        printer.print("debug", String.format(format, args));
    }

    public static void error(String format, Object... args) {
        printer.print("error", String.format(format, args));
    }
}
