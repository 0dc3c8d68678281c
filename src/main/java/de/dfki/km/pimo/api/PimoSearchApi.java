package de.dfki.km.pimo.api;

/**
 * Search for resources by their search labels.
 */
public interface PimoSearchApi {

	/**
	 * "*" is the wildcard, and matching ignores case.
	 */
	public PimoResource[] searchForResourcesWithLabelLike(String sessionId,
			String labelLike, int offset, int limit);

	public PimoResource[] searchForThingsOfTypeWithLabelLike(String sessionId,
			String labelLike, String type, int offset, int limit);
}
