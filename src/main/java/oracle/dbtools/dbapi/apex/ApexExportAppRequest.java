/*
 * Carries the options for exporting one application, built either from query parameters by
 * buildApexExportRequest or by Jackson deserialization through the nested builder. The builder
 * starts every flag at false, the export type at APPLICATION_SOURCE, and the supporting-objects
 * choice and components at null. Each setter replaces a default only when given a non-null value,
 * so absent inputs keep the defaults. Only setExportFormat validates, and it also fixes split from
 * the chosen format. build() hands the builder to the constructor, which copies each value into
 * final fields that the getters return unchanged.
 */
package oracle.dbtools.dbapi.apex;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Jackson creates instances through Builder instead of a constructor, so JSON input goes through
 * the same null checks and format validation as the parameter path.
 */
@JsonDeserialize(builder = ApexExportAppRequest.Builder.class)
public class ApexExportAppRequest extends ApexApplicationRequest
{
    /**
     * Keeps the text exactly as given, case included: "sql_zip" passes validation and is stored in
     * lower case.
     */
    private final String exportFormat;          // export_format
    private final String exportType;
    private final PLSQLBoolean withDate;
    private final PLSQLBoolean split;           // true for SQL_zip, false for SQL_script
    private final PLSQLBoolean withIrPublicReports;
    private final PLSQLBoolean withIrPrivateReports;
    private final PLSQLBoolean withIrNotifications;
    private final PLSQLBoolean withTranslations;
    private final PLSQLBoolean withPkgAppMapping;
    private final PLSQLBoolean withOriginalIds;
    private final PLSQLBoolean withNoSubscriptions;
    private final PLSQLBoolean withComments;
    /**
     * A free string rather than a PLSQLBoolean; it is passed through without any check and stays
     * null when not supplied.
     */
    private final String withSupportingObjects;
    private final PLSQLBoolean withAclAssignments;
    /**
     * Null when no components were supplied; an empty array can also be stored, because
     * setComponents only skips null.
     */
    private final String[] components;


    /**
     * Parameter keys read by buildApexExportRequest, in snake case rather than the field names.
     */
    public static final String COMPONENTS           = "components";
    public static final String EXPORT_FORMAT        = "export_format";
    public static final String WITH_DATE            = "with_date";
    public static final String EXPORT_TYPE          = "export_type";
    public static final String WITH_IR_PUBLIC_REPORTS       = "with_ir_public_reports";
    public static final String WITH_IR_PRIVATE_REPORTS      = "with_ir_private_reports";
    public static final String WITH_IR_NOTIFICATIONS        = "with_ir_notifications";
    public static final String WITH_TRANSLATIONS            = "with_translations";
    public static final String WITH_PKG_APP_MAPPING         = "with_pkg_app_mapping";
    public static final String WITH_ORIGINAL_IDS            = "with_original_ids";
    public static final String WITH_NO_SUBSCRIPTIONS        = "with_no_subscriptions";
    public static final String WITH_COMMENTS                = "with_comments";
    public static final String WITH_SUPPORTING_OBJECTS      = "with_supporting_objects";
    public static final String WITH_ACL_ASSIGNMENTS         = "with_acl_assignments";

    /**
     * The only two accepted export_format values, compared ignoring case; each decides the split
     * flag.
     */
    public static final String EXPORT_FORMAT_ZIP            = "SQL_zip";
    public static final String EXPORT_FORMAT_SQL            = "SQL_script";

