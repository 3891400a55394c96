/*
 * Immutable record of one configuration property, with a key, value, scope, visibility, comment
 * text and who created or last updated it and when, serialized to JSON with snake_case names.
 * Instances are made only through the nested Builder, which collects values through chained
 * setters and passes them to the package-private constructor in build().
 */
package oracle.dbtools.common.config.db;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Fields left null are omitted from the JSON output rather than written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserOrdsProperty {
    private final String comments;
    private final String createdBy;
    private final java.util.Date createdOn;
    private final String key;
    private final String scope;
    private final String updatedBy;
    private final java.util.Date updatedOn;
    private final String value;
    private final String visibility;

    /**
     * The parameter order here differs from the field declaration order, so callers must follow
     * this signature; outside the package the Builder is the only route.
     */
    UserOrdsProperty(final String key, final String value, final String scope, final String visibility, final String comments, final String createdBy, final java.util.Date createdOn, final String updatedBy, final java.util.Date updatedOn) {
        this.key = key;
        this.value = value;
        this.scope = scope;
        this.visibility = visibility;
        this.comments = comments;
        this.createdBy = createdBy;
        this.createdOn = createdOn;
        this.updatedBy = updatedBy;
        this.updatedOn = updatedOn;
    }

    @JsonProperty("comments")
    public String comments() {
        return comments;
    }

    /**
     * The JSON names use snake_case while the accessors use camelCase, for example createdBy is
     * written as created_by.
     */
    @JsonProperty("created_by")
    public String createdBy() {
        return createdBy;
    }

    @JsonProperty("created_on")
    public java.util.Date createdOn() {
        return createdOn;
    }

    @JsonProperty("key")
    public String key() {
        return key;
    }

    @JsonProperty("scope")
    public String scope() {
        return scope;
    }

    @JsonProperty("updated_by")
    public String updatedBy() {
        return updatedBy;
    }

    @JsonProperty("updated_on")
    public java.util.Date updatedOn() {
        return updatedOn;
    }

    @JsonProperty("value")
    public String value() {
        return value;
    }

    @JsonProperty("visibility")
    public String visibility() {
        return visibility;
    }

    /**
     * Only key, value, scope, visibility and comments are printed; the created and updated audit
     * fields are left out, and a null field appears as the text null.
     */
    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("key=");
        b.append(key());
        b.append(", value=");
        b.append(value());
        b.append(", scope=");
        b.append(scope());
        b.append(", visibility=");
        b.append(visibility());
        b.append(", comments=");
        b.append(comments());
        b.append("}");
        return b.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field starts null, and anything not set stays null and is therefore dropped from the
     * JSON.
     */
    public static class Builder {
        private String comments;
        private String createdBy;
        private java.util.Date createdOn;
        private String key;
        private String scope;
        private String updatedBy;
        private java.util.Date updatedOn;
        private String value;
        private String visibility;

        /**
         * Package-private, so outside code gets a Builder only through UserOrdsProperty.builder().
         */
        Builder() {

        }

        /**
         * Performs no validation, so even a null key is accepted; each call creates a new instance
         * from the current field values, and the builder can keep being changed and reused
         * afterwards.
         */
        public UserOrdsProperty build() {
            return new UserOrdsProperty(this.key, this.value, this.scope, this.visibility, this.comments, this.createdBy, this.createdOn, this.updatedBy, this.updatedOn);
        }

        public Builder comments(String comments) {
            this.comments = comments;
            return this;
        }

        public Builder createdBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public Builder createdOn(java.util.Date createdOn) {
            this.createdOn = createdOn;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder updatedBy(String updatedBy) {
            this.updatedBy = updatedBy;
            return this;
        }

        public Builder updatedOn(java.util.Date updatedOn) {
            this.updatedOn = updatedOn;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder visibility(String visibility) {
            this.visibility = visibility;
            return this;
        }
    }
}
