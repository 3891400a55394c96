package oracle.dbtools.auth.privileges;

import java.util.Collection;

import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * A {@link PrivilegeConstraintImpl} that end users are asked to grant (as an OAuth scope), with
 * the label and description they are shown.
 */
public class EndUserAuthorizationConstraintImpl extends PrivilegeConstraintImpl {

    /**
     * Label and description take no part in equals or hashCode, so constraints differing only in
     * them are equal.
     */
    public EndUserAuthorizationConstraintImpl(final String name, final Collection<String> roles,
            final Translatable label, final Translatable description, final AuthenticationChallenge<?>[] challenges) {
        super(name, roles, challenges);
        this.label = label;
        this.description = description;
    }

    /**
     * What the privilege allows, as shown to end users.
     *
     * @return the description.
     */
    public Translatable description() {
        return description;
    }

    /**
     * The title of the privilege, as shown to end users.
     *
     * @return the label.
     */
    public Translatable label() {
        return label;
    }

    private final Translatable description;
    private final Translatable label;
}
