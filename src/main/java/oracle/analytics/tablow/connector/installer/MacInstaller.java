/*
 * Packages the generated manifest for macOS as a zip with a shell install script and a readme,
 * using Commons Compress so an entry can carry a Unix file mode. Entries are written in order:
 * script marked executable, manifest named by the static MANIFEST, then readme; closing the
 * archive stream finishes the zip.
 */
package oracle.analytics.tablow.connector.installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class MacInstaller extends Installer {
  /**
   * Octal 0755 is rwxr-xr-x.
   */
  private static final int MODE_EXECUTABLE = 0755;

  private static final String SCRIPT = "/com/oracle/generate/installer/macos/install.sh";

  private static final String SCRIPT_FILE = "install.sh";

  private static final String README = "/com/oracle/generate/installer/macos/readme.txt";

  private static final String README_FILE = "readme.txt";

  public MacInstaller(final HttpServletRequest req) throws ServletException, IOException {
    super(req);
  }

  @Override
  public void generateInstaller(OutputStream out) throws ServletException, IOException {
    try (ZipArchiveOutputStream zipOut = new ZipArchiveOutputStream(out)) {
      addEntry(SCRIPT, zipOut, SCRIPT_FILE, true);
      addEntry(manifest, zipOut);
      addEntry(README, zipOut, README_FILE);
    }
  }

  private void addEntry(final String resourceName, final ZipArchiveOutputStream zipOut, final String fileName) throws IOException {
    addEntry(resourceName, zipOut, fileName, false);
  }

  /**
   * Copies a classpath resource into one entry in COPY_BUF_SIZE chunks; the mode is set before
   * closeArchiveEntry so it is attached to this entry.
   */
  private void addEntry(final String resourceName, final ZipArchiveOutputStream zipOut, final String fileName, final boolean setMode) throws IOException {
    try (InputStream input = getClass().getResourceAsStream(resourceName);) {
      final ZipArchiveEntry entry = new ZipArchiveEntry(fileName);
      zipOut.putArchiveEntry(entry);
      final byte[] buffer = new byte[COPY_BUF_SIZE];
      int n = 0;
      while (-1 != (n = input.read(buffer))) {
        zipOut.write(buffer, 0, n);
      }
      if (setMode) {
        entry.setUnixMode(MODE_EXECUTABLE);
      }
      zipOut.closeArchiveEntry();
    }
  }
  /**
   * The entry name comes from the static MANIFEST set in generateManifest; content is encoded with
   * the platform default charset.
   */
  private void addEntry(final String content, final ZipArchiveOutputStream zipOut) throws IOException {
    final ZipArchiveEntry entry = new ZipArchiveEntry(MANIFEST);
    zipOut.putArchiveEntry(entry);
    final byte[] buffer = content.getBytes();
    zipOut.write(buffer);
    zipOut.closeArchiveEntry();
  }
}
