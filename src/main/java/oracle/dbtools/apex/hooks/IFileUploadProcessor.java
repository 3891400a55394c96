package oracle.dbtools.apex.hooks;

import java.io.IOException;

import oracle.dbtools.apex.ModApexContext;

import org.apache.commons.fileupload.FileItemStream;

/**
 * Stores a file uploaded with a request, and gives the name it is stored under to the parameter of
 * the file.
 */
public interface IFileUploadProcessor extends IProcessor {

	/**
	 * @param ctx       the request
	 * @param paramName the name of the form field of the file
	 * @param id        the id of the page item of the file
	 * @param file      the file
	 * @return HANDLED when the file is stored
	 */
	STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException;
}