    /**
     * Does no checks of its own: a builder on which setExportFormat was never called yields a null
     * exportFormat and split false.
     */
    public ApexExportAppRequest( Builder builder ) {
        super( builder );
        this.components                     = builder.components;
        this.exportType                     = builder.exportType;
        this.exportFormat                   = builder.exportFormat;
        this.split                          = builder.split;
        this.withDate                       = builder.withDate;
        this.withIrPublicReports            = builder.withIrPublicReports;
        this.withIrPrivateReports           = builder.withIrPrivateReports;
        this.withIrNotifications            = builder.withIrNotifications;
        this.withTranslations               = builder.withTranslations;
        this.withPkgAppMapping              = builder.withPkgAppMapping;
        this.withOriginalIds                = builder.withOriginalIds;
        this.withNoSubscriptions            = builder.withNoSubscriptions;
        this.withComments                   = builder.withComments;
        this.withSupportingObjects          = builder.withSupportingObjects;
        this.withAclAssignments             = builder.withAclAssignments;
    }

    /**
     * Returns the same array the builder received, with no copy made; may be null.
     */
    public String[] getComponents() {
        return components;
    }

    /**
     * @return true when components are given: the export statement then takes them
     */
    public boolean isComponentsGiven() {
        // An empty array counts as not given: new String[0] returns false, the same as null.
        return components != null && components.length > 0;
    }

    public PLSQLBoolean getWithIrPublicReports() {
        return withIrPublicReports;
    }

    public PLSQLBoolean getWithDate() {
        return withDate;
    }

    public String getExportType() {
        return exportType;
    }

    /**
     * Not read from any parameter; derived in setExportFormat, so "SQL_zip" gives true and
     * "SQL_script" gives false.
     */
    public PLSQLBoolean getSplit() {
        return split;
    }

    public PLSQLBoolean getWithIrPrivateReports() {
        return withIrPrivateReports;
    }

    public PLSQLBoolean getWithIrNotifications() {
        return withIrNotifications;
    }

    public PLSQLBoolean getWithTranslations() {
        return withTranslations;
    }

    public PLSQLBoolean getWithPkgAppMapping() {
        return withPkgAppMapping;
    }

    public PLSQLBoolean getWithOriginalIds() {
        return withOriginalIds;
    }

    public PLSQLBoolean getWithNoSubscriptions() {
        return withNoSubscriptions;
    }

    public PLSQLBoolean getWithComments() {
        return withComments;
    }

    /**
     * Returned as the raw string, or null when not supplied.
     */
    public String getWithSupportingObjects() {
        return withSupportingObjects;
    }

    public PLSQLBoolean getWithAclAssignments() {
        return withAclAssignments;
    }

    /**
     * The export format is set first in the chain, so a missing, blank or unknown export_format
     * throws BadRequestException before any other parameter is applied. Any parameter value that
     * comes back null leaves its default in place. The application_id key is a literal, not one of
     * the constants above. Components arrive as a separate argument and are not taken from params.
     */
    public static ApexExportAppRequest buildApexExportRequest( MultiMap<String, String> params, String[] components ) {
        return new ApexExportAppRequest.Builder().setExportFormat( params.get( EXPORT_FORMAT ) )
                                                 .setApplicationId( params.get( "application_id" ) )
                                                 .setWithDate( params.get( WITH_DATE ) )
                                                 .setExportType( params.get( EXPORT_TYPE ) )
                                                 .setWithIrPublicReports( params.get( WITH_IR_PUBLIC_REPORTS ) )
                                                 .setWithIrPrivateReports( params.get( WITH_IR_PRIVATE_REPORTS ) )
                                                 .setWithIrNotifications( params.get( WITH_IR_NOTIFICATIONS ) )
                                                 .setWithTranslations( params.get( WITH_TRANSLATIONS ) )
                                                 .setWithPkgAppMapping( params.get( WITH_PKG_APP_MAPPING ) )
                                                 .setWithOriginalIds( params.get( WITH_ORIGINAL_IDS ) )
                                                 .setWithNoSubscriptions( params.get( WITH_NO_SUBSCRIPTIONS ) )
                                                 .setWithComments( params.get( WITH_COMMENTS ) )
                                                 .setWithSupportingObjects( params.get( WITH_SUPPORTING_OBJECTS ) )
                                                 .setWithAclAssignments( params.get( WITH_ACL_ASSIGNMENTS ) )
                                                 .setComponents( components )
                                                 .build();
    }

