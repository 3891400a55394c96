package oracle.dbtools.plugin.api.conf;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An amount of time in a unit, the type of configuration settings that hold
 * durations. Its text form is a whole number followed by a unit:
 * {@code ns}, {@code us}, {@code ms}, {@code s}, {@code m}, {@code h} or
 * {@code d}, for example {@code 5m} or {@code 1500ms}. A number without a unit
 * is in seconds. A negative duration, such as {@code -1s}, is
 * {@link #enabled() disabled}.
 */
public final class TimeDuration implements Serializable {

  /**
   * Creates an instance.
   *
   * @param duration the amount of time
   * @param unit the unit of the amount
   */
  public TimeDuration(long duration, TimeUnit unit) {
    // Rejected here, so conversions, equals and toString never meet a null unit.
    if (unit == null) {
      throw new NullPointerException("unit");
    }
    this.duration = duration;
    this.unit = unit;
  }

  /**
   * The duration that marks a timing as switched off.
   *
   * @return the disabled duration, {@code -1s}
   */
  public static TimeDuration disabled() {
    return DISABLED;
  }

  /**
   * Parses the text form of a duration.
   *
   * @param text the text, for example {@code 10m}
   *
   * @return the duration
   *
   * @throws IllegalArgumentException if the text is not a duration
   */
  public static TimeDuration parse(CharSequence text) {
    if (text == null) {
      throw new IllegalArgumentException("null");
    }
    // Whitespace around the text and between number and unit is allowed, so " 5 m " parses as five
    // minutes.
    final Matcher matcher = SYNTAX.matcher(text.toString().trim());
    if (!matcher.matches()) {
      throw new IllegalArgumentException(text.toString());
    }
    final long duration;
    try {
      // The pattern admits any number of digits. A number too large for a long therefore fails
      // here and becomes an IllegalArgumentException.
      duration = Long.parseLong(matcher.group(1));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(text.toString(), e);
    }
    // Units are case-insensitive: 5M and 5m are both five minutes.
    final String suffix = matcher.group(2).toLowerCase(Locale.ROOT);
    // An unknown suffix such as "w" yields a null unit.
    final TimeUnit unit = suffix.isEmpty() ? TimeUnit.SECONDS : unit(suffix);
    if (unit == null) {
      throw new IllegalArgumentException(text.toString());
    }
    return new TimeDuration(duration, unit);
  }

  /**
   * The amount of time converted to another unit, truncated.
   *
   * @param target the unit to convert to
   *
   * @return the amount in the target unit
   */
  public long convertTo(TimeUnit target) {
    // The result is truncated, so 90s converted to minutes gives 1. TimeUnit saturates at the long
    // limits on overflow.
    return target.convert(duration, unit);
  }

  /**
   * The amount of time, in {@link #unit()}.
   *
   * @return the amount
   */
  public long duration() {
    return duration;
  }

  /**
   * Whether the timing is switched on: the duration is not negative.
   *
   * @return {@code true} if enabled
   */
  public boolean enabled() {
    // Zero counts as enabled.
    return duration >= 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TimeDuration)) {
      return false;
    }
    final TimeDuration other = (TimeDuration) obj;
    // Equal amounts of time are equal whatever their units: 1m equals 60s.
    return toNanos() == other.toNanos();
  }

  @Override
  public int hashCode() {
    // Hashing the nanosecond value keeps hashCode consistent with equals across units.
    return Long.hashCode(toNanos());
  }

  /**
   * The amount of time in milliseconds.
   *
   * @return the milliseconds
   */
  public long toMillis() {
    return unit.toMillis(duration);
  }

  /**
   * The amount of time in nanoseconds.
   *
   * @return the nanoseconds
   */
  public long toNanos() {
    return unit.toNanos(duration);
  }

  /**
   * The text form, which {@link #parse(CharSequence)} reads back.
   */
  @Override
  public String toString() {
    // The unit given is kept, so 1500ms prints as "1500ms", not "1s".
    return duration + suffix(unit);
  }

  /**
   * The unit of {@link #duration()}.
   *
   * @return the unit
   */
  public TimeUnit unit() {
    return unit;
  }

  private static String suffix(TimeUnit unit) {
    switch (unit) {
    case NANOSECONDS:
      return "ns";
    case MICROSECONDS:
      return "us";
    case MILLISECONDS:
      return "ms";
    case SECONDS:
      return "s";
    case MINUTES:
      return "m";
    case HOURS:
      return "h";
    default:
      // DAYS is the only TimeUnit left at this point.
      return "d";
    }
  }

  /**
   * The inverse of suffix. It returns null for text that matches no unit.
   */
  private static TimeUnit unit(String suffix) {
    for (TimeUnit unit : TimeUnit.values()) {
      if (suffix(unit).equals(suffix)) {
        return unit;
      }
    }
    return null;
  }

  private final long duration;
  private final TimeUnit unit;

  /**
   * Equality is by nanoseconds, so -1000ms also equals this. -2s is disabled but not equal to it.
   */
  private static final TimeDuration DISABLED = new TimeDuration(-1, TimeUnit.SECONDS);
  private static final Pattern SYNTAX = Pattern.compile("([-+]?\\d+)\\s*([a-zA-Z]*)");
  private static final long serialVersionUID = 1L;
}
