/*
 * createSession takes a user and password and returns the session id that every other API method
 * takes. destroySession ends that session. Every method but ping may throw.
 */
package de.dfki.km.pimo.api;

/**
 * Sessions, users and session parameters.
 */
public interface PimoUserApi {

	public String createSession(String user, String passwd) throws Exception;

	public boolean validateSession(String sessionID) throws Exception;

	public boolean destroySession(String sessionID) throws Exception;

	public boolean changePassword(String sessionID, String user,
			String newPasswd) throws Exception;

	public boolean createUser(String sessionID, String user, String passwd)
			throws Exception;

	/**
	 * The tests expect false, not an exception, for a destroyed session.
	 */
	public boolean setSessionParameter(String sessionID, String paramID,
			String paramValue) throws Exception;

	public String ping();
}
