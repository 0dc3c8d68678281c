/*
 * Declares the writes on the data, each bound to a session id from the user API. The writes create
 * things and resources, add and remove labels, types and property values, and delete resources.
 * Most return a boolean. createNewThing instead returns a String, which the example prints as the
 * created thing.
 */
package de.dfki.km.pimo.api;

/**
 * Writes to the data: resources, their labels, types and property values.
 */
public interface PimoManipulationApi {

	public String getOwner(String sessionId);

	public boolean setOwner(String sessionId, String uri);

	public boolean createThing(String sessionId, String uri, String label);

	public String createNewThing(String sessionId, String label);

	public boolean createResource(String sessionId, String uri, String label);

	public boolean addLabel(String sessionId, String res, String label,
			String property, String lang);

	public boolean setPrefLabel(String sessionId, String uri, String label);

	public boolean addType(String sessionId, String res, String type);

	public boolean addPropertyLiteral(String sessionId, String res,
			String prop, String literal, String lang);

	public boolean addPropertyObject(String sessionId, String subject,
			String prop, String object);

	public boolean removeLabel(String sessionId, String uri, String label);

	public boolean removeType(String sessionId, String uri, String type);

	public boolean removePropertyLiteral(String sessionId, String res,
			String prop, String literal);

	public boolean removePropertyObject(String sessionId, String subject,
			String prop, String object);

	public boolean deleteResource(String sessionId, String uri);

	/**
	 * The search methods read search labels, so the example and the tests call this after the
	 * writes they then search for.
	 */
	public void updateSearchLabels(String sessionId);
}
