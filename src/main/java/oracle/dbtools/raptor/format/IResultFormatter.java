package oracle.dbtools.raptor.format;

/**
 * A format query results can be written in, such as the console table or a delimited file.
 */
public interface IResultFormatter {

	/**
	 * The name the format is chosen by, for example "ansiconsole".
	 */
	String getType();

	/**
	 * The media type of the written results, or null.
	 */
	String getMimeType();

	/**
	 * The file extension of the written results, for example "csv".
	 */
	String getExt();
}
