package com.privetro.lag.util;

import java.util.regex.Pattern;

/** Colour, formatting and progress-bar helpers. */
public final class Text {

    private static final char SECTION = '\u00a7';
    /**
     * Both cases are accepted, and colour() lowercases the code letter.
     */
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";
    private static final Pattern STRIP = Pattern.compile("§[0-9A-FK-ORa-fk-or]");

    private Text() {
    }

    /** Translate {@code &} colour codes. */
    public static String colour(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        char[] chars = raw.toCharArray();
        // This stops one character early, so a trailing '&' stays as it is. For example, "&AHi"
        // becomes "§aHi".
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) > -1) {
                chars[i] = SECTION;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Remove colour codes (for logging / pasting). */
    public static String strip(String raw) {
        // Colouring first means '&' codes are removed too. For example, "&aHi" becomes "Hi".
        return STRIP.matcher(colour(raw)).replaceAll("");
    }

    /** Replace {@code {key}} placeholders. */
    public static String fill(String raw, String... pairs) {
        String out = raw == null ? "" : raw;
        // A trailing key without a value is ignored. Pairs apply in order, so a value containing a
        // later "{key}" gets replaced as well.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out = out.replace("{" + pairs[i] + "}", pairs[i + 1]);
        }
        return out;
    }

    public static String number(double value, int decimals) {
        return String.format("%." + decimals + "f", value);
    }

    /** Coloured progress bar, e.g. {@code &a||||&c||}. */
    public static String bar(double value, double max, int width, String filledColour, String emptyColour) {
        // The ratio is clamped to 0..1. For example, 15 of 20 at width 10 gives 7.5, which rounds
        // to 8 lit. A max of zero or less gives an all-empty bar.
        int lit = max <= 0 ? 0 : (int) Math.round(Math.max(0, Math.min(1, value / max)) * width);
        StringBuilder sb = new StringBuilder(filledColour);
        for (int i = 0; i < lit; i++) sb.append('|');
        sb.append(emptyColour);
        for (int i = lit; i < width; i++) sb.append('|');
        return sb.toString();
    }

    /** Colour a "higher is better" reading by how close it is to its target. */
    public static String gradeHigherIsBetter(double value, double target) {
        if (target <= 0) return "&f";
        double ratio = value / target;
        // At a target of 20, 19.4 is green and 18.0 is yellow.
        if (ratio >= 0.97) return "&a";
        if (ratio >= 0.90) return "&e";
        return "&c";
    }

    /** Colour a "lower is better" reading by how far it is over its budget. */
    public static String gradeLowerIsBetter(double value, double budget) {
        // Negative readings, such as -1 from an unavailable source, are shown grey. At a budget of
        // 50, a reading of 40 (ratio 0.8) is yellow.
        if (value < 0) return "&7";
        if (budget <= 0) return "&f";
        double ratio = value / budget;
        if (ratio <= 0.75) return "&a";
        if (ratio <= 1.0) return "&e";
        return "&c";
    }
}
