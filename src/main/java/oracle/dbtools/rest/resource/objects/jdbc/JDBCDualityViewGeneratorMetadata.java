/*
 * Describes a duality view for resource generation, adding to the tabular metadata the
 * version-dependent names of the view's relational columns. CompatibilityHelper picks a set of
 * column names from a database's reported version. The builder carries that choice, LATEST by
 * default, into the constructor. The constructor uses it to find the data column among the non-key
 * columns, and then the first IN or INOUT parameter with the same name. JSON filters are turned
 * into SQL against that data column, and the helper takes part in equals and hashCode.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.query.filtering.impl.ClauseBuilderProvider;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.object.DualityViewStatements;
import oracle.dbtools.rest.resource.generator.object.ObjectStatementGenerator;

public class JDBCDualityViewGeneratorMetadata extends JDBCTabularGeneratorMetadata {

	/*
	 * Interface
	 */

	@Override
	public JDBCDualityViewGeneratorMetadata.Builder<?> modify() {
		// Passing this selects the duality-view overload, so the new builder keeps this object's
		// compatibility helper instead of falling back to LATEST.
		return builderForDualityView(this);
	}

	@Override
	public ObjectStatementGenerator objectStatementGenerator() {
		return DualityViewStatements.INSTANCE;
	}

	/*
	 * Public Constants
	 */

	public enum RelationalColumn {
		/**
		 * Logical columns of a duality view; getColumnName maps each one to its physical column
		 * name for a given database version.
		 */
		DATA, RESID, ETAG;
	}

	/*
	 * Public classes
	 */

	public enum CompatibilityHelper {
		/**
		 * Constants must stay in ascending version order, because the version lookup scans them in
		 * order and stops early, and LATEST is the last one. UNSUPPORTED has null names, so it
		 * matches no column.
		 */
		UNSUPPORTED(0, 0, null, null, null), 
		DB_23_0_0(23, 0, "DATA", "OBJECT_ID", "OBJECT_ETAG"),
		DB_23_2_0(23, 2, "DATA", "OBJECT_RESID", "OBJECT_ETAG"),
		DB_23_4_0(23, 4, "DATA", "RESID", "ETAG"),;

		/**
		 * Enum static fields are initialized after all constants exist, so values() is complete
		 * here; the result is DB_23_4_0.
		 */
		public static final CompatibilityHelper LATEST = getLatest();

		/**
		 * Finds the first dotted triple of numbers, such as 23.4.0; only the first two groups are
		 * read.
		 */
		public final static Pattern versionPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

		private static final String OBJECT_ID_COLUMN = "OBJECT_ID";
		private static final String OBJECT_ETAG_COLUMN = "OBJECT_ETAG";
		private static final String OBJECT_RESID_COLUMN = "OBJECT_RESID";
		private static final String RESID_COLUMN = "RESID";
		private static final String ETAG_COLUMN = "ETAG";
		private static final String DATA_COLUMN = "DATA";

		private final int dbMajorVersion;
		private final int dbMinorVersion;

		private final String dataColumnnName;
		private final String residColumnnName;
		private final String etagColumnnName;

		CompatibilityHelper(final int dbMajorVersion, final int dbMinorVersion, final String dataColumnnName,
				final String residColumnnName, final String etagColumnnName) {
			this.dbMajorVersion = dbMajorVersion;
			this.dbMinorVersion = dbMinorVersion;
			this.dataColumnnName = dataColumnnName;
			this.residColumnnName = residColumnnName;
			this.etagColumnnName = etagColumnnName;
		}

		private static final CompatibilityHelper getLatest() {
			final CompatibilityHelper[] compatibilities = CompatibilityHelper.values();
			return compatibilities[compatibilities.length - 1];
		}

		public final int dbMajorVersion() {
			return dbMajorVersion;
		}

		public final int dbMinorVersion() {
			return dbMinorVersion;
		}

		public final boolean isSupported() {
			return this != UNSUPPORTED;
		}

		/**
		 * Returns the last constant whose version is at or below the given one, relying on
		 * ascending order. For 23.3 the scan passes UNSUPPORTED, 23.0 and 23.2, then breaks at
		 * 23.4 and yields DB_23_2_0. 24.1 yields LATEST, and 19.x breaks at DB_23_0_0 and stays
		 * UNSUPPORTED.
		 */
		public static final CompatibilityHelper getCompatibilityHelper(final int dbMajorVersion,
				final int dbMinorVersion) {
			CompatibilityHelper compatibilityHelper = UNSUPPORTED;

			for (CompatibilityHelper c : CompatibilityHelper.values()) {
				if (dbMajorVersion > c.dbMajorVersion) {
					compatibilityHelper = c;
				} else if (dbMajorVersion == c.dbMajorVersion) {
					if (dbMinorVersion >= c.dbMinorVersion) {
						compatibilityHelper = c;
					}

					// Once the minor version is reached or passed within the same major version,
					// no later constant can fit better, so the scan stops.
					if (dbMinorVersion <= c.dbMinorVersion) {
						break;
					}
				} else {
					break;
				}
			}

			return compatibilityHelper;
		}

		/**
		 * Prefers a version parsed from the product-version text over the driver-reported numbers,
		 * but only when both parsed parts are at least as large. For example, reported 23.0 with a
		 * second line containing 23.4.0 gives DB_23_4_0, while reported 23.5 with parsed 24.0
		 * keeps 23.5.
		 */
		public static final CompatibilityHelper getCompatibilityHelper(final int dbMajorVersion,
				final int dbMinorVersion, final String dbProductVersion) {
			int majorVersion = dbMajorVersion;
			int minorVersion = dbMinorVersion;

			if (dbProductVersion != null) {
				try (final StringReader sr = new StringReader(dbProductVersion);
						final BufferedReader br = new BufferedReader(sr);) {
					// The first line is read and discarded; the version is looked for on the
					// second line only.
					String line = br.readLine();
					line = br.readLine();

					// With fewer than two lines, line is null and matcher throws; the catch below
					// then keeps the reported numbers.
					Matcher matcher = versionPattern.matcher(line);

					if (matcher.find()) {
						int extractedMajorVersion = Integer.valueOf(matcher.group(1));
						int extractedMinorVersion = Integer.valueOf(matcher.group(2));

						if (extractedMajorVersion >= majorVersion && extractedMinorVersion >= minorVersion) {
							majorVersion = extractedMajorVersion;
							minorVersion = extractedMinorVersion;
						}
					}
				} catch (Exception e) {
					// Just go to getCompatibilityHelper(...)
				}
			}

			return getCompatibilityHelper(majorVersion, minorVersion);
		}

		/**
		 * Any failure while reading the connection metadata yields UNSUPPORTED instead of an
		 * exception.
		 */
		public static final CompatibilityHelper getCompatibilityHelper(final Connection conn) {
			try {
				final DatabaseMetaData dm = conn.getMetaData();
				return getCompatibilityHelper(dm.getDatabaseMajorVersion(), dm.getDatabaseMinorVersion(),
						dm.getDatabaseProductVersion());
			} catch (Exception e) {
				return UNSUPPORTED;
			}
		}

		/**
		 * Returns null for every column under UNSUPPORTED, whose names are all null.
		 */
		public final String getColumnName(final RelationalColumn column) {
			switch (column) {
			case RESID:
				return residColumnnName;
			case ETAG:
				return etagColumnnName;
			case DATA:
				return dataColumnnName;
			default:
				return null;
			}
		}

		public final boolean matchesColumnName(final RelationalColumn column, final String name) {
			final String columnName = getColumnName(column);

			// A null name never matches, and under UNSUPPORTED nothing matches, since equals(null)
			// is false.
			return name != null && name.equals(columnName);
		}
	}

	/*
	 * Protected Constructor
	 */

	protected JDBCDualityViewGeneratorMetadata(Builder<? extends Builder<?>> builder) {
		super(builder);

		compatibilityHelper = builder.compatibilityHelper;

		JDBCTabularGeneratorMetadata.Column dataColumn = null;

		// Takes the first non-key column whose name exactly equals the helper's DATA name, with
		// case significant.
		for (final JDBCTabularGeneratorMetadata.Column column : nonKeyColumns()) {
			if (compatibilityHelper.matchesColumnName(RelationalColumn.DATA, column.name())) {
				dataColumn = column;

				break;
			}
		}

		this.dataColumn = dataColumn;

		// Precondition: such a column must exist, otherwise dataColumn is null and this call
		// throws NullPointerException, as it does with UNSUPPORTED as the helper.
		final String dataColumnName = dataColumn.name();
		ResourceGeneratorParameter impliedRootParameter = null;

		// The implied root parameter is the first IN or INOUT parameter named like the data
		// column; OUT-only parameters are ignored, and the field stays null when none qualifies.
		for (final ResourceGeneratorParameter parameter : parameters()) {
			final ParameterAccess access = parameter.access();

			if ((ParameterAccess.IN == access || ParameterAccess.INOUT == access)
					&& dataColumnName.equals(parameter.name())) {
				impliedRootParameter = parameter;

				break;
			}
		}

		this.impliedRootParameter = impliedRootParameter;
	}

	/*
	 * Protected functions
	 */

	@Override
	protected FilteredSQLQuery buildFilterSQLQuery(JDBCTabularGeneratorMetadata.Builder<?> builder) {
		// For a duality-view builder the filter comes only from its JSON filters, applied to the
		// builder's DATA column name. Without JSON filters the result is null and the parent's
		// filter logic is not consulted.
		if (builder instanceof JDBCDualityViewGeneratorMetadata.Builder<?>) {
			JDBCDualityViewGeneratorMetadata.Builder<?> dvBuilder = (JDBCDualityViewGeneratorMetadata.Builder<?>) builder;
			String jsonFilters = dvBuilder.jsonFilters();

			return jsonFilters != null ? ClauseBuilderProvider.INSTANCE.jsonFilterQuery(jsonFilters,
					dvBuilder.compatibilityHelper.getColumnName(RelationalColumn.DATA)) : null;
		}

		return super.buildFilterSQLQuery(builder);
	}

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj)) {
            return false;
        }
        JDBCDualityViewGeneratorMetadata other = (JDBCDualityViewGeneratorMetadata)obj;
        // Enum constants are singletons, so an identity comparison is enough.
        if (this.compatibilityHelper != other.compatibilityHelper) {
            return false;
        }
        return true;
    }
    
    public CompatibilityHelper getCompatibilityHelper() {
		return compatibilityHelper;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the helper with the parent hash, matching the state compared in equals.
        result = prime * result + compatibilityHelper.hashCode();
        result = prime * result + super.hashCode();
        return result;
    }

	@Override
	public ResourceGeneratorParameter impliedRootParameter() {
		return impliedRootParameter;
	}

	/**
	 * Never null after construction, since the constructor throws when no data column is found.
	 */
	public Column dataColumn() {
		return dataColumn;
	}

	@Override
	protected StringBuilder toStringDebug(StringBuilder sb) {
		// Adds nothing, so the debug text does not show the compatibility helper.
		return super.toStringDebug(sb);
	}

    public static class Builder<T extends Builder<T>> extends JDBCTabularGeneratorMetadata.Builder<T> {
        
		/**
		 * Newest column naming unless it is set explicitly or copied from an existing duality
		 * view.
		 */
		private CompatibilityHelper compatibilityHelper = CompatibilityHelper.LATEST;
		
        protected Builder() {
            // initializeBuilder runs in the constructor body, after all superclass constructors
            // and field initializers, so DUALITY_VIEW replaces any default object type.
            initializeBuilder();
        }

        protected Builder(JDBCObjectGeneratorMetadata metadata) {
        	super(metadata);
        	initializeBuilder();
		}

        protected Builder(JDBCTabularGeneratorMetadata metadata) {
            super(metadata);
            initializeBuilder();
        }

        protected Builder(JDBCDualityViewGeneratorMetadata metadata) {
            super(metadata);
            // This copy constructor skips initializeBuilder, so the object type is not forced to
            // DUALITY_VIEW here.
            this.compatibilityHelper = metadata.getCompatibilityHelper();
        }

        @Override
        public JDBCDualityViewGeneratorMetadata build() {
            return new JDBCDualityViewGeneratorMetadata(this);
        }

		/**
		 * A null helper passes through unchecked and makes build() throw NullPointerException.
		 */
		public T setCompatibilityHelper(CompatibilityHelper compatibility) {
            this.compatibilityHelper = compatibility;
            return (T)this;
		}
		
		public CompatibilityHelper getCompatibilityHelper() {
			return compatibilityHelper;
		}

		private void initializeBuilder() {
        	objectType(JDBCObjectType.DUALITY_VIEW);
        }
   }
    
    /*
     * Factory functions
     */

	public static <T extends Builder<T>> T builderForDualityView() {
		// The type parameter is an unchecked cast; callers choose T through the assignment target.
		return (T) new Builder<>();
	}

	public static <T extends Builder<T>> T builderForDualityView(JDBCTabularGeneratorMetadata metadata) {
		// Chosen by static type: a duality view typed as JDBCTabularGeneratorMetadata lands here,
		// so its helper resets to LATEST and its object type to DUALITY_VIEW.
		return (T) new Builder<>(metadata);
	}

	public static <T extends Builder<T>> T builderForDualityView(JDBCDualityViewGeneratorMetadata metadata) {
		return (T) new Builder<>(metadata);
	}

    /*
     * Attributes
     */

	private final CompatibilityHelper compatibilityHelper;
	/**
	 * Derived in the constructor from the columns and parameters. Being transient, it is skipped
	 * by default serialization, and it is not part of equals or hashCode.
	 */
	private final transient ResourceGeneratorParameter impliedRootParameter;
	private final transient Column dataColumn;
}
