/*
 * Holds an application import request whose own value is the uploaded file's media type, set
 * through a validating builder that Jackson also uses. Only the SQL, x-sql or zip types are
 * accepted, and isZipFileType tells zip from the SQL forms.
 */
package oracle.dbtools.dbapi.apex;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;

@JsonDeserialize(builder = ApexImportAppRequest.Builder.class)
public class ApexImportAppRequest extends ApexApplicationRequest
{
    private final String fileType;      // application/sql, application/x-sql or application/zip

    public static final String APPLICATION_ZIP = "application/zip";
    public static final String APPLICATION_SQL = "application/sql";
    public static final String APPLICATION_XSQL = "application/x-sql";

    public ApexImportAppRequest( Builder builder )
    {
        super( builder );
        this.fileType     = builder.fileType;
    }

    public String getFileType()
    {
        return fileType;
    }
    public boolean isZipFileType() {
        // A null file type gives false, as the constant is the receiver.
        return APPLICATION_ZIP.equalsIgnoreCase( this.fileType );
    }

    @JsonPOJOBuilder(withPrefix = "set")
    public static class Builder extends ApexApplicationRequest.Builder<Builder>
    {
        public Builder( ApexImportAppRequest request )
        {
            super( request );
            // Copies the type from an existing request without checking it again.
            this.fileType = request.getFileType();
        }

        public Builder()
        {
        }

        private String fileType;
        public Builder setFileType( String fileType )
        {
            // Matching ignores case, and the value is kept as given, e.g. "Application/ZIP". A
            // null argument matches none of the types and throws UnsupportedMediaTypeException.
            if( APPLICATION_SQL.equalsIgnoreCase( fileType ) || APPLICATION_ZIP.equalsIgnoreCase( fileType ) || APPLICATION_XSQL.equalsIgnoreCase( fileType )) {
                this.fileType = fileType;
            } else {
                throw new UnsupportedMediaTypeException( new Reason[0] );
            }
            return this;
        }



        @Override
        public ApexImportAppRequest build()
        {
            return new ApexImportAppRequest( this );
        }

    }

}
