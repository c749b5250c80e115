package unnamed;

import java.io.IOException;
import java.io.Writer;

public abstract class XmlWriter extends Writer {

	public abstract void writeAttribute(final String att, final String val)
			throws IOException;

	protected abstract void declareNamespace(final XmlNamespace ns,
			final String qname) throws IOException;

	public abstract void writeText(final int fmt, final String text)
			throws IOException;

	public abstract void endDocument() throws IOException;

	/**
	 * The scope chain starts with a root node bound to XmlNamespace.EMPTY.
	 */
	protected NamespaceNode nsContext = new NamespaceNode(null,
			XmlNamespace.EMPTY, null);

	/**
	 * Writes a namespace aware attribute to the current XML output.
	 * 
	 * @param nspace the namespace
	 * @param attr the attribute
	 * @param val the value
	 * @throws IOException the IOException
	 */
	public final void writeNsAttribute(final String nspace, final String attr,
			final String val) throws IOException {

		if (nspace == null || "".equals(nspace)) {
			writeAttribute(attr, val);
		} else {
			// An empty prefix cannot carry an attribute's namespace, because default namespaces do
			// not apply to attributes.
			String prefix = nsContext.namespace.prefixForUri(nspace);
			if (prefix == null || prefix.equals("")) {
				// Search the common prefix p<int> to construct non-null namespace.
				int i = 0;
				// Takes the first unbound name p0, p1, …; e.g. with p0 bound, p1 is used.
				do {
					prefix = "p" + String.valueOf(i++);
				} while (nsContext.namespace.uriForPrefix(prefix) != null);
				// The new binding is pushed onto the current scope and declared right away with an
				// xmlns attribute.
				nsContext.namespace = new XmlNamespace(nsContext.namespace,
						prefix, nspace);

				writeAttribute("xmlns:" + prefix, nspace);
			}
			writeAttribute(prefix + ":" + attr, val);
		}
	}

	/**
	 * Writes a namespace aware name and the namespace declarations that are
	 * not yet in scope.
	 * 
	 * @param nspace the namespace scope
	 * @param uri the namespace URI
	 * @param name the local name
	 * @throws IOException the IOException
	 */
	public final void writeNsValue(XmlNamespace nspace, String uri, String name)
			throws IOException {

		if (nspace == null) {
			nspace = nsContext.namespace;
		}

		if (uri == null) {
			uri = "";
		}

		// Get the prefix and check for null
		String prefix = nspace.prefixForUri(uri);
		// An unbound URI becomes the default namespace of this element.
		if (prefix == null) {
			nspace = new XmlNamespace(nspace, "", uri);
			prefix = "";
		}

		// This is the qualified name
		String qname = prefix.length() == 0 ? name : (prefix + ':' + name);

		// frontier holds the bindings already in scope. Only bindings between nspace and frontier
		// are written, and only if each is the active one and differs from what frontier resolves.
		XmlNamespace frontier = nsContext.namespace;
		declareNamespace(nspace, qname);
		if (nspace != frontier) {
			XmlNamespace scope = nspace;
			do {
				String scopePrefix = scope.getPrefix();
				String scopeUri = scope.getUri();
				if (nspace.uriForPrefix(scopePrefix).equals(scopeUri)
						&& !scopeUri.equals(frontier.uriForPrefix(scopePrefix))) {
					writeAttribute(scopePrefix.equals("") ? "xmlns"
							: ("xmlns:" + scopePrefix), scopeUri);
				}
			} while ((scope = scope.getParent()) != null
					&& scope != frontier);
		}
	}
}
