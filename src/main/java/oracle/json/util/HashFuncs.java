package oracle.json.util;

import java.security.SecureRandom;

/**
 * Hashing and random helpers; an instance is not shared between threads.
 */
public class HashFuncs
{
  private static final int RANDOM_BYTES = 16;

  private final SecureRandom random = new SecureRandom();

  /**
   * Sixteen random bytes.
   */
  public byte[] getRandom()
  {
    byte[] out = new byte[RANDOM_BYTES];
    random.nextBytes(out);
    return out;
  }
}
