package unnamed;

/**
 * A node in a namespace scope.
 */
public final class NamespaceNode {

	/** The namespace belonging to this scope. */
	public XmlNamespace namespace;

	/** The tag name for this scope. */
	public String localName;

	/** The link to the parent scope. */
	public NamespaceNode parent;

	/**
	 * Instantiates a new namespace node.
	 * 
	 * @param par the par
	 * @param bd the bd
	 * @param name the name
	 */
	public NamespaceNode(final NamespaceNode par, final XmlNamespace bd,
			final String name) {
		// All fields are public and mutable. XmlWriter replaces namespace in place when it
		// declares attribute prefixes.
		this.parent = par;
		this.namespace = bd;
		this.localName = name;
	}

}
