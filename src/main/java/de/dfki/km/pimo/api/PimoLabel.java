package de.dfki.km.pimo.api;

/**
 * A label of a resource: its literal and the label property that holds it.
 */
public class PimoLabel {

	/**
	 * The label property, such as rdfs:label or skos:prefLabel.
	 */
	private PimoLiteral literal;
	private PimoResource property;

	public PimoLiteral getLiteral() {
		return literal;
	}

	public void setLiteral(PimoLiteral literal) {
		this.literal = literal;
	}

	public PimoResource getProperty() {
		return property;
	}

	public void setProperty(PimoResource property) {
		this.property = property;
	}
}
