package oracle.dbtools.plugin.api.security;

/**
 * A challenge telling a client how to authenticate, sent in the
 * {@code WWW-Authenticate} header of a {@code 401} response (RFC 7235). Its
 * {@link Object#toString() text} is the header value, for example
 * {@code Basic realm="example"}.
 *
 * @param <T> the type of the challenge's parameters
 */
public interface AuthenticationChallenge<T> {
  /**
   * The authentication scheme, for example {@code Basic} or {@code Bearer}.
   *
   * @return the scheme
   */
  public String scheme();

  /**
   * The parameters of the challenge, for example its realm.
   *
   * @return the parameters
   */
  public T parameters();
}
