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
	 * @param parent the parent scope
	 * @param namespace the namespace of this scope
	 * @param name the name
	 */
	public NamespaceNode(final NamespaceNode parent, final XmlNamespace namespace,
			final String name) {
		// All fields are public and mutable. XmlWriter replaces namespace in place when it
		// declares attribute prefixes.
		this.parent = parent;
		this.namespace = namespace;
		this.localName = name;
	}

}
