package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Leaves the passwords out when a {@link JobRequest} is written as JSON, in the saved status of a
 * job and in the responses about it.
 */
@Provides
public class JobRequestFilter {
    /** The name {@link JobRequest} gives its filter */
    public static final String NAME = "jobRequestFilter";

    /**
     * Without this provider a mapper cannot write a JobRequest, because the class names this
     * filter.
     */
    private final SimpleFilterProvider filters;

    @Inject
    public JobRequestFilter() {
        // These must match the JSON property names of the password fields. A renamed field would
        // be written unless it is listed here too.
        this.filters = new SimpleFilterProvider().addFilter(NAME,
                SimpleBeanPropertyFilter.serializeAllExcept("sysPassword", "systemPassword", "pdbAdminPassword", "sysDBAPassword"));
    }

    /**
     * @return the filters to write job requests with
     */
    public SimpleFilterProvider filters() {
        return filters;
    }
}
