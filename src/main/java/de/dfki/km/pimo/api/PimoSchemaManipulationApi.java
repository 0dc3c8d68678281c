/*
 * Declares the schema writes, each bound to a session id: creating properties, where the tests
 * pass null for domain and range when there is none, flagging a property as literal-valued, and
 * adding or removing subclass links.
 */
package de.dfki.km.pimo.api;

/**
 * Writes to the schema: properties, their domains and ranges, and the class hierarchy.
 */
public interface PimoSchemaManipulationApi {

	public boolean createProperty(String sessionId, String uri, String label,
			boolean isLiteral, String domain, String range);

	public boolean setIsPropertyLiteral(String sessionId, String prop,
			boolean isLiteral);

	public boolean addPropertyDomain(String sessionId, String prop, String domain);

	public boolean addPropertyRange(String sessionId, String prop, String range);

	public boolean addSubclass(String sessionId, String classUri,
			String subclassUri);

	public boolean removeSubclass(String sessionId, String classUri,
			String subclassUri);
}
