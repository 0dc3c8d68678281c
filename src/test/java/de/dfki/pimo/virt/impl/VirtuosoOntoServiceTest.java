/*
 * Integration tests that drive VirtuosoOntoService against a running Virtuoso server. They check
 * that writes are read back, that search follows updateSearchLabels, that schema walks are
 * transitive and that bad input is refused. Each test opens a dba session bound to the data graph
 * from the virtuoso bundle and destroys it afterwards. Every URI starts with the random run
 * prefix, so results from earlier runs in the same database do not mix in. Two tests count open
 * sockets to check that calls leave no connection behind.
 */
package de.dfki.pimo.virt.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.apache.jena.vocabulary.XSD;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.dfki.km.pimo.api.PimoLabel;
import de.dfki.km.pimo.api.PimoLiteral;
import de.dfki.km.pimo.api.PimoLiteralPropertyValue;
import de.dfki.km.pimo.api.PimoResource;

/**
 * Runs the service against the Virtuoso server that virtuoso/start starts.
 */
public class VirtuosoOntoServiceTest {

	static final String PIMO_THING = "http://www.semanticdesktop.org/ontologies/2007/11/01/pimo#Thing";
	static final String SKOS_PREF_LABEL = "http://www.w3.org/2008/05/skos#prefLabel";
	static final String SKOS_ALT_LABEL = "http://www.w3.org/2008/05/skos#altLabel";
	/**
	 * Read when the class loads; a missing bundle or key fails class initialization, and with it
	 * every test here.
	 */
	static final String DATA_GRAPH = ResourceBundle.getBundle("virtuoso").getString("data.graphs");

	/**
	 * JUnit 4 makes a new test-class instance for each test method, so this service and the run
	 * prefix are new in every test.
	 */
	VirtuosoOntoService service = new VirtuosoOntoService();
	String session;
	/** Unique in each run, as all runs share one database. */
	String run = "urn:test:" + UUID.randomUUID() + "#";

	@Before
	public void openSession() throws Exception {
		// Binds the session to the shared data graph, so writes land there unless a test rebinds
		// it.
		session = service.createSession("dba", "dba");
		service.setSessionParameter(session, VirtuosoSession.SPR_JENA_NAMED_MODEL, DATA_GRAPH);
	}

	@After
	public void closeSession() throws Exception {
		// JUnit runs this even when the test fails, so each test's session is destroyed.
		service.destroySession(session);
	}

	@Test
	public void createdThingIsReadBackWithLabelAndType() throws Exception {
		// a new graph: the first write finds it empty, the second finds it holding triples
		service.setSessionParameter(session, VirtuosoSession.SPR_JENA_NAMED_MODEL, run + "graph");
		// Counted before the write and the read; an equal count afterwards means the calls closed
		// every socket they opened.
		int sockets = openSockets();
		service.createThing(session, run + "thing", "Created thing");
		PimoResource thing = service.getResource(session, run + "thing", true, true);
		assertEquals(sockets, openSockets());
		assertEquals("Created thing", thing.getLabel());
		// createThing is expected to type the thing as pimo Thing, and in the new graph that is
		// its first type.
		assertEquals(PIMO_THING, thing.getTypes()[0].getUri());
	}

	@Test
	public void searchFindsThingAfterSearchLabelsAreUpdated() {
		// Random, so that exactly this one thing matches, which the length check of 1 relies on.
		String label = "Searched " + UUID.randomUUID();
		service.createThing(session, run + "searched", label);
		service.updateSearchLabels(session);
		// The whole label without wildcards; 0 and 0 for offset and limit ask for all matches.
		PimoResource[] found = service.searchForResourcesWithLabelLike(session, label, 0, 0);
		assertEquals(1, found.length);
		assertEquals(run + "searched", found[0].getUri());
	}

	@Test
	public void subPropertiesAreWalkedTransitively() {
		// The hierarchy is p over q and s, with r under q, so the walk has to go two levels deep.
		// uris sorts the results, so their order does not matter.
		service.createProperty(session, run + "p", "P", false, null, null);
		service.addPropertyObject(session, run + "q", RDFS.subPropertyOf.getURI(), run + "p");
		service.addPropertyObject(session, run + "r", RDFS.subPropertyOf.getURI(), run + "q");
		service.addPropertyObject(session, run + "s", RDFS.subPropertyOf.getURI(), run + "p");
		assertEquals(Arrays.asList(run + "p", run + "q", run + "r", run + "s"),
				uris(service.getPropertyAndSubProperties(session, run + "p", 0, 0)));
	}

