package unnamed;

/**
 * A light-weight class that represents a namespace. Namespace are stored as a
 * linked list, each specifying their prefix and URI and referencing the
 * <em>parent</em> namespace.
 */
public final class XmlNamespace {

	/** The EMPTY constant. */
	public static final XmlNamespace EMPTY = new XmlNamespace(null, "", "");

	/** The parent namespace. */
	private XmlNamespace parent;

	/** The namespace URI. */
	private String uri;

	/** The namespace prefix string. */
	private String prefix;

	/**
	 * Instantiates an XmlNamespace with the given parent, prefix and URI.
	 * 
	 * @param par the parent Namespace
	 * @param pref the prefix String
	 * @param namespaceUri the namespaceUri String
	 */
	public XmlNamespace(final XmlNamespace par, final String pref,
			final String namespaceUri) {
		// par is null only for the root of a chain; both lookups stop there.
		this.parent = par;
		this.prefix = pref;
		this.uri = namespaceUri;
	}

	/**
	 * Returns the URI defined for this namespace.
	 * 
	 * @return the URI of this namepsace
	 */
	public final String getUri() {
		return uri;
	}

	/**
	 * Returns the prefix defined for this namespace.
	 * 
	 * @return the prefix of this namepsace
	 */
	public final String getPrefix() {
		return prefix;
	}

	/**
	 * Returns the parent XmlNamespace.
	 * 
	 * @return the parent namepsace
	 */
	public final XmlNamespace getParent() {
		return parent;
	}

	/**
	 * Returns the URI defined for a prefix using this namespace and its parents.
	 * 
	 * @param pref the prefix
	 * @return the namespace URI, or
	 * <code>null</code> if no matching prefix was declared
	 */
	public final String uriForPrefix(final String pref) {
		// Walks from this binding to the root, so the nearest declaration of a prefix wins. pref
		// must not be null.
		XmlNamespace ns = this;
		do {
			if (pref.equals(ns.prefix)) {
				return ns.uri;
			}
		} while ((ns = ns.parent) != null);
		return null;
	}

	/**
	 * Returns the prefix which binds a namespace URI using this namespace and
	 * its parents.
	 * 
	 * @param namespaceUri the namespaceUri
	 * @return the namespace prefix, or
	 * <code>null</code> if no matching URI was declared
	 */
	public final String prefixForUri(final String namespaceUri) {
		XmlNamespace ns = this;
		do {
			if (namespaceUri.equals(ns.uri)) {
				// A URI match counts only if its prefix is not rebound nearer in. E.g. outer a→u1
				// under inner a→u2: prefixForUri(u1) returns null.
				if (namespaceUri.equals(uriForPrefix(ns.prefix))) {
					return ns.prefix;
				}
			}
		} while ((ns = ns.parent) != null);
		return null;
	}

}
