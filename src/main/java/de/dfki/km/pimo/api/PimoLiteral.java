/*
 * A plain bean for a string value and its language tag; the two-argument constructor takes the
 * language first, and the empty one leaves both fields null for the setters.
 */
package de.dfki.km.pimo.api;

/**
 * A literal value with its language tag.
 */
public class PimoLiteral {

	private String language;
	private String stringValue;

	public PimoLiteral() {
	}

	public PimoLiteral(String language, String stringValue) {
		this.language = language;
		this.stringValue = stringValue;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
}