	@Test
	public void removedLiteralIsGone() {
		service.addPropertyLiteral(session, run + "lit", run + "value", "old value", null);
		service.removePropertyLiteral(session, run + "lit", run + "value", "old value");
		// The removal is checked by a new read, not by the return value of removePropertyLiteral.
		assertEquals(0, service.getPropertyLiterals(session, run + "lit", run + "value", 0, 0).length);
	}

	@Test
	public void sessionIsValidUntilDestroyed() throws Exception {
		// A second session, so destroying it leaves the per-test session for closeSession.
		String other = service.createSession("dba", "dba");
		assertTrue(service.validateSession(other));
		assertTrue(service.setSessionParameter(other, VirtuosoSession.SPR_SUPPORTED_LANGS, "en"));
		assertTrue(service.destroySession(other));
		// After destroySession the id is expected to be refused quietly with false, not with an
		// exception.
		assertFalse(service.validateSession(other));
		assertFalse(service.setSessionParameter(other, VirtuosoSession.SPR_SUPPORTED_LANGS, "en"));
	}

	@Test
	public void resourceIsReadWithLabelsAndTypes() {
		service.createThing(session, run + "read", "Read thing");
		service.addLabel(session, run + "read", "Gelesenes Ding", SKOS_PREF_LABEL, "de");
		assertEquals("Read thing", service.getLabel(session, run + "read"));
		PimoLabel[] labels = service.getLabels(session, run + "read", 0, 0);
		// Indexed checks, so getLabels is expected to list the rdfs:label from createThing first
		// and the German skos prefLabel second. getLabel still gives the rdfs:label text.
		assertEquals(2, labels.length);
		assertEquals(RDFS.label.getURI(), labels[0].getProperty().getUri());
		assertEquals(SKOS_PREF_LABEL, labels[1].getProperty().getUri());
		assertEquals("Gelesenes Ding", labels[1].getLiteral().getStringValue());
		assertEquals("de", labels[1].getLiteral().getLanguage());
		assertEquals(Arrays.asList(PIMO_THING), uris(service.getTypes(session, run + "read", 0, 0)));

		service.createThing(session, run + "typed", "Typed first");
		// Reads the types before the label, to check that this order does not change what getLabel
		// returns.
		service.getTypes(session, run + "typed", 0, 0);
		assertEquals("Typed first", service.getLabel(session, run + "typed"));
	}

	@Test
	public void thingsOfTypeArePaged() {
		// addType alone, without createThing, is enough for a resource to be listed under that
		// type.
		for (String name : new String[] { "a", "b", "c" })
			service.addType(session, run + name, run + "Type");
		assertEquals(Arrays.asList(run + "a", run + "b", run + "c"),
				uris(service.getThingsOfType(session, run + "Type", 0, 0)));
		// Offset 1 and limit 1 out of the three matches leaves exactly one.
		assertEquals(1, service.getThingsOfType(session, run + "Type", 1, 1).length);
	}

	@Test
	public void propertyValuesAreRead() {
		service.addPropertyObject(session, run + "s", run + "knows", run + "o");
		service.addPropertyLiteral(session, run + "s", run + "name", "Name", "en");
		assertEquals(Arrays.asList(run + "o"), uris(service.getPropertyObjects(session, run + "s", run + "knows", 0, 0)));
		assertEquals(Arrays.asList(run + "s"), uris(service.getPropertySubjects(session, run + "o", run + "knows", 0, 0)));
		PimoLiteral literal = service.getPropertyLiterals(session, run + "s", run + "name", 0, 0)[0];
		assertEquals("Name", literal.getStringValue());
		assertEquals("en", literal.getLanguage());
		PimoLiteralPropertyValue[] values = service.getAllPropertyLiterals(session, run + "s", 0, 0);
		assertEquals(1, values.length);
		assertEquals(run + "name", values[0].getProperty().getUri());
		assertEquals("Name", values[0].getLiteral().getStringValue());
	}