    /**
     * The generic argument makes the inherited setApplicationId return this builder type, which is
     * why the chain in buildApexExportRequest can continue with setWithDate.
     */
    @JsonPOJOBuilder( withPrefix = "set" )
    public static class Builder extends ApexApplicationRequest.Builder<ApexExportAppRequest.Builder> {

        private String[] components;

        /**
         * Java runs the field initializers below before this body, so every default is then
         * overwritten with the request's value. The components array is shared with the source
         * request, not copied.
         */
        public Builder( ApexExportAppRequest request ) {
            super( request );
            this.components                     = request.components;
            this.exportType                     = request.exportType;
            this.exportFormat                   = request.exportFormat;
            this.split                          = request.split;
            this.withDate                       = request.withDate;
            this.withIrPublicReports            = request.withIrPublicReports;
            this.withIrPrivateReports           = request.withIrPrivateReports;
            this.withIrNotifications            = request.withIrNotifications;
            this.withTranslations               = request.withTranslations;
            this.withPkgAppMapping              = request.withPkgAppMapping;
            this.withOriginalIds                = request.withOriginalIds;
            this.withNoSubscriptions            = request.withNoSubscriptions;
            this.withComments                   = request.withComments;
            this.withSupportingObjects          = request.withSupportingObjects;
            this.withAclAssignments             = request.withAclAssignments;
        }

        /**
         * Leaves every field at the defaults declared below; exportFormat stays null until
         * setExportFormat succeeds.
         */
        public Builder() {
        }

        /**
         * Each flag defaults to false and changes only through its setter with a non-null string.
         */
        private PLSQLBoolean withDate                   = new PLSQLBoolean( false );
        private String exportFormat;
        /**
         * setExportType accepts any non-null string without checking it, so even an empty string
         * replaces this default.
         */
        private String exportType                       = "APPLICATION_SOURCE";
        private PLSQLBoolean split                      = new PLSQLBoolean( false );
        private PLSQLBoolean withIrPublicReports        = new PLSQLBoolean( false );
        private PLSQLBoolean withIrPrivateReports       = new PLSQLBoolean( false );
        private PLSQLBoolean withIrNotifications        = new PLSQLBoolean( false );
        private PLSQLBoolean withTranslations           = new PLSQLBoolean( false );
        private PLSQLBoolean withPkgAppMapping          = new PLSQLBoolean( false );
        private PLSQLBoolean withOriginalIds            = new PLSQLBoolean( false );
        private PLSQLBoolean withNoSubscriptions        = new PLSQLBoolean( false );
        private PLSQLBoolean withComments               = new PLSQLBoolean( false );
        private PLSQLBoolean withAclAssignments         = new PLSQLBoolean( false );
        /**
         * Null means no supporting-objects value was given.
         */
        private String withSupportingObjects            = null;


        /**
         * The only validating setter; it also decides split, so split cannot be set apart from the
         * format.
         */
        public ApexExportAppRequest.Builder setExportFormat( String exportFormat ) {
            // isBlank also rejects whitespace only: "  " fails with ParameterIsRequired naming
            // export_format.
            if( exportFormat == null || exportFormat.isBlank() ){
                throw new BadRequestException( Reason.reason( "request",
                               new TranslatableMessage( DBAPIMessages.class,
                                                        "ParameterIsRequired",
                                                        "Invalid request parameters",
                                                        new Object[]{ EXPORT_FORMAT } ) ) );
            }

            // The match ignores case: "sql_ZIP" sets split to true.
            if( EXPORT_FORMAT_ZIP.equalsIgnoreCase( exportFormat )) {
                this.split = new PLSQLBoolean(true);
            } else if( EXPORT_FORMAT_SQL.equalsIgnoreCase( exportFormat )) {
                this.split = new PLSQLBoolean(false);
            } else
                throw new BadRequestException(  Reason.reason( "request",
                            new TranslatableMessage( DBAPIMessages.class,
                                                     "InvalidParameter",
                                                     "Invalid request parameters",
                                                     new Object[]{ EXPORT_FORMAT } ) )
                );

            // Reached only after validation, so a rejected value leaves the earlier format and
            // split untouched.
            this.exportFormat = exportFormat;
            return this;
        }

