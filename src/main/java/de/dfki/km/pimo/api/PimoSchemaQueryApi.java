/*
 * Declares the schema reads, each bound to a session id, with offset and limit paging on every
 * array result. The tests expect getPropertyAndSubProperties to include the property itself and
 * walk sub-properties transitively. They expect getSubclasses to return both direct and indirect
 * subclasses.
 */
package de.dfki.km.pimo.api;

/**
 * Reads of the schema: properties, their domains and ranges, and the class hierarchy.
 */
public interface PimoSchemaQueryApi {

	public PimoResource[] getPropertiesWithDomain(String sessionId,
			String type, boolean isLiteral, int offset, int limit);

	public PimoResource[] getPropertyDomains(String sessionId, String prop,
			int offset, int limit);

	public PimoResource[] getPropertyRanges(String sessionId, String prop,
			int offset, int limit);

	public boolean isPropertyLiteral(String sessionId, String prop);

	public PimoResource[] getPropertyAndSubProperties(String sessionId,
			String prop, int offset, int limit);

	public PimoResource[] getSubclasses(String sessionId, String classUri,
			int offset, int limit);

	public PimoResource[] getSuperclasses(String sessionId, String classUri,
			int offset, int limit);

	public boolean isSubTypeOf(String sessionId, String type, String superType);
}