	@Test
	public void propertiesOfResourceAreRead() {
		// owns has domain Person and range Item; below, Item is typed rdfs:Class and s is typed
		// Person.
		service.createProperty(session, run + "owns", "owns", false, run + "Person", run + "Item");
		service.addType(session, run + "Item", RDFS.Class.getURI());
		service.addType(session, run + "s", run + "Person");
		service.addPropertyObject(session, run + "s", run + "owns", run + "o");
		service.addPropertyLiteral(session, run + "s", run + "name", "Name", null);
		// Besides owns, the object-valued outgoing properties of s include rdf:type from addType;
		// the literal-valued list holds only name.
		assertEquals(Arrays.asList(RDF.type.getURI(), run + "owns"),
				uris(service.getOutgoingProperties(session, run + "s", false, 0, 0)));
		assertEquals(Arrays.asList(run + "name"), uris(service.getOutgoingProperties(session, run + "s", true, 0, 0)));
		assertEquals(Arrays.asList(run + "owns"), uris(service.getIncomingProperties(session, run + "o", 0, 0)));
		// owns is expected here because the type of s, Person, is the domain of owns.
		assertEquals(Arrays.asList(run + "owns"), uris(service.getPossibleProperties(session, run + "s", false, 0, 0)));
	}

	@Test
	public void schemaIsRead() {
		service.createProperty(session, run + "owns", "owns", false, run + "Person", run + "Item");
		service.addType(session, run + "Item", RDFS.Class.getURI());
		// name is literal-valued with range xsd:string, so the isLiteral flag splits Person's two
		// properties into one per list.
		service.createProperty(session, run + "name", "name", true, run + "Person", XSD.xstring.getURI());
		assertEquals(Arrays.asList(run + "owns"), uris(service.getPropertiesWithDomain(session, run + "Person", false, 0, 0)));
		assertEquals(Arrays.asList(run + "name"), uris(service.getPropertiesWithDomain(session, run + "Person", true, 0, 0)));
		assertEquals(Arrays.asList(run + "Person"), uris(service.getPropertyDomains(session, run + "owns", 0, 0)));
		assertEquals(Arrays.asList(run + "Item"), uris(service.getPropertyRanges(session, run + "owns", 0, 0)));

		service.addSubclass(session, run + "Item", run + "Book");
		service.addSubclass(session, run + "Book", run + "Novel");
		// Item over Book over Novel: subclasses of Item give both levels, while superclasses of
		// Novel give only Book.
		assertEquals(Arrays.asList(run + "Book", run + "Novel"), uris(service.getSubclasses(session, run + "Item", 0, 0)));
		assertEquals(Arrays.asList(run + "Book"), uris(service.getSuperclasses(session, run + "Novel", 0, 0)));

		service.addPropertyObject(session, run + "buys", RDFS.subPropertyOf.getURI(), run + "owns");
		// owns and its sub-property buys make two results; offset 1 with limit 5 leaves one, and
		// offset 2 leaves none.
		assertEquals(1, service.getPropertyAndSubProperties(session, run + "owns", 1, 5).length);
		assertEquals(0, service.getPropertyAndSubProperties(session, run + "owns", 2, 5).length);
	}

	@Test
	public void searchMatchesWildcardsCaseInsensitively() {
		// Random, so only this test's two labels contain the word.
		String word = UUID.randomUUID().toString();
		service.createThing(session, run + "t", "Red " + word + " pen");
		service.addType(session, run + "u", run + "Type");
		// t is labelled through createThing and u through addLabel after only addType, so search
		// has to see labels written both ways.
		service.addLabel(session, run + "u", "Blue " + word + " pen", RDFS.label.getURI(), null);
		int sockets = openSockets();
		service.updateSearchLabels(session);
		assertEquals(Arrays.asList(run + "t", run + "u"),
				uris(service.searchForResourcesWithLabelLike(session, "*" + word.toUpperCase() + " PEN", 0, 0)));
		// A trailing wildcard: "red word*" matches t but not u.
		assertEquals(Arrays.asList(run + "t"), uris(service.searchForResourcesWithLabelLike(session, "red " + word + "*", 0, 0)));
		assertEquals(Arrays.asList(run + "u"),
				uris(service.searchForThingsOfTypeWithLabelLike(session, "*" + word + "*", run + "Type", 0, 0)));
		assertEquals(sockets, openSockets());
	}

