package oracle.analytics.tablow.connector.generate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a report template (.pbit): the parts of an empty report, read from the template folder
 * beside this class, and the data model schema of the analytic view. The parts are UTF-16LE text
 * except the content types list, which is UTF-8 XML.
 */
public class PowerBITemplate {
	private static final String TEMPLATE_FOLDER = "pbit/";
	private static final String CONTENT_TYPES = "[Content_Types].xml";
	private static final String DATA_MODEL_SCHEMA = "DataModelSchema";
	private static final String[] PARTS = { "Version", "DiagramLayout", "Report/Layout", "Settings", "Metadata" };
	private static final Charset PART_CHARSET = StandardCharsets.UTF_16LE;

	private final String dataModel;

	public PowerBITemplate(String dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * The content types list is written as UTF-8. The data model schema and every other part are
	 * written as UTF-16LE, which turns the UTF-8 resource text into UTF-16LE.
	 */
	public void generateTemplate(OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		addEntry(zip, CONTENT_TYPES, readPart(CONTENT_TYPES).getBytes(StandardCharsets.UTF_8));
		addEntry(zip, DATA_MODEL_SCHEMA, dataModel.getBytes(PART_CHARSET));
		for (String part : PARTS) {
			addEntry(zip, part, readPart(part).getBytes(PART_CHARSET));
		}
		// finish, not close: the stream belongs to the caller
		zip.finish();
		// finish writes the remaining zip data into out, and flush pushes it on so the caller gets
		// a complete archive without the stream being closed.
		zip.flush();
	}

	private static void addEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
		zip.closeEntry();
	}

	private static String readPart(String name) throws IOException {
		// There is no leading slash, so "pbit/Version" resolves inside the package folder of this
		// class.
		try (InputStream in = PowerBITemplate.class.getResourceAsStream(TEMPLATE_FOLDER + name)) {
			if (in == null) {
				throw new IOException("Missing report template part " + TEMPLATE_FOLDER + name);
			}
			// Trimming keeps leading and trailing whitespace of the resource file, such as a final
			// newline, out of the part.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}
}
