/*
 * Produces an HTTP date string for the moment exactly one day after the injected clock's current
 * instant, evaluated in UTC.
 */
package oracle.dbtools.http;

import jakarta.inject.Inject;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class DateFormatter {
  /**
   * Locale.US keeps day and month abbreviations in English, and the O offset letter prints GMT for
   * a zero offset, giving the RFC 7231 form.
   */
  private static final DateTimeFormatter RFC_7231_FORMAT = DateTimeFormatter
      .ofPattern("EEE, dd MMM yyyy HH:mm:ss O", Locale.US);
  private final TimingClock clock;
  
  @Inject
  public DateFormatter(TimingClock clock) {
    this.clock = clock;
  }

  public String getTomorrow() {
    ZonedDateTime now = clock.instant().atZone(ZoneOffset.UTC);
    ZonedDateTime tomorrow = now.plusDays(1);
    return RFC_7231_FORMAT.format(tomorrow);
  }

}