	@Test
	public void writesAreReadBack() {
		service.createThing(session, run + "w", "First");
		service.setPrefLabel(session, run + "w", "Second");
		// getLabel moves from First to Second after setPrefLabel.
		assertEquals("Second", service.getLabel(session, run + "w"));
		service.addLabel(session, run + "w", "Other", SKOS_ALT_LABEL, null);
		// With createThing, setPrefLabel and one altLabel there are only two labels, so
		// setPrefLabel is expected to replace the first label, not add one.
		assertEquals(2, service.getLabels(session, run + "w", 0, 0).length);

		service.addType(session, run + "w", run + "Type");
		// Removing the pimo Thing type that createThing added leaves only the added Type.
		service.removeType(session, run + "w", PIMO_THING);
		assertEquals(Arrays.asList(run + "Type"), uris(service.getTypes(session, run + "w", 0, 0)));

		service.addPropertyObject(session, run + "w", run + "knows", run + "o");
		service.removePropertyObject(session, run + "w", run + "knows", run + "o");
		assertEquals(0, service.getPropertyObjects(session, run + "w", run + "knows", 0, 0).length);

		service.deleteResource(session, run + "w");
		assertNull(service.getResource(session, run + "w", true, true));
	}

	@Test
	public void schemaWritesAreReadBack() {
		service.createProperty(session, run + "p", "Property p", false, null, null);
		assertEquals("Property p", service.getLabel(session, run + "p"));
		service.addPropertyDomain(session, run + "p", run + "Domain");
		service.addPropertyRange(session, run + "p", run + "Range");
		// createProperty is expected to type the property only as rdf:Property, and to label it
		// with the given text.
		assertEquals(Arrays.asList(RDF.Property.getURI()), uris(service.getTypes(session, run + "p", 0, 0)));
		assertEquals(Arrays.asList(run + "Domain"), uris(service.getPropertyDomains(session, run + "p", 0, 0)));
		assertEquals(Arrays.asList(run + "Range"), uris(service.getPropertyRanges(session, run + "p", 0, 0)));

		service.addSubclass(session, run + "Super", run + "Sub");
		service.removeSubclass(session, run + "Super", run + "Sub");
		assertEquals(0, service.getSubclasses(session, run + "Super", 0, 0).length);
	}

	@Test
	public void badInputIsRefused() throws Exception {
		// One IRI with a space and one with ">"; both getResource and generateSubjectExists are
		// expected to refuse each with IllegalArgumentException.
		for (String iri : new String[] { run + "a b", run + "a>b" }) {
			try {
				service.getResource(session, iri, true, true);
				// fail throws AssertionError, which the catch of IllegalArgumentException does not
				// take.
				fail("SPARQLGenerator took " + iri);
			} catch (IllegalArgumentException e) {
			}
			try {
				SPARQLGeneratorDirty.generateSubjectExists(iri);
				fail("SPARQLGeneratorDirty took " + iri);
			} catch (IllegalArgumentException e) {
			}
		}
		try {
			// An unknown URI is expected to throw, not to return null, with a message starting
			// "Resource does not exist".
			service.getLabel(session, run + "unknown");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Resource does not exist"));
		}
		try {
			// SPR_LABEL is expected to be refused with a RuntimeException whose message starts
			// "Wrong parameter".
			service.setSessionParameter(session, VirtuosoSession.SPR_LABEL, RDFS.label.getURI());
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Wrong parameter"));
		}
	}

	@Test
	public void searchFindsLabelWithDoubleQuote() {
		// Double quotes in the label; searching for the full label, quotes included, still has to
		// find the thing.
		String label = "The \"" + UUID.randomUUID() + "\" thing";
		service.createThing(session, run + "quoted", label);
		service.updateSearchLabels(session);
		assertEquals(Arrays.asList(run + "quoted"), uris(service.searchForResourcesWithLabelLike(session, label, 0, 0)));
	}

	/** The sockets that this process holds open, the connections to Virtuoso among them. */
	static int openSockets() {
		int sockets = 0;
		// Linux only: each entry in /proc/self/fd links to what its descriptor holds, and a socket
		// reads as "socket:[inode]". Where the directory is missing, listFiles returns null and
		// the loop throws a NullPointerException.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:"))
					sockets++;
			} catch (IOException e) {
				// the descriptor was closed after it was listed
			}
		}
		return sockets;
	}

	/** The URIs of the resources, sorted. */
	static List<String> uris(PimoResource[] resources) {
		List<String> uris = new ArrayList<String>();
		for (PimoResource resource : resources)
			uris.add(resource.getUri());
		// Sorting lets the assertions compare URIs without depending on the order the service
		// returns them in; duplicates stay.
		Collections.sort(uris);
		return uris;
	}
}
