/*
 * Exposes an elapsed age that caches compare against a minimum refresh interval.
 */
package oracle.dbtools.common.cache;

import java.time.Duration;

public interface HasAge
{

  Duration age();
}
