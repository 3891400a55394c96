package oracle.dbtools.url.mapping.file;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The document of {@value PoolConfigs#POOL_CONFIG_FILE}: a {@code pool-config} element holding a
 * {@code pool} element for each {@link PoolMapping}.
 */
@XmlRootElement(name = "pool-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class PoolConfig {

	/**
	 * JAXB creates the document through this constructor when reading. The list starts empty, so a
	 * file with no pool element gives an empty list, not null.
	 */
	PoolConfig() {
		this.mappings = new ArrayList<>();
	}

	/**
	 * Copies the mappings into the document's own list and keeps their order.
	 */
	PoolConfig(Iterable<PoolMapping> mappings) {
		this();
		for (PoolMapping mapping : mappings) {
			this.mappings.add(mapping);
		}
	}

	/**
	 * @return the mappings, in document order
	 */
	public List<PoolMapping> mappings() {
		// Returns the live list, so changes to it change the document.
		return mappings;
	}

	@XmlElement(name = "pool")
	private final List<PoolMapping> mappings;
}
