/*
 * Builds OAuth scopes: two-legged ones from an id, name and roles, and three-legged ones that also
 * carry a label and description.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import java.math.BigDecimal;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

@Provides
class Scopes {
	@Inject
	Scopes() {
	}

	TwoLeggedScope scope(BigDecimal id, String name,Iterable<String> roles) {
		return new TwoLeggedScope(id,name,roles);
	}

	ThreeLeggedScope scope(BigDecimal id, String name,Iterable<String> roles, Translatable label, Translatable description) {
		return new ThreeLeggedScope(id,name,roles,label,description);
	}

	Scope scope(BigDecimal id, String name,Iterable<String> roles, String label, String description) {
		// If either label or description is null or empty, the scope falls back to two-legged and
		// the other value is dropped; when both are present the plain strings are wrapped as
		// non-translatable text for a three-legged scope.
		if (NullOrEmpty.nullOrEmpty(label) || NullOrEmpty.nullOrEmpty(description)) {
			return scope(id,name,roles);
		}
		return scope(id,name,roles, Translatables.notTranslatable(label), Translatables.notTranslatable(description));
	}
}
