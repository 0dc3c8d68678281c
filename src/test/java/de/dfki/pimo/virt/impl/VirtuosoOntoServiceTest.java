package de.dfki.pimo.virt.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.jena.vocabulary.RDFS;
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

	@Test
	public void searchFindsThingAfterSearchLabelsAreUpdated() {
		String label = "Searched " + UUID.randomUUID();
		service.createThing(session, run + "searched", label);
		service.updateSearchLabels(session);
		PimoResource[] found = service.searchForResourcesWithLabelLike(session, label, 0, 0);
		assertEquals(1, found.length);
		assertEquals(run + "searched", found[0].getUri());
	}

	@Test
	public void subPropertiesAreWalkedTransitively() {
		service.createProperty(session, run + "p", "P", false, null, null);
		service.addPropertyObject(session, run + "q", RDFS.subPropertyOf.getURI(), run + "p");
		service.addPropertyObject(session, run + "r", RDFS.subPropertyOf.getURI(), run + "q");
		service.addPropertyObject(session, run + "s", RDFS.subPropertyOf.getURI(), run + "p");
		List<String> found = uris(service.getPropertyAndSubProperties(session, run + "p", 0, 0));
		Collections.sort(found);
		assertEquals(Arrays.asList(run + "p", run + "q", run + "r", run + "s"), found);
	}

	@Test
	public void removedLiteralIsGone() {
		service.addPropertyLiteral(session, run + "lit", run + "value", "old value", null);
		service.removePropertyLiteral(session, run + "lit", run + "value", "old value");
		assertEquals(0, service.getPropertyLiterals(session, run + "lit", run + "value", 0, 0).length);
	}

	static List<String> uris(PimoResource[] resources) {
		List<String> uris = new ArrayList<String>();
		for (PimoResource resource : resources)
			uris.add(resource.getUri());
		return uris;
	}
}
