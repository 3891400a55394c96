/*
 * Builds an add-in manifest from a bundled XML template when an installer is constructed, and
 * leaves packaging it to subclasses through generateInstaller. The constructor first merges
 * translated strings from one JSON resource per supported locale into blocks of Override elements,
 * then generateManifest replaces template placeholders with those blocks and with the request's
 * scheme, server name and port. generateManifest also sets the shared static MANIFEST file name,
 * which subclasses use as the archive entry name for the manifest.
 */
package oracle.analytics.tablow.connector.installer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public abstract class Installer {

  /**
   * Each code needs a resource at localePath plus the code plus ".json".
   */
  private static final String[] supportedLocale    = { "he-il", "fr-fr", "de-de", "es-ww", "it-it", "ja-jp", "ko-kr", "pt-br", "zh-cn", "zh-tw" };   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$  //$NON-NLS-7$  //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
  
  private static final String          localePath          = "/com/oracle/generate/installer/locale/";

  /**
   * Holds the finished manifest text once the constructor has run.
   */
  protected String manifest;

  /**
   * Static and reassigned by every generateManifest call, so the value from the most recent call
   * is used by all instances.
   */
  protected static String MANIFEST;

  protected static final int           COPY_BUF_SIZE = 8024;

  private static final JsonReaderFactory JSON      = Json.createReaderFactory(Collections.emptyMap());

  /**
   * Braces are regex-escaped because these patterns go to replaceAll; this one matches the literal
   * text {{SCHEME}}.
   */
  private static final String SCHEME              = "\\{\\{SCHEME\\}\\}";

  private static final String SERVER              = "\\{\\{SERVER\\}\\}";

  private static final String PORT                = "\\{\\{PORT\\}\\}";

  private static final String ADDIN_PATH          = "\\{\\{ADDIN_PATH\\}\\}";

  private static final String MANIFEST_ID         = "\\{\\{MANIFEST_ID\\}\\}";
  
  private static final String SERVER_SHORT        = "\\{\\{SERVER_SHORT\\}\\}";

  private static final String ADDIN_FORMAT        = "ords/_adpanalytics/js/aapanalytics/sheet-query"; //$NON-NLS-1$

  private static final String TEMPLATE_RESOURCE = "/com/oracle/generate/installer/manifest_template.xml"; 

  public Installer(final HttpServletRequest req) throws ServletException, IOException {

    final Map<String, StringBuilder> locale = loadLocale();
    manifest = generateManifest(req, locale);
  }

  /**
   * Each JSON key collects one Override line per locale that defines it, e.g. a key present in
   * fr-fr and de-de yields two lines; a locale whose resource can't be read or parsed is reported
   * and skipped while the others are still merged.
   */
  private static Map<String, StringBuilder> loadLocale() {
    final Map<String, StringBuilder>        mergedLocaleXml = new HashMap<>();

    for (final String locale : supportedLocale) {
      try (final InputStream is = Installer.class.getResourceAsStream(localePath + locale + ".json")) {
        final JsonReader jsonReader = JSON.createReader(is);
        final JsonObject langObject = jsonReader.readObject();
        jsonReader.close();
        for (String key : langObject.keySet()) {
          // Values land inside a double-quoted XML attribute, so quotes and markup characters must
          // be escaped.
          String value = escapeAttributeValue(langObject.getString(key));

          if (!mergedLocaleXml.containsKey(key)) {
            mergedLocaleXml.put(key, new StringBuilder());
          }
          mergedLocaleXml.get(key).append("          <Override Locale=\"").append(locale).append("\" Value=\"").append(value).append("\"/>\n");
        }
      }
      catch (final Exception e) {
        e.printStackTrace();
      }
    }
    for (Map.Entry<String, StringBuilder> entry : mergedLocaleXml.entrySet()) {
      StringBuilder sb = entry.getValue();
      // Trims the newline after the last Override line so the block can be placed into the
      // template without an extra blank line.
      if (sb.length() > 0) {
        // remove the last newline (so rendering occurs OK)
        sb.setLength(sb.length() - 1);
      }
    }
    return mergedLocaleXml;
  }

  /**
   * Takes a file based string and rewrites it replacing placeholder with local strings defined on the server.
   *
   * @param req
   *          The request whose scheme, server name and port are written into the manifest.
   * @param locale
   *          The translated override entries, keyed by the placeholder they replace.
   * @return The manifest string when rewritten
   * @throws IOException
   * @throws ServletException
   */
  protected String generateManifest(final HttpServletRequest req, final Map<String, StringBuilder> locale) throws ServletException, IOException {
    final String schemeName = req.getScheme();
    final String serverName = req.getServerName();
    final int port = req.getServerPort();

    try (final InputStream is = Installer.class.getResourceAsStream(TEMPLATE_RESOURCE); BufferedReader br = new BufferedReader(new InputStreamReader(is))) {

        // Lines are joined with the platform separator, so the template's final newline is not
        // kept.
        final String template = br.lines().collect(Collectors.joining(System.lineSeparator()));

        // Do translation first
        final String templateWithTranslations = locale.entrySet().stream()
            .map(toRep -> (Function<String, String>) s -> s.replace(toRep.getKey(), toRep.getValue()))
            .reduce(Function.identity(), Function::andThen)
            .apply(template);

        // A name-based UUID, so the same server name gives the same manifest ID on every request.
        String uuidForMachine = UUID.nameUUIDFromBytes(serverName.getBytes()).toString();
        // For a server name "ab-cd-ef.gh" this gives hostname "ab-cd-ef" and instanceName "ef", so
        // MANIFEST becomes "manifest_ef.xml" and SERVER_SHORT becomes "EF".
        String hostname = serverName.split("\\.")[0];
        String[] hostSplit = hostname.split("-");
        String instanceName = hostSplit[hostSplit.length-1];
        // work out filename just to match (where possible)

        MANIFEST =  "manifest_"+instanceName+".xml";

        // quoteReplacement stops "$" and "\" in request values from being read as group
        // references; the port, add-in path and UUID are inserted without it.
        String finalManifest = templateWithTranslations.replaceAll(SCHEME, Matcher.quoteReplacement(escapeAttributeValue(schemeName)))
            .replaceAll(SERVER, Matcher.quoteReplacement(escapeAttributeValue(serverName)))
            .replaceAll(PORT, String.valueOf(port))
            .replaceAll(ADDIN_PATH, ADDIN_FORMAT)
            .replaceAll(MANIFEST_ID, uuidForMachine)
            .replaceAll(SERVER_SHORT, Matcher.quoteReplacement(escapeAttributeValue(instanceName.toUpperCase())));
      return finalManifest;
    }
  }


  /**
   * Replaces the five XML special characters with entities and copies every other character, e.g.
   * a<"b becomes a&lt;&quot;b.
   */
  private static String escapeAttributeValue(final String str) {
    final StringBuilder sb = new StringBuilder();
    final CharacterIterator it = new StringCharacterIterator(str);

    for (char ch = it.first(); ch != CharacterIterator.DONE; ch = it.next()) {
      switch (ch) {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '\'':
          sb.append("&apos;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        default:
          sb.append(ch);
          break;
      }
    }
    return sb.toString();
  }

  /**
   * Implementations write an archive holding the manifest to out.
   */
  abstract public void generateInstaller(OutputStream out) throws ServletException, IOException;
}
