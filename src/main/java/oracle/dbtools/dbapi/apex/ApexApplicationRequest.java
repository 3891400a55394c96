/*
 * Holds a workspace name and an application id for APEX requests and cannot change once built.
 * Jackson deserializes it through the nested builder using set-prefixed methods, and the builder's
 * self type T lets subclass builders chain their own setters. setApplicationId rejects with a 400
 * error any value that PrimitiveTypes.isNumeric does not accept.
 */
package oracle.dbtools.dbapi.apex;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/*
- application_id must be numeric.

*/

@JsonDeserialize(builder = ApexApplicationRequest.Builder.class)
public class ApexApplicationRequest {

	private final String applicationId;

	private final String workspaceName;

	public final static String APPLICATION_ID = "application_id";
	public final static String WORKSPACE_NAME = "workspace_name";

	public ApexApplicationRequest(final Builder<?> builder) {
		workspaceName = builder.workspaceName;
		applicationId = builder.applicationId;
	}

	public String getWorkspaceName() {

		return workspaceName;

	}

	public String getApplicationId() {

		return this.applicationId;
	}

	@JsonPOJOBuilder(withPrefix = "set")
	public static class Builder<T extends Builder> {
		private String applicationId;
		private String workspaceName;

		/**
		 * Copies both fields from an existing request, so a modified request can be derived from
		 * it.
		 */
		public Builder(final ApexApplicationRequest request) {
			this.applicationId = request.getApplicationId();
			this.workspaceName = request.getWorkspaceName();
		}

		public Builder() {
		}

		@SuppressWarnings("unchecked")
		public T setApplicationId(String applicationId) {

			if (PrimitiveTypes.isNumeric(applicationId)) {
				this.applicationId = applicationId;
			} else {
				throw new BadRequestException(new Reason[] { Reason.reason("request",
						new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
								"Invalid request parameters", new Object[] { APPLICATION_ID })) });
			}

			return (T) this;

		}

		@SuppressWarnings("unchecked")
		public T setWorkspaceName(String workspaceName) {

			// The workspace name is stored as given, with no validation.
			this.workspaceName = workspaceName;

			return (T) this;

		}

		public ApexApplicationRequest build() {
			return new ApexApplicationRequest(this); // NOPMD
		}

	}

}
