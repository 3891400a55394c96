/*
 * Declares version-number constants and three lookups over a set of APIVersion values: the latest
 * one, one by its number, and all of them.
 */
package oracle.dbtools.rest.versioning;

import java.util.Set;

import oracle.dbtools.http.versioning.APIVersion;

public interface APIVersions {

	static final String VERSION_19_1_0 = "19.1.0";
	static final String VERSION_19_2_0 = "19.2.0";
	static final String VERSION_19_3_0 = "19.3.0";
	static final String VERSION_19_4_0 = "19.4.0";

	static final String VERSION_20_1_0 = "20.1.0";
	static final String VERSION_20_2_0 = "20.2.0";
	static final String VERSION_20_3_0 = "20.3.0";
	
	static final String VERSION_21_4_3 = "21.4.3";
	static final String VERSION_22_1_0 = "22.1.0";
	static final String VERSION_22_2_0 = "22.2.0";
	static final String VERSION_22_3_0 = "22.3.0";
	static final String VERSION_23_1_0 = "23.1.0";
	static final String VERSION_23_2_0 = "23.2.0";
	static final String VERSION_24_1_0 = "24.1.0";

	APIVersion latest();

	/**
	 * In APIVersionsImpl a null or unknown number yields null.
	 */
	APIVersion version(final CharSequence versionNumber);

	Set<APIVersion> versions();

}
