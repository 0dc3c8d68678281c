package de.dfki.km.pimo.api;

/**
 * A resource with its URI, its main label, all its labels and its types.
 */
public class PimoResource {

	private String uri;
	/**
	 * The main label, as getLabel returns it; labels holds every label with its property.
	 */
	private String label;
	private PimoLabel[] labels;
	/**
	 * Types are resources themselves; callers often read only their URIs.
	 */
	private PimoResource[] types;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public PimoLabel[] getLabels() {
		return labels;
	}

	public void setLabels(PimoLabel[] labels) {
		this.labels = labels;
	}

	public PimoResource[] getTypes() {
		return types;
	}

	public void setTypes(PimoResource[] types) {
		this.types = types;
	}
}
