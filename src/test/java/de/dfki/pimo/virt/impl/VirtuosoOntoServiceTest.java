package de.dfki.pimo.virt.impl;

import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.dfki.km.pimo.api.PimoResource;

/**
 * Runs the service against the Virtuoso server that virtuoso/start starts.
 */
public class VirtuosoOntoServiceTest {

	static final String PIMO_THING = "http://www.semanticdesktop.org/ontologies/2007/11/01/pimo#Thing";
	static final String DATA_GRAPH = ResourceBundle.getBundle("virtuoso").getString("data.graphs");

	VirtuosoOntoService service = new VirtuosoOntoService();
	String session;
	/** Unique in each run, as all runs share one database. */
	String run = "urn:test:" + UUID.randomUUID() + "#";

	@Before
	public void openSession() throws Exception {
		session = service.createSession("dba", "dba");
		service.setSessionParameter(session, VirtuosoSession.SPR_JENA_NAMED_MODEL, DATA_GRAPH);
	}

	@After
	public void closeSession() throws Exception {
		service.destroySession(session);
	}

	@Test
	public void createdThingIsReadBackWithLabelAndType() {
		service.createThing(session, run + "thing", "Created thing");
		PimoResource thing = service.getResource(session, run + "thing", true, true);
		assertEquals("Created thing", thing.getLabel());
		assertEquals(PIMO_THING, thing.getTypes()[0].getUri());
	}
}
