/*
 * Packages the generated manifest for Windows as a zip with a command-script installer and a
 * readme, using java.util.zip, which records no Unix file modes. Entries are written as script,
 * manifest named by the static MANIFEST, then readme.
 */
package oracle.analytics.tablow.connector.installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class WindowsInstaller extends Installer {
  private static final String PROGRAM = "/com/oracle/generate/installer/windows/install.cmd";
  private static final String INSTALL = "install.cmd";

  private static final String README = "/com/oracle/generate/installer/windows/readme.txt";
  private static final String README_FILE = "readme.txt";

  public WindowsInstaller(final HttpServletRequest req) throws ServletException, IOException {
    super(req);
  }

  @Override
  public void generateInstaller(OutputStream out) throws ServletException, IOException {
    try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
      addEntry(PROGRAM, zipOut, INSTALL);
      addEntry(manifest, zipOut);
      addEntry(README, zipOut, README_FILE);
    }
  }

  /**
   * Streams the classpath resource into a single entry in COPY_BUF_SIZE chunks.
   */
  private void addEntry(final String resourceName, final ZipOutputStream zipOut, final String fileName) throws IOException {
    try (InputStream input = getClass().getResourceAsStream(resourceName);) {
      final ZipEntry entry = new ZipEntry(fileName);
      zipOut.putNextEntry(entry);
      final byte[] buffer = new byte[COPY_BUF_SIZE];
      int n = 0;
      while (-1 != (n = input.read(buffer))) {
        zipOut.write(buffer, 0, n);
      }
      zipOut.closeEntry();
    }
  }

  /**
   * Encodes the manifest with the platform default charset under the name MANIFEST.
   */
  private void addEntry(final String content, final ZipOutputStream zipOut) throws IOException {
    final ZipEntry entry = new ZipEntry(MANIFEST);
    zipOut.putNextEntry(entry);
    final byte[] buffer = content.getBytes();
    zipOut.write(buffer);
    zipOut.closeEntry();
  }
}