        public ApexExportAppRequest.Builder setExportType( String exportType ) {
            if( exportType != null ) {
                this.exportType = exportType;
            }
            return this;
        }

        /**
         * A null argument keeps whatever components were already set; an empty array replaces
         * them.
         */
        public ApexExportAppRequest.Builder setComponents( String[] components ) {
            if( components != null ) {
                this.components = components;
            }
            return this;
        }

        /**
         * Turning the string into a PLSQLBoolean is left to the PLSQLBoolean constructor; null
         * keeps the false default.
         */
        public ApexExportAppRequest.Builder setWithDate( String withDate ){
            if( withDate != null ) {
                this.withDate = new PLSQLBoolean( withDate );
            }
            return this;
        }

        public ApexExportAppRequest.Builder setWithIrPublicReports( String withIrPublicReports ){
            if( withIrPublicReports != null ) {
                this.withIrPublicReports = new PLSQLBoolean( withIrPublicReports );
            }
            return this;
        }

        public ApexExportAppRequest.Builder setWithIrPrivateReports( String withIrPrivateReports ){
            if( withIrPrivateReports != null ) {
                this.withIrPrivateReports = new PLSQLBoolean( withIrPrivateReports );
            }
            return this;
        }

        public ApexExportAppRequest.Builder setWithIrNotifications( String withIrNotifications ){
            if( withIrNotifications != null ) {
                this.withIrNotifications = new PLSQLBoolean( withIrNotifications );
            }
            return this;
        }

        public ApexExportAppRequest.Builder setWithTranslations( String withTranslations ){
            if( withTranslations != null ) {
                this.withTranslations = new PLSQLBoolean( withTranslations );
            }
            return this;
        }

        public ApexExportAppRequest.Builder setWithPkgAppMapping( String withPkgAppMapping ){
            if( withPkgAppMapping != null ) {
                this.withPkgAppMapping = new PLSQLBoolean( withPkgAppMapping );
            }
            return this;
        }

        public ApexExportAppRequest.Builder setWithOriginalIds( String withOriginalIds ){
            if( withOriginalIds != null ) {
                this.withOriginalIds = new PLSQLBoolean( withOriginalIds );
            }
            return this;
        }

        public ApexExportAppRequest.Builder setWithNoSubscriptions( String withNoSubscriptions ){
            if( withNoSubscriptions != null ) {
                this.withNoSubscriptions = new PLSQLBoolean( withNoSubscriptions );
            }
            return this;
        }

        public ApexExportAppRequest.Builder setWithComments( String withComments ){
            if( withComments != null ) {
                this.withComments = new PLSQLBoolean( withComments );
            }
            return this;
        }

        public ApexExportAppRequest.Builder setWithAclAssignments( String withAclAssignments ){
            if( withAclAssignments != null ) {
                this.withAclAssignments = new PLSQLBoolean( withAclAssignments );
            }
            return this;
        }

        /**
         * Stored as plain text with no check, unlike the PLSQLBoolean flags.
         */
        public ApexExportAppRequest.Builder setWithSupportingObjects( String withSupportingObjects ){
            if( withSupportingObjects != null ) {
                this.withSupportingObjects = withSupportingObjects;
            }
            return this;
        }

        @Override
        public ApexExportAppRequest build() {
            // Adds no validation, so the result reflects only the checks the setters made.
            return new ApexExportAppRequest( this );
        }
    }

}
