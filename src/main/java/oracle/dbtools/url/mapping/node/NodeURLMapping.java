package oracle.dbtools.url.mapping.node;

import oracle.dbtools.url.mapping.URLMappingBase;

/**
 * The mapping of the requests that a resource of this node serves without a database: the
 * request is passed on in a scope of its own, holding this mapping.
 */
public class NodeURLMapping extends URLMappingBase {

	/**
	 * Package-private, so only code in this package makes these from a NodeMapper.
	 */
	NodeURLMapping(NodeMapper mapper) {
		super(mapper);
	}
}
