package oracle.json.common;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Keeps the resources opened for one request, so that whatever is still registered when the
 * request ends is closed.
 */
public class ResourceCloser
{
  private static final Logger log = Logger.getLogger(ResourceCloser.class.getName());

  private final List<Closeable> resources = new ArrayList<Closeable>();

  public void register(Closeable resource)
  {
    if (resource != null)
      resources.add(resource);
  }

  public void unregister(Closeable resource)
  {
    resources.remove(resource);
  }

  /**
   * Closes every registered resource, the most recent first.
   */
  public void closeAll()
  {
    for (int i = resources.size() - 1; i >= 0; i--)
    {
      try
      {
        resources.get(i).close();
      }
      catch (IOException e)
      {
        log.warning(e.toString());
      }
    }
    resources.clear();
  }
}
