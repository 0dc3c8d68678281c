/*
 * Declares the reads on the data, each bound to a session id. Lists come back as arrays of
 * PimoResource, PimoLabel, PimoLiteral or PimoLiteralPropertyValue, each paged by an offset and a
 * limit, and the tests pass 0 and 0 to get every match. getResource fills labels and types on
 * request, and the isLiteral flags choose between literal-valued and object-valued properties.
 */
package de.dfki.km.pimo.api;

/**
 * Reads of the data: resources, their labels, types, property values and properties.
 */
public interface PimoQueryApi {

	public String getVersion(String sessionId);

	/**
	 * The tests expect null here for a resource after deleteResource, even with labels and types
	 * requested.
	 */
	public PimoResource getResource(String sessionId, String uri,
			boolean fillLabels, boolean fillTypes);

	public PimoResource[] getThingsOfType(String sessionId, String type,
			int offset, int limit);

	public String getLabel(String sessionId, String uri);

	public PimoLabel[] getLabels(String sessionId, String uri, int offset,
			int limit);

	public PimoResource[] getTypes(String sessionId, String uri, int offset,
			int limit);

	public PimoResource[] getPropertyObjects(String sessionId, String res,
			String prop, int offset, int limit);

	public PimoResource[] getPropertySubjects(String sessionId, String obj,
			String prop, int offset, int limit);

	public PimoLiteral[] getPropertyLiterals(String sessionId, String res,
			String prop, int offset, int limit);

	public PimoLiteralPropertyValue[] getAllPropertyLiterals(
			String sessionId, String res, int offset, int limit);

	public PimoResource[] getOutgoingProperties(String sessionId, String res,
			boolean isLiteral, int offset, int limit);

	public PimoResource[] getIncomingProperties(String sessionId, String res,
			int offset, int limit);

	public PimoResource[] getPossibleProperties(String sessionId, String res,
			boolean isLiteral, int offset, int limit);

	public PimoResource[] getThingsOfTypeAndSubTypes(String sessionId,
			String type, int offset, int limit);

	public PimoResource[] getTypeAndSuperTypes(String sessionId, String res,
			int offset, int limit);
}
