package no.dalraro.ecp.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Command-line option parsing. Each parse method takes the option it finds out of the list, so
 * that what is left at the end are the mandatory arguments.
 */
public class Options {

    /**
     * Takes "flag value" out of the list and returns the value, or null when the flag is absent or
     * has no value after it.
     */
    public static String parseString(List<String> args, String flag) {
        int pos = args.indexOf(flag);
        if (pos < 0 || pos + 1 >= args.size()) {
            return null;
        }
        args.remove(pos);
        return args.remove(pos);
    }

    /**
     * The value follows the flag directly ("-d20") or, when the flag stands alone, as the next
     * argument ("-h 2"). A value that is not a number or lies outside min..max exits with status 1.
     */
    public static int parseInt(List<String> args, String flag, int min, int max, int defaultValue) {
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).startsWith(flag)) {
                String value = args.remove(i).substring(flag.length());
                if (value.isEmpty() && i < args.size()) {
                    value = args.remove(i);
                }
                try {
                    int number = Integer.parseInt(value);
                    if (number >= min && number <= max) {
                        return number;
                    }
                } catch (NumberFormatException e) {
                    // reported below
                }
                System.err.println("Option " + flag + " must be a number from " + min + " to " + max + ", found '" + value + "' - exiting");
                System.exit(1);
            }
        }
        return defaultValue;
    }

    /** True when the flag is in the list; the flag is taken out. */
    public static boolean parseBoolean(List<String> args, String flag) {
        return args.remove(flag);
    }

    /** Takes out the arguments that still start with '-', tells so on stderr and returns the rest. */
    public static List<String> removeLeftoverOptions(List<String> args) {
        List<String> rest = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("-")) {
                System.err.println("Unknown option " + arg + " is ignored");
            } else {
                rest.add(arg);
            }
        }
        return rest;
    }
}
