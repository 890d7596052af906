package no.dalraro.ecp.utils;

public class SimpleParser {

    /** The value of "key":"value" in one JSON element, or null when the key is absent */
    public static String findStringInElement(String element, String key) {
        String start = "\"" + key + "\":\"";
        int pos = element.indexOf(start);
        if (pos < 0) {
            return null;
        }
        pos += start.length();
        return element.substring(pos, element.indexOf("\"", pos));
    }
}
