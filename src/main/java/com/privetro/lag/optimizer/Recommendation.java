package com.privetro.lag.optimizer;

/**
 * One tuning the optimizer may apply to a config file.
 *
 * <p>A recommendation only lands when it is an improvement over what is already
 * configured, so running the optimizer twice is harmless and a value someone
 * hand-tuned past the recommendation is left alone.
 *
 * @param path dotted path of the key to set
 * @param value the value to set it to
 * @param direction whether a lower or higher number is the improvement
 * @param reason shown in the optimizer report
 */
public record Recommendation(String path, Object value, Direction direction, String reason) {
  public enum Direction {
    /** Lower is better: ranges and limits. */
    LOWER,
    /** Higher is better: merge radii and tick intervals. */
    HIGHER,
    /** Lower is better, but negative means unlimited and must win regardless. */
    LOWER_NEGATIVE_IS_UNLIMITED,
    /** Any differing value is an improvement: a switch or a known value. */
    EXACT
  }

  public static Recommendation lower(String path, Object value, String reason) {
    return new Recommendation(path, value, Direction.LOWER, reason);
  }

  public static Recommendation higher(String path, Object value, String reason) {
    return new Recommendation(path, value, Direction.HIGHER, reason);
  }

  public static Recommendation cap(String path, Object value, String reason) {
    return new Recommendation(path, value, Direction.LOWER_NEGATIVE_IS_UNLIMITED, reason);
  }

  public static Recommendation exact(String path, Object value, String reason) {
    return new Recommendation(path, value, Direction.EXACT, reason);
  }

  /** Whether {@code current} is meaningfully worse than {@link #value()}. */
  public boolean improvesOn(Object current) {
    if (current == null) {
      return false; // nothing configured to compare against; leave it alone
    }
    // Comparing string forms case-insensitively lets a properties value "FALSE" match boolean
    // false and "8" match integer 8, so neither is reported as a change.
    if (String.valueOf(current).equalsIgnoreCase(String.valueOf(value))) {
      return false; // already at the recommendation
    }
    return switch (direction) {
      // If either side is not numeric, numeric() yields NaN and every comparison with NaN is
      // false, so such a value is never replaced.
      case LOWER -> numeric(current) > numeric(value);
      case HIGHER -> numeric(current) < numeric(value);
      case LOWER_NEGATIVE_IS_UNLIMITED -> {
        // With a value of 50, a current -1 or 80 is replaced and a current 30 is kept.
        double now = numeric(current);
        // Negative is unlimited and the most expensive setting, so it always wins.
        yield now < 0 || now > numeric(value);
      }
      // Only reached when the string forms differ.
      case EXACT -> true;
    };
  }

  /**
   * Numbers are used as they are. Anything else is parsed from its trimmed text, and unparseable
   * text becomes NaN.
   */
  private static double numeric(Object object) {
    if (object instanceof Number number) {
      return number.doubleValue();
    }
    try {
      return Double.parseDouble(String.valueOf(object).trim());
    } catch (NumberFormatException ex) {
      return Double.NaN;
    }
  }
}
