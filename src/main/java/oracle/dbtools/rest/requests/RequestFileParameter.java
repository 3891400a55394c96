/*
 * Holds one uploaded file part, with its form field name, submitted file name, content type and
 * content stream, as bound by RequestBodyParsing for JSON-mode uploads.
 */
package oracle.dbtools.rest.requests;

import java.io.InputStream;

public class RequestFileParameter {

  private final String parameterName;
  private final String fileName;
  private final String contentType;
  /**
   * The stream is kept as given and not buffered, so whoever reads it consumes the upload.
   */
  private final InputStream fileContent;

  public RequestFileParameter(String parameterName, String fileName, String contentType, InputStream fileContent) {
    this.parameterName = parameterName;
    this.fileName = fileName;
    this.contentType = contentType;
    this.fileContent = fileContent;

  }

  public String parameterName() {
    return parameterName;
  }

  public String fileName() {
    return fileName;
  }

  public String contentType() {
    return contentType;
  }

  public InputStream fileContent() {
    return fileContent;
  }

}
