/*
 * Chooses an installer by testing the User-Agent header for "Win" before "Mac", so a header with
 * both gets the Windows one and a header with neither returns null.
 */
package oracle.analytics.tablow.connector.installer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class UserAgent {
  private static final String USER_AGENT = "User-Agent";

  private static final String WINDOWS = "Win";

  private static final String MAC_OS = "Mac";

  public static Installer getInstance(final HttpServletRequest req) throws ServletException, IOException {
    final String userAgent = req.getHeader(USER_AGENT);
    Installer instance = null;

    if (userAgent.contains(WINDOWS)) {
      instance = new WindowsInstaller(req);
    }
    else if (userAgent.contains(MAC_OS)) {
      instance = new MacInstaller(req);
    }

    return instance;
  }
}
