package oracle.dbtools.apex;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * Reads a multipart request body: the form fields become parameters of the request, and each file
 * is stored (see {@link ProcessorRegistry#processFile}), its field taking the name it is stored
 * under.
 */
class FileUpload {

	FileUpload(ModApexContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * The streaming iterator reads the body once, front to back. An item's stream is readable only
	 * until next() is called, so each field must be read or handed to processFile within its own
	 * loop pass.
	 */
	void loadFiles() throws FileUploadException, IOException {
		final ServletFileUpload upload = new ServletFileUpload();
		// This encoding decodes field names and file names in the part headers.
		upload.setHeaderEncoding(Text.defaultEncoding());
		final FileItemIterator items = upload.getItemIterator(ctx.getHttpServletRequest());
		while (items.hasNext()) {
			final FileItemStream item = items.next();
			final String name = item.getFieldName();
			if (item.isFormField()) {
				try (InputStream value = item.openStream()) {
					ctx.addValue(name, Streams.asString(value, Text.defaultEncoding()));
				}
			} else if (NullOrEmpty.nullOrEmpty(item.getName())) {
				// a file field left empty
				ctx.addValue(name, "");
			} else if (ProcessorRegistry.processFile(ctx, name, itemId(name), item) != IProcessor.STATUS.HANDLED) {
				ctx.debug("\nFile not stored: " + item.getName() + "\n");
			}
		}
	}

	/**
	 * The page item of a file field: the field p_t05 holds the value of the item named fifth in
	 * p_arg_names. Any other field is its own item.
	 */
	private String itemId(String fieldName) {
		final Matcher matcher = ITEM_FIELD.matcher(fieldName);
		final String[] itemNames = ctx.getParameterValues(ITEM_NAMES);
		if (matcher.matches() && itemNames != null) {
			// Field numbers start at 1, so p_t05 gives index 4. p_t00 gives -1, and like a number
			// past the end of p_arg_names, it falls back to the field name.
			final int index = Integer.parseInt(matcher.group(1)) - 1;
			if (index >= 0 && index < itemNames.length) {
				return itemNames[index];
			}
		}
		return fieldName;
	}

	private final ModApexContext ctx;

	private static final Pattern ITEM_FIELD = Pattern.compile("(?i)p_t(\\d+)");
	private static final String ITEM_NAMES = "p_arg_names";
}
