/*
 * Keeps one process-wide registry of sessions keyed by random UUID strings, each session holding
 * its own store credentials plus connection and vocabulary defaults read once from the "virtuoso"
 * resource bundle. getInstance builds the single instance on its first call, which is when the
 * bundle is loaded. createSession copies those defaults and the caller's user and password into a
 * new VirtuosoSession, initialises it and registers it; getSession, validateSession and
 * destroySession then find it by that id.
 */
package de.dfki.pimo.virt.impl;

import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;

/**
 * Manage sessions
 * 
 * @see VirtuosoSession 
 */
public class VirtuosoSessionManager
{
	/**
	 * Entries are added only by createSession and removed only by destroySession.
	 */
	private HashMap<String, VirtuosoSession> sessions = null;
	private static VirtuosoSessionManager _instance = null;
	private Properties props;
	
	protected VirtuosoSessionManager()
	{
		sessions = new HashMap<String, VirtuosoSession>();
		props = new Properties();
		// getBundle throws MissingResourceException when no "virtuoso" bundle is found, and
		// getString does the same for any of the six keys it lacks, so construction fails as a
		// whole.
		ResourceBundle bundle = ResourceBundle.getBundle("virtuoso");
		props.setProperty(VirtuosoSession.SPR_VIRT_URL, bundle.getString(VirtuosoSession.SPR_VIRT_URL));
		props.setProperty(VirtuosoSession.SPR_VIRT_RULE_SET, bundle.getString(VirtuosoSession.SPR_VIRT_RULE_SET));
		props.setProperty(VirtuosoSession.SPR_DATA_GRAPHS, bundle.getString(VirtuosoSession.SPR_DATA_GRAPHS));
		props.setProperty(VirtuosoSession.SPR_SUPPORTED_LANGS, bundle.getString(VirtuosoSession.SPR_SUPPORTED_LANGS));
		props.setProperty(VirtuosoSession.SPR_SEARCH_LABEL, bundle.getString(VirtuosoSession.SPR_SEARCH_LABEL));
		props.setProperty(VirtuosoSession.SPR_LABEL, bundle.getString(VirtuosoSession.SPR_LABEL));
	}
	
	public static VirtuosoSessionManager getInstance()
	{
		if(_instance == null)
			_instance = new VirtuosoSessionManager();
		return _instance;
	}

	public VirtuosoSession getSession(String sessionID)
	{
		return sessions.get(sessionID);
	}

	public boolean validateSession(String sessionID)
	{
		VirtuosoSession session = sessions.get(sessionID);
		// Validity here means presence in the map; the session's own valid flag is not consulted.
		if(session != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean destroySession(String sessionID) throws Exception 
	{
		VirtuosoSession session = sessions.get(sessionID);
		if(session != null)
		{
			// The session is marked invalid before removal, so code still holding the object can
			// see through isValid that it was ended.
			session.setValid(false);
			sessions.remove(sessionID);
			return true;
		}
		return false;
	}
	
	public String createSession(String user, String passwd) throws Exception
	{
		// Create a new session and add corresponding properties to the session
		String sessionID = UUID.randomUUID().toString();
		VirtuosoSession vs = new VirtuosoSession();
		vs.setSessionID(sessionID);
		Properties sessProps = new Properties();
	    // Properties.setProperty throws NullPointerException on a null user or password.
	    sessProps.setProperty(VirtuosoSession.SPR_VIRT_USER, user);
	    sessProps.setProperty(VirtuosoSession.SPR_VIRT_PASSWD, passwd);
	    
	    // set some default values
	    sessProps.setProperty(VirtuosoSession.SPR_VIRT_URL, props.getProperty(VirtuosoSession.SPR_VIRT_URL, ""));
	    sessProps.setProperty(VirtuosoSession.SPR_VIRT_RULE_SET, props.getProperty(VirtuosoSession.SPR_VIRT_RULE_SET, ""));
	    sessProps.setProperty(VirtuosoSession.SPR_SEARCH_LABEL, props.getProperty(VirtuosoSession.SPR_SEARCH_LABEL, ""));
	    sessProps.setProperty(VirtuosoSession.SPR_SUPPORTED_LANGS, props.getProperty(VirtuosoSession.SPR_SUPPORTED_LANGS, ""));
	    sessProps.setProperty(VirtuosoSession.SPR_LABEL, props.getProperty(VirtuosoSession.SPR_LABEL, ""));
	    sessProps.setProperty(VirtuosoSession.SPR_DATA_GRAPHS, props.getProperty(VirtuosoSession.SPR_DATA_GRAPHS, ""));

		// setProps runs initialize, which can throw RuntimeException on a malformed label entry,
		// before the session is put in the map, so a session that fails there is never registered.
		vs.setProps(sessProps);
		sessions.put(sessionID,vs);
		return sessionID;
	}
}
