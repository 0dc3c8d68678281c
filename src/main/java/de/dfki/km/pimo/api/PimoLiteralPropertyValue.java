package de.dfki.km.pimo.api;

/**
 * A literal value of a resource together with the property that holds it.
 */
public class PimoLiteralPropertyValue {

	/**
	 * The same pair as in PimoLabel, for any literal property, not only label properties.
	 */
	private PimoResource property;
	private PimoLiteral literal;

	public PimoResource getProperty() {
		return property;
	}

	public void setProperty(PimoResource property) {
		this.property = property;
	}

	public PimoLiteral getLiteral() {
		return literal;
	}

	public void setLiteral(PimoLiteral literal) {
		this.literal = literal;
	}
}
