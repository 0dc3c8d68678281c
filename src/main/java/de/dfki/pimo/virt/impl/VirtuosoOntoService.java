/*
 * Implements the query, schema, search, manipulation and user APIs of a personal-ontology store on
 * top of a Virtuoso-backed Jena dataset. Reads build a SPARQL SELECT through SPARQLGenerator, run
 * it against the session's dataset and turn each result URI into a PimoResource through
 * getResource, which consults and fills the DataCenter resource cache and may fetch labels and
 * types recursively. Several list lookups also memoize whole result lists in DataCenter caches
 * keyed by concatenated strings. Writes go through the session's named Model: add or remove
 * statements, commit, close, then evict the touched resource so the next read rebuilds it. Data
 * operations look up their session by id in VirtuosoSessionManager, so createSession has to have
 * produced that id first.
 */
package de.dfki.pimo.virt.impl;

import org.apache.jena.query.Dataset;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.impl.ResourceImpl;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;

import de.dfki.km.pimo.api.PimoLabel;
import de.dfki.km.pimo.api.PimoLiteral;
import de.dfki.km.pimo.api.PimoLiteralPropertyValue;
import de.dfki.km.pimo.api.PimoManipulationApi;
import de.dfki.km.pimo.api.PimoQueryApi;
import de.dfki.km.pimo.api.PimoResource;
import de.dfki.km.pimo.api.PimoSchemaManipulationApi;
import de.dfki.km.pimo.api.PimoSchemaQueryApi;
import de.dfki.km.pimo.api.PimoSearchApi;
import de.dfki.km.pimo.api.PimoUserApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import virtuoso.jena.driver.VirtDataset;
import virtuoso.jena.driver.VirtuosoQueryExecutionFactory;

/**
 * One class serves all six interfaces and declares no instance fields, so every piece of shared
 * state lives in the DataCenter and VirtuosoSessionManager singletons.
 */
public class VirtuosoOntoService implements PimoQueryApi, PimoSchemaQueryApi,
		PimoSearchApi, PimoManipulationApi, PimoSchemaManipulationApi,
		PimoUserApi {

	@Override
	public String getVersion(String sessionId) {
		return "ADiWa KB service v.0.0.0.2";
	}

	@Override
	public String getOwner(String sessionId) {
		throw new RuntimeException("Not Implemented yet");
	}

	/**
	 * Resolves a URI to a PimoResource, serving from the DataCenter cache first. A cached instance
	 * is returned as it is, so fillLabels and fillTypes only take effect when the resource is
	 * first built. rdf:type and rdf:Property are built without any query, so they resolve even if
	 * no stored triple mentions them. Any other URI that occurs in no subject, predicate or object
	 * position yields null.
	 */
	@Override
	public PimoResource getResource(String sessionId, String uri,
			boolean fillLabels, boolean fillTypes) {
		PimoResource pr = DataCenter.getInstance().getResource(uri);
		if (pr != null)
			return pr;
		// These two vocabulary resources get their local name ("type", "Property") as label, and
		// no labels or types arrays are set on them.
		if (RDF.type.getURI().equals(uri) || RDF.Property.getURI().equals(uri)) {
			Resource res = new ResourceImpl(uri);
			pr = new PimoResource();
			pr.setUri(uri);
			pr.setLabel(res.getLocalName());
			DataCenter.getInstance().addResource(pr);
			return pr;
		}

		// pr is still null here, so an unknown URI returns null and nothing is cached.
		if (!exists(sessionId, uri))
			return pr;
		pr = new PimoResource();
		pr.setUri(uri);

		// Registering before filling is what ends recursion: fillResourceTypes and fromVariable
		// call getResource again. If those calls reach this URI again, for example rdfs:label
		// whose own label is read through rdfs:label, they get this partly built instance from the
		// cache instead of looping.
		DataCenter.getInstance().addResource(pr);
		if (fillLabels) {
			fillResourceLabels(sessionId, pr);
			// When no label property yields a non-empty value, the label falls back to the
			// trailing name part of the URI, e.g. Person for a URI ending in #Person.
			if (pr.getLabel() == null) {
				Resource res = new ResourceImpl(uri);
				pr.setLabel(res.getLocalName());
			}
		}
		if (fillTypes)
			fillResourceTypes(sessionId, pr);
		return pr;
	}

	/**
	 * Reads the rdf:type values of pr and stores them as its types. Each type is resolved with
	 * labels but without types (fillTypes false), so building one resource does not pull in the
	 * types of its types. An empty result still sets an empty array rather than null, and getTypes
	 * relies on that to skip the query next time.
	 */
	private void fillResourceTypes(String sessionId, PimoResource pr) {
		QueryExecution qe = null;
		VirtDataset ds = null;
		try {
			ds = VirtuosoSessionManager.getInstance()
					.getSession(sessionId).getDataSet();
			String query = SPARQLGenerator.generateTypesOfThingQuery(pr
					.getUri());
			qe = VirtuosoQueryExecutionFactory.create(query, (Dataset) ds);
			ResultSet rs = qe.execSelect();
			ArrayList<PimoResource> ress = new ArrayList<PimoResource>();
			while (rs.hasNext()) {
				QuerySolution qs = rs.next();
				// The variable name typeUri must match the one projected by the generated query;
				// the query and result set are closed in the finally block even if this lookup
				// throws.
				final String type = qs.getResource("typeUri").getURI();
				// A resource that states itself as its own type is left out of its own type list.
				if (!type.equals(pr.getUri())) {
					PimoResource typeRes = getResource(sessionId, type, true,
							false);
					// List.contains removes repeated type URIs; because getResource hands back the
					// cached instance for a known URI, a repeated type maps to an object already
					// in the list.
					if (!ress.contains(typeRes))
						ress.add(typeRes);
				}
			}
			pr.setTypes(ress.toArray(new PimoResource[] {}));
		} finally {
			if (qe != null)
				qe.close();
			if (ds != null)
				ds.close();
		}
	}

	/**
	 * Runs one label query per configured label property of the session, where the map key is a
	 * field key and the value is the property URI. Every literal found becomes a PimoLabel, and
	 * the first non-empty value across all properties becomes the preferred label. Which value
	 * counts as first therefore follows the map's iteration order.
	 */
	private void fillResourceLabels(String sessionId, PimoResource pr) {
		VirtDataset ds = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getDataSet();
		ArrayList<PimoLabel> labels = new ArrayList<PimoLabel>();
		Map<String, String> labelProps = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getLabelPropsUris();
		boolean first = true;
		for (final String fieldKey : labelProps.keySet()) {
			final String query = SPARQLGenerator.generateLabelQuery(sessionId,
					pr.getUri(), labelProps.get(fieldKey));
			QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
					(Dataset) ds);
			ResultSet rs = qe.execSelect();
			while (rs.hasNext()) {
				QuerySolution qs = rs.next();
				Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE,
						qs.toString());
				// Rows that do not bind label are skipped rather than failing on getLiteral.
				if (qs.contains("label")) {
					Literal lit = qs.getLiteral("label");
					String value = lit.getString();
					String lang = lit.getLanguage();
					// Only the first non-empty value sets pr's label; later values are only added
					// to the labels array.
					if (first && value != null && !"".equals(value)) {
						pr.setLabel(value);
						first = false;
					}

					// Key and language tag are joined into one name, e.g. key prefLabel with tag
					// de gives prefLabelde; fromVariable splits it back by prefix. Jena reports an
					// untagged literal's language as an empty string, so the name is then just the
					// key.
					labels.add(fromVariable(sessionId, fieldKey
							+ (lang == null ? "" : lang), value, labelProps));
				}
			}
			qe.close();
		}
		// The array is set even when empty, so a resource with no labels gets an empty array.
		pr.setLabels(labels.toArray(new PimoLabel[] {}));
		ds.close();
	}

	/**
	 * Checks the URI as subject, then predicate, then object; the || chain stops at the first hit,
	 * so between one and three queries run.
	 */
	private boolean exists(String sessionId, String uri) {
		if (existsSubject(sessionId, uri) || existsPredicate(sessionId, uri)
				|| existsObject(sessionId, uri))
			return true;

		return false;
	}

	/**
	 * Only hasNext is consulted: any row at all means the URI occurs as a subject. The dataset and
	 * execution are closed on both the return and the exception path.
	 */
	private boolean existsSubject(String sessionId, String uri) {
		QueryExecution qe = null;
		VirtDataset ds = null;
		try {
			ds = VirtuosoSessionManager.getInstance().getSession(sessionId)
					.getDataSet();
			String query = SPARQLGenerator.generateSubjectExists(uri);
			qe = VirtuosoQueryExecutionFactory.create(query, (Dataset) ds);
			ResultSet rs = qe.execSelect();
			return rs.hasNext();
		} finally {
			if (qe != null)
				qe.close();
			if (ds != null)
				ds.close();
		}
	}

	private boolean existsObject(String sessionId, String uri) {
		QueryExecution qe = null;
		VirtDataset ds = null;
		try {
			ds = VirtuosoSessionManager.getInstance().getSession(sessionId)
					.getDataSet();
			String query = SPARQLGenerator.generateObjectExists(uri);
			qe = VirtuosoQueryExecutionFactory.create(query, (Dataset) ds);
			ResultSet rs = qe.execSelect();
			return rs.hasNext();
		} finally {
			if (qe != null)
				qe.close();
			if (ds != null)
				ds.close();
		}
	}

	private boolean existsPredicate(String sessionId, String uri) {
		QueryExecution qe = null;
		VirtDataset ds = null;
		try {
			ds = VirtuosoSessionManager.getInstance().getSession(sessionId)
					.getDataSet();

			String query = SPARQLGenerator.generatePredicateExists(uri);

			qe = VirtuosoQueryExecutionFactory.create(query, (Dataset) ds);
			ResultSet rs = qe.execSelect();
			return rs.hasNext();
		} finally {
			if (qe != null)
				qe.close();
			if (ds != null)
				ds.close();
		}
	}

	/**
	 * Builds a PimoLabel from a joined key-plus-language name produced by fillResourceLabels.
	 * Every label-property key that is a prefix of varName sets the property and language in turn,
	 * so when several keys match, the last one in map iteration order decides.
	 */
	public PimoLabel fromVariable(String sessionId, String varName,
			String value, Map<String, String> labelProps) {
		PimoLabel label = new PimoLabel();

		PimoLiteral lit = new PimoLiteral();
		label.setLiteral(lit);
		lit.setStringValue(value);

		// varName is the label property key followed by an optional language tag
		for (String key : labelProps.keySet()) {
			if (varName.startsWith(key)) {
				// The label property itself is resolved with labels and types filled, which may
				// recurse into fillResourceLabels for the property URI.
				label.setProperty(getResource(sessionId, labelProps.get(key),
						true, true));
				// The language is the remainder after the key, e.g. key altLabel and varName
				// altLabelen give en; an exact match leaves the language unset.
				if (!varName.equals(key))
					lit.setLanguage(varName.substring(key.length()));
			}
		}

		return label;
	}

	/**
	 * Offset and limit go into the generated query. Every row is then resolved with labels and
	 * types filled, so one call can issue several further queries per row for resources not yet
	 * cached. Results are not memoized here.
	 */
	@Override
	public PimoResource[] getThingsOfType(String sessionId, String type,
			int offset, int limit) {
		VirtDataset ds = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getDataSet();
		final String query = SPARQLGenerator.generateThingsOfTypeQuery(type,
				offset, limit);
		QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
				(Dataset) ds);
		ResultSet rs = qe.execSelect();
		ArrayList<PimoResource> ress = new ArrayList<PimoResource>();
		while (rs.hasNext()) {
			QuerySolution qs = rs.next();

			final String uri = qs.getResource("uri").getURI();
			PimoResource pr = getResource(sessionId, uri, true, true);
			ress.add(pr);

		}
		qe.close();
		ds.close();
		return ress.toArray(new PimoResource[] {});
	}

	/**
	 * Fills labels lazily when the resource came from the cache without a preferred label. An
	 * unknown URI makes getResource return null, which is turned into a RuntimeException.
	 */
	@Override
	public String getLabel(String sessionId, String uri) {
		PimoResource res = getResource(sessionId, uri, true, true);
		if (res != null) {
			if (res.getLabel() == null)
				fillResourceLabels(sessionId, res);
			return res.getLabel();
		}
		throw new RuntimeException("Resource does not exist " + uri);
	}

	/**
	 * Labels are refilled only when the preferred label is missing, and the resource's labels
	 * array is returned as stored. For the synthetic rdf:type and rdf:Property entries the label
	 * is set but the labels array never is, so they return null here.
	 */
	@Override
	public PimoLabel[] getLabels(String sessionId, String uri, int offset,
			int limit) {
		PimoResource res = getResource(sessionId, uri, true, false);
		if (res != null) {
			if (res.getLabel() == null)
				fillResourceLabels(sessionId, res);
			return res.getLabels();
		} else
			throw new RuntimeException("Resource does not exist " + uri);

	}

	/**
	 * getResource is called without filling, and types are loaded only while the array is still
	 * null. Since fillResourceTypes always sets an array, later calls on the same cached resource
	 * skip the query.
	 */
	@Override
	public PimoResource[] getTypes(String sessionId, String uri, int offset,
			int limit) {
		PimoResource res = getResource(sessionId, uri, false, false);
		if (res != null) {
			if (res.getTypes() == null)
				fillResourceTypes(sessionId, res);
			return res.getTypes();
		} else
			throw new RuntimeException("Resource does not exist " + uri);
	}

	/**
	 * Runs the query on every call, passing offset and limit to the generator. It stores the list
	 * in the object-value cache under res + prop, which is the same key addPropertyObject removes
	 * after a write.
	 */
	@Override
	public PimoResource[] getPropertyObjects(String sessionId, String res,
			String prop, int offset, int limit) {
		ArrayList<PimoResource> ress = null;

		final String key = res + prop;
		VirtDataset ds = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getDataSet();
		final String query = SPARQLGenerator.generateObjPropValuesQuery(res,
				prop, offset, limit);
		QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
				(Dataset) ds);
		ResultSet rs = qe.execSelect();
		ress = new ArrayList<PimoResource>();
		while (rs.hasNext()) {
			QuerySolution qs = rs.next();
			final String uri = qs.getResource("uri").getURI();
			PimoResource pr = getResource(sessionId, uri, true, true);
			ress.add(pr);
		}
		qe.close();
		ds.close();
		DataCenter.getInstance().getPimoObjectPropValCache().putEntry(key, ress);

		return ress.toArray(new PimoResource[] {});
	}

	/**
	 * Cache-aside lookup keyed by obj + prop. On a miss the subjects are queried, resolved fully
	 * and cached; an empty list is cached too and is returned as is on later hits.
	 */
	@Override
	public PimoResource[] getPropertySubjects(String sessionId, String obj,
			String prop, int offset, int limit) {
		ArrayList<PimoResource> ress = null;
		final String key = obj + prop;
		if ((ress = (ArrayList<PimoResource>) DataCenter.getInstance()
				.getPimoSubjPropCache().getEntry(key)) == null) {
			VirtDataset ds = VirtuosoSessionManager.getInstance()
					.getSession(sessionId).getDataSet();
			final String query = SPARQLGenerator.generateSubjByObjPropQuery(
					obj, prop);
			QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
					(Dataset) ds);
			ResultSet rs = qe.execSelect();
			ress = new ArrayList<PimoResource>();
			while (rs.hasNext()) {
				QuerySolution qs = rs.next();
				final String uri = qs.getResource("uri").getURI();
				PimoResource pr = getResource(sessionId, uri, true, true);
				ress.add(pr);
			}
			qe.close();
			ds.close();
			DataCenter.getInstance().getPimoSubjPropCache().putEntry(key, ress);
		}
		return ress.toArray(new PimoResource[] {});
	}

	/**
	 * Same cache-aside pattern keyed by res + prop. Each row's value literal becomes a PimoLiteral
	 * of its language and lexical form; an untagged literal carries an empty language string.
	 */
	@Override
	public PimoLiteral[] getPropertyLiterals(String sessionId, String res,
			String prop, int offset, int limit) {
		ArrayList<PimoLiteral> ress = null;
		final String key = res + prop;
		if ((ress = (ArrayList<PimoLiteral>) DataCenter.getInstance()
				.getPimoPropLitCache().getEntry(key)) == null) {
			VirtDataset ds = VirtuosoSessionManager.getInstance()
					.getSession(sessionId).getDataSet();
			final String query = SPARQLGenerator.generateDataPropValuesQuery(
					res, prop);
			QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
					(Dataset) ds);
			ResultSet rs = qe.execSelect();
			ress = new ArrayList<PimoLiteral>();
			while (rs.hasNext()) {
				QuerySolution qs = rs.next();
				// Both arguments come from the same bound value literal, read twice.
				PimoLiteral pl = new PimoLiteral(qs.getLiteral("value")
						.getLanguage(), qs.getLiteral("value").getString());
				ress.add(pl);
			}
			qe.close();
			ds.close();
			DataCenter.getInstance().getPimoPropLitCache().putEntry(key, ress);
		}
		return ress.toArray(new PimoLiteral[] {});
	}

	/**
	 * Combines two cached lookups: the data properties leaving res, then the literals of res for
	 * each of them. These are flattened into property–literal pairs. For example, p1 with two
	 * values and p2 with one give three entries. The flattened list is cached under res alone.
	 */
	@Override
	public PimoLiteralPropertyValue[] getAllPropertyLiterals(
			String sessionId, String res, int offset, int limit) {
		List<PimoLiteralPropertyValue> litPropVals = null;
		if ((litPropVals = (ArrayList<PimoLiteralPropertyValue>) DataCenter
				.getInstance().getPimoPropLitValCache().getEntry(res)) == null) {
			litPropVals = new ArrayList<PimoLiteralPropertyValue>();
			PimoResource[] litProps = getOutgoingProperties(sessionId, res,
					true, offset, limit);
			for (PimoResource pimoResource : litProps) {
				PimoLiteral[] lits = getPropertyLiterals(sessionId, res,
						pimoResource.getUri(), offset, limit);
				for (PimoLiteral pimoLiteral : lits) {
					PimoLiteralPropertyValue pVal = new PimoLiteralPropertyValue();
					pVal.setProperty(pimoResource);
					pVal.setLiteral(pimoLiteral);
					litPropVals.add(pVal);
				}
			}
			DataCenter
					.getInstance()
					.getPimoPropLitValCache()
					.putEntry(
							res,
							litPropVals);
		}
		return litPropVals.toArray(new PimoLiteralPropertyValue[] {});
	}

	/**
	 * One cache holds both kinds of outgoing property, told apart by the key suffix #lit or #obj.
	 * A literal query and an object query for the same resource therefore never share an entry.
	 * Each property URI is read from the variable p and resolved fully.
	 */
	@Override
	public PimoResource[] getOutgoingProperties(String sessionId, String res,
			boolean isLiteral, int offset, int limit) {
		ArrayList<PimoResource> ress = null;
		if (isLiteral)
			ress = (ArrayList<PimoResource>) DataCenter.getInstance()
					.getPimoObjectPropCache().getEntry(res + "#lit");
		else
			ress = (ArrayList<PimoResource>) DataCenter.getInstance()
					.getPimoObjectPropCache().getEntry(res + "#obj");
		if (ress == null) {
			VirtDataset ds = VirtuosoSessionManager.getInstance()
					.getSession(sessionId).getDataSet();
			String query = null;
			if (!isLiteral)
				query = SPARQLGenerator.generateOutgObjPropsQuery(res);
			else
				query = SPARQLGenerator.generateOutgDataPropsQuery(res);
			QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
					(Dataset) ds);
			ResultSet rs = qe.execSelect();
			ress = new ArrayList<PimoResource>();
			while (rs.hasNext()) {
				QuerySolution qs = rs.next();
				final String propUri = qs.getResource("p").getURI();
				PimoResource pr = getResource(sessionId, propUri, true, true);
				ress.add(pr);
			}
			qe.close();
			ds.close();
			if (isLiteral)
				DataCenter.getInstance().getPimoObjectPropCache()
						.putEntry(res + "#lit", ress);
			else
				DataCenter.getInstance().getPimoObjectPropCache()
						.putEntry(res + "#obj", ress);
		}
		return ress.toArray(new PimoResource[] {});
	}

	/**
	 * Cache-aside lookup keyed by res alone; property URIs come from the variable p of the
	 * incoming-property query.
	 */
	@Override
	public PimoResource[] getIncomingProperties(String sessionId, String res,
			int offset, int limit) {
		ArrayList<PimoResource> ress = null;
		ress = (ArrayList<PimoResource>) DataCenter.getInstance()
				.getPimoIncomingPropCache().getEntry(res);
		if (ress == null) {
			VirtDataset ds = VirtuosoSessionManager.getInstance()
					.getSession(sessionId).getDataSet();
			final String query = SPARQLGenerator.generateIncObjPropsQuery(res);
			QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
					(Dataset) ds);
			ResultSet rs = qe.execSelect();
			ress = new ArrayList<PimoResource>();
			while (rs.hasNext()) {
				QuerySolution qs = rs.next();
				final String propUri = qs.getResource("p").getURI();
				PimoResource pr = getResource(sessionId, propUri, true, true);
				ress.add(pr);
			}
			qe.close();
			ds.close();
			DataCenter.getInstance().getPimoIncomingPropCache()
					.putEntry(res, ress);
		}
		return ress.toArray(new PimoResource[] {});
	}

	/**
	 * Unions the properties whose domain is any type of res, keeping first-seen order and dropping
	 * repeats. For example, types A and B where A gives p, q and B gives q, r yield p, q, r.
	 * getTypeAndSuperTypes returns only the direct types.
	 */
	@Override
	public PimoResource[] getPossibleProperties(String sessionId, String res,
			boolean isLiteral, int offset, int limit) {

		final PimoResource[] alltypes = getTypeAndSuperTypes(sessionId, res,
				offset, limit);
		ArrayList<PimoResource> possibleProps = new ArrayList<PimoResource>();
		for (final PimoResource type : alltypes) {
			final PimoResource[] possibleProps4Type = getPropertiesWithDomain(
					sessionId, type.getUri(), isLiteral, offset, limit);
			for (PimoResource prop : possibleProps4Type)
				if (!possibleProps.contains(prop))
					possibleProps.add(prop);
		}

		return possibleProps.toArray(new PimoResource[] {});
	}

	/**
	 * Picks the object-property or literal-property query by isLiteral and resolves each propUri
	 * fully. Results are not memoized.
	 */
	@Override
	public PimoResource[] getPropertiesWithDomain(String sessionId,
			String type, boolean isLiteral, int offset, int limit) {
		VirtDataset ds = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getDataSet();
		String query = null;
		if (!isLiteral)
			query = SPARQLGenerator.generateObjPropsWithDomainQuery(type);
		else
			query = SPARQLGenerator.generateLitPropsWithDomainQuery(type);

		QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
				(Dataset) ds);
		ResultSet rs = qe.execSelect();
		ArrayList<PimoResource> ress = new ArrayList<PimoResource>();
		while (rs.hasNext()) {
			QuerySolution qs = rs.next();
			final String propUri = qs.getResource("propUri").getURI();
			PimoResource pr = getResource(sessionId, propUri, true, true);
			ress.add(pr);
		}
		qe.close();
		ds.close();
		return ress.toArray(new PimoResource[] {});
	}

	/**
	 * Reads the domain classes of prop from the typeUri variable; results are not memoized.
	 */
	@Override
	public PimoResource[] getPropertyDomains(String sessionId, String prop,
			int offset, int limit) {
		VirtDataset ds = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getDataSet();
		final String query = SPARQLGenerator.generatePropsDomainsQuery(prop);
		QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
				(Dataset) ds);
		ResultSet rs = qe.execSelect();
		ArrayList<PimoResource> ress = new ArrayList<PimoResource>();
		while (rs.hasNext()) {
			QuerySolution qs = rs.next();
			final String typeUri = qs.getResource("typeUri").getURI();
			PimoResource pr = getResource(sessionId, typeUri, true, true);
			ress.add(pr);
		}
		qe.close();
		ds.close();
		return ress.toArray(new PimoResource[] {});
	}

	/**
	 * Reads the range classes of prop from the typeUri variable; results are not memoized.
	 */
	@Override
	public PimoResource[] getPropertyRanges(String sessionId, String prop,
			int offset, int limit) {
		VirtDataset ds = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getDataSet();
		final String query = SPARQLGenerator.generatePropsRangesQuery(prop);
		QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
				(Dataset) ds);
		ResultSet rs = qe.execSelect();
		ArrayList<PimoResource> ress = new ArrayList<PimoResource>();
		while (rs.hasNext()) {
			QuerySolution qs = rs.next();
			final String typeUri = qs.getResource("typeUri").getURI();
			PimoResource pr = getResource(sessionId, typeUri, true, true);
			ress.add(pr);
		}
		qe.close();
		ds.close();
		return ress.toArray(new PimoResource[] {});
	}

	@Override
	public boolean isPropertyLiteral(String sessionId, String prop) {
		return false;
	}

	/**
	 * Puts prop first, if it exists, and then all its sub-properties depth-first. It then pages
	 * the list in memory, where a limit of 0 means no paging. With five items, offset 2 and limit
	 * 2 give items 2 and 3. Offset 4 and limit 5 give only item 4, because 9 is not below 5 and
	 * the end stays at size. Offset 5 gives an empty array.
	 */
	@Override
	public PimoResource[] getPropertyAndSubProperties(String sessionId,
			String prop, int offset, int limit) {
		VirtDataset ds = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getDataSet();
		ArrayList<PimoResource> propsAndSubProps = new ArrayList<PimoResource>();

		final PimoResource propRes = getResource(sessionId, prop, true, true);
		if (propRes != null)
			propsAndSubProps.add(propRes);
		// The one dataset is handed down so the whole recursion runs on it and is closed once
		// afterwards.
		getSubpropertiesInt(sessionId, ds, prop, propsAndSubProps);
		ds.close();
		int idx1 = 0;
		int idx2 = propsAndSubProps.size();
		if (limit != 0) {
			if (offset >= propsAndSubProps.size())
				return new PimoResource[] {};
			idx1 = offset;
			if ((offset + limit) < propsAndSubProps.size())
				idx2 = offset + limit;
		}

		return propsAndSubProps.subList(idx1, idx2).toArray(
				new PimoResource[] {});
	}

	/**
	 * Adds each direct sub-property of prop not yet collected, then descends into it. The contains
	 * check both removes duplicates and stops cycles such as p below q below p. Recursion happens
	 * while this level's result set is still open, so one open query exists per depth level.
	 */
	private void getSubpropertiesInt(String sessionId, VirtDataset ds,
			String prop, ArrayList<PimoResource> propsAndSubProps) {
		final String query = SPARQLGenerator.generateSubProperties(prop);
		QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
				(Dataset) ds);
		ResultSet rs = qe.execSelect();
		while (rs.hasNext()) {
			final QuerySolution qs = rs.next();
			final String uri = qs.getResource("subpropUri").getURI();
			PimoResource pr = getResource(sessionId, uri, true, true);
			// Membership is tested on the instance from getResource; the cache returns one
			// instance per URI, so a URI seen before is found.
			if (!propsAndSubProps.contains(pr)) {
				propsAndSubProps.add(pr);
				getSubpropertiesInt(sessionId, ds, uri, propsAndSubProps);
			}

		}
		qe.close();
	}

	/**
	 * Collects all transitive subclasses into one list over a single dataset. classUri itself is
	 * left out unless a cycle of subclass statements leads back to it.
	 */
	@Override
	public PimoResource[] getSubclasses(String sessionId, String classUri,
			int offset, int limit) {
		ArrayList<PimoResource> ress = new ArrayList<PimoResource>();
		VirtDataset ds = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getDataSet();
		getSubclassesInt(ds, sessionId, classUri, ress);
		ds.close();
		return ress.toArray(new PimoResource[] {});
	}

	/**
	 * Unlike getSubpropertiesInt, the children are read fully and the query is closed before
	 * recursing, so only one query is open at a time. The contains guard stops cycles and skips
	 * classes already reached through another path.
	 */
	private void getSubclassesInt(VirtDataset ds, String sessionId,
			String classUri, ArrayList<PimoResource> ress) {
		final String query = SPARQLGenerator.generateSubclassesQuery(sessionId,
				classUri);

		ArrayList<PimoResource> children = new ArrayList<PimoResource>();
		QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
				(Dataset) ds);
		ResultSet rs = qe.execSelect();
		while (rs.hasNext()) {
			final QuerySolution qs = rs.next();
			final String uri = qs.getResource("subclassUri").getURI();
			PimoResource pr = getResource(sessionId, uri, true, true);
			children.add(pr);
		}
		qe.close();
		for (PimoResource pimoResource : children) {
			if (!ress.contains(pimoResource)) {
				ress.add(pimoResource);
				getSubclassesInt(ds, sessionId, pimoResource.getUri(), ress);
			}

		}
	}

	/**
	 * Returns only what a single superclass query yields: no recursion and no removal of
	 * duplicates.
	 */
	@Override
	public PimoResource[] getSuperclasses(String sessionId, String classUri,
			int offset, int limit) {
		VirtDataset ds = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getDataSet();
		final String query = SPARQLGenerator.generateSuperclassesQuery(
				sessionId, classUri);

		QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
				(Dataset) ds);
		ResultSet rs = qe.execSelect();
		ArrayList<PimoResource> ress = new ArrayList<PimoResource>();
		while (rs.hasNext()) {
			final QuerySolution qs = rs.next();
			final String uri = qs.getResource("superclassUri").getURI();
			PimoResource pr = getResource(sessionId, uri, true, true);
			ress.add(pr);
		}
		qe.close();
		ds.close();
		return ress.toArray(new PimoResource[] {});
	}

	@Override
	public PimoResource[] getThingsOfTypeAndSubTypes(String sessionId,
			String type, int offset, int limit) {
		// Subtypes are not considered
		return getThingsOfType(sessionId, type, offset, limit);
	}

	@Override
	public PimoResource[] getTypeAndSuperTypes(String sessionId, String res,
			int offset, int limit) {
		// Supertypes are not considered
		return getTypes(sessionId, res, offset, limit);
	}

	@Override
	public boolean isSubTypeOf(String sessionId, String type, String superType) {
		throw new RuntimeException("Not implemented !");
	}

	/**
	 * The cache key is the pattern as given, before wildcard rewriting, and an empty cached list
	 * counts as a miss, so empty searches are run again. A leading or trailing * becomes the
	 * regular-expression .*. For example, *meet* becomes .*meet* and then .*meet.*.
	 */
	@Override
	public PimoResource[] searchForResourcesWithLabelLike(String sessionId,
			String labelLike, int offset, int limit) {
		ArrayList<PimoResource> ress = null;
		final String key = labelLike;
		ress = (ArrayList<PimoResource>) DataCenter.getInstance()
				.getPimoSearchCache().getEntry(key);

		if (ress == null || ress.size() == 0) {
			VirtDataset ds = VirtuosoSessionManager.getInstance()
					.getSession(sessionId).getDataSet();
			// Prepending a dot turns the leading * into .*, which the generated query can use as a
			// pattern.
			if (labelLike.startsWith("*"))
				labelLike = "." + labelLike;
			if (labelLike.endsWith("*"))
				labelLike = labelLike.substring(0, labelLike.length() - 1)
						+ ".*";

			final String query = SPARQLGenerator.generateSearchLabelQuery(
					sessionId, labelLike);
			QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
					(Dataset) ds);
			ResultSet rs = qe.execSelect();
			ress = new ArrayList<PimoResource>();
			while (rs.hasNext()) {
				QuerySolution qs = rs.next();
				final String uri = qs.getResource("uri").getURI();
				PimoResource pr = getResource(sessionId, uri, true, true);
				ress.add(pr);
			}
			qe.close();
			ds.close();
			DataCenter.getInstance().getPimoSearchCache().putEntry(key, ress);
		}
		return ress.toArray(new PimoResource[] {});
	}

	/**
	 * Keyed by type + raw pattern in the same search cache; here an empty cached list counts as a
	 * hit, unlike searchForResourcesWithLabelLike.
	 */
	@Override
	public PimoResource[] searchForThingsOfTypeWithLabelLike(String sessionId,
			String labelLike, String type, int offset, int limit) {
		ArrayList<PimoResource> ress = null;
		final String key = type + labelLike;
		if ((ress = (ArrayList<PimoResource>) DataCenter.getInstance()
				.getPimoSearchCache().getEntry(key)) == null) {
			VirtDataset ds = VirtuosoSessionManager.getInstance()
					.getSession(sessionId).getDataSet();
			if (labelLike.startsWith("*"))
				labelLike = "." + labelLike;
			if (labelLike.endsWith("*"))
				labelLike = labelLike.substring(0, labelLike.length() - 1)
						+ ".*";
			final String query = SPARQLGenerator
					.generateSearchLabelWithTypeQuery(sessionId, labelLike,
							type);
			QueryExecution qe = VirtuosoQueryExecutionFactory.create(query,
					(Dataset) ds);
			ResultSet rs = qe.execSelect();
			ress = new ArrayList<PimoResource>();
			while (rs.hasNext()) {
				QuerySolution qs = rs.next();
				final String uri = qs.getResource("uri").getURI();
				PimoResource pr = getResource(sessionId, uri, true, true);
				ress.add(pr);
			}
			qe.close();
			ds.close();
			DataCenter.getInstance().getPimoSearchCache().putEntry(key, ress);
		}
		return ress.toArray(new PimoResource[] {});
	}

	@Override
	public boolean setOwner(String sessionId, String uri) {
		throw new RuntimeException("Not implemented !");
	}

	/**
	 * The label and the type are written in two separate commits through createResource and
	 * addType, each fetching and closing its own named model.
	 */
	@Override
	public boolean createThing(String sessionId, String uri, String label) {
		// Create resource
		createResource(sessionId, uri, label);
		// Set type to Thing
		addType(sessionId, uri,
				"http://www.semanticdesktop.org/ontologies/2007/11/01/pimo#Thing");
		return true;
	}

	@Override
	public String createNewThing(String sessionId, String label) {
		// The new URI comes from createUri, so callers only supply a label.
		final String uri = createUri();
		createThing(sessionId, uri, label);
		return uri;
	}

	private String createUri() {
		// A random UUID after a fixed URN prefix; random version-4 UUIDs make a clash between
		// generated URIs practically impossible.
		return "urn:pimo_auto#" + UUID.randomUUID().toString();
	}

	/**
	 * Adds an rdfs:label plain literal for uri to the session's named model and commits. Returns
	 * false when the session has no named model.
	 */
	@Override
	public boolean createResource(String sessionId, String uri, String label) {

		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource res = model.createResource(uri);
			model.add(res, RDFS.label, label);
			model.commit();
			model.close();
			return true;
		}
		return false;
	}

	/**
	 * Adds a literal with the given language under an arbitrary property, then evicts res from the
	 * resource cache so its labels are reread.
	 */
	@Override
	public boolean addLabel(String sessionId, String res, String label,
			String property, String lang) {

		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource resObj = model.createResource(res);
			final Property prop = model.createProperty(property);
			model.add(resObj, prop, model.createLiteral(label, lang));
			model.commit();
			model.close();
			DataCenter.getInstance().removeResource(res);
			return true;
		}
		return false;
	}

	/**
	 * Removes every rdfs:label of uri in this model before adding the new one, so the new label is
	 * the one left. The add goes through addPropertyLiteral with a null language, which fetches
	 * its own model, commits and evicts the cached resource.
	 */
	@Override
	public boolean setPrefLabel(String sessionId, String uri, String label) {

		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource resObj = model.createResource(uri);
			model.removeAll(resObj, RDFS.label, null);
			addPropertyLiteral(sessionId, uri, RDFS.label.getURI(), label, null);
			model.commit();
			model.close();
			return true;
		}
		return false;
	}

	/**
	 * Evicting res after the commit makes the next getResource rebuild it, so fillResourceTypes
	 * sees the new type.
	 */
	@Override
	public boolean addType(String sessionId, String res, String type) {
		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource resObj = model.createResource(res);
			final Resource resType = model.createResource(type);
			model.add(resObj, RDF.type, resType);
			model.commit();
			model.close();
			DataCenter.getInstance().removeResource(res);
			return true;
		}
		return false;
	}

	/**
	 * A null lang gives an untagged literal; otherwise the literal carries the tag. The cached
	 * resource is evicted after the commit.
	 */
	@Override
	public boolean addPropertyLiteral(String sessionId, String res,
			String prop, String literal, String lang) {
		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource resObj = model.createResource(res);
			final Property propObj = model.createProperty(prop);
			if (lang != null)
				model.add(resObj, propObj, model.createLiteral(literal, lang));
			else
				model.add(resObj, propObj, model.createLiteral(literal));
			model.commit();
			DataCenter.getInstance().removeResource(res);

			model.close();

			return true;
		}
		return false;
	}

	/**
	 * Any exception while writing is logged as SEVERE and reported as false rather than thrown.
	 * After a successful commit it evicts both the subject and the object-value cache entry keyed
	 * subject + prop, the key getPropertyObjects writes.
	 */
	@Override
	public boolean addPropertyObject(String sessionId, String subject,
			String prop, String object) {
		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			try {

				final Resource resObj = model.createResource(subject);
				final Property propObj = model.createProperty(prop);
				Resource obj = model.createResource(object);
				model.add(resObj, propObj, obj);
				model.commit();

				model.close();
				DataCenter.getInstance().removeResource(subject);
				DataCenter.getInstance().getPimoObjectPropValCache()
						.remove(subject + prop);
			} catch (Exception e) {
				Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.SEVERE,
						"", e);
				return false;
			}

			return true;
		}
		return false;
	}

	@Override
	public boolean removeLabel(String sessionId, String uri, String label) {
		throw new RuntimeException("Not Implemented yet");
	}

	/**
	 * Removes only the exact uri–rdf:type–type statements; other types of uri stay.
	 */
	@Override
	public boolean removeType(String sessionId, String uri, String type) {

		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource resObj = model.createResource(uri);
			final Resource resType = model.createResource(type);
			model.remove(model.listStatements(resObj, RDF.type, resType));
			model.commit();
			model.close();
			DataCenter.getInstance().removeResource(uri);
			return true;
		}
		return false;
	}

	/**
	 * Matches an untagged literal built from the text. In RDF, a language-tagged value with the
	 * same text is a different node and is not removed.
	 */
	@Override
	public boolean removePropertyLiteral(String sessionId, String res,
			String prop, String literal) {
		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource resObj = model.createResource(res);
			final Property resProp = model.createProperty(prop);
			model.remove(model.listStatements(resObj, resProp, model
					.createLiteral(literal)));
			model.commit();
			model.close();
			DataCenter.getInstance().removeResource(res);
			return true;
		}
		return false;
	}

	@Override
	public boolean removePropertyObject(String sessionId, String subject,
			String prop, String object) {
		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource resSubj = model.createResource(subject);
			final Property resProp = model.createProperty(prop);
			final Resource resObj = model.createResource(object);
			model.remove(model.listStatements(resSubj, resProp, resObj));
			model.commit();
			model.close();
			DataCenter.getInstance().removeResource(subject);
			return true;
		}
		return false;
	}

	/**
	 * Removes, in three passes, every statement with uri as subject, as object and as predicate.
	 * The Property built from the same URI lets the third pass find statements that use it as a
	 * predicate.
	 */
	@Override
	public boolean deleteResource(String sessionId, String uri) {
		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {

			final Resource res = model.createResource(uri);
			final Property prop = model.createProperty(uri);
			model.remove(model.listStatements(res, null, (RDFNode) null));
			model.remove(model.listStatements(null, null, res));
			model.remove(model.listStatements(null, prop, (RDFNode) null));
			model.commit();
			model.close();
			DataCenter.getInstance().removeResource(uri);
			return true;
		}
		return false;
	}

	/**
	 * Writes the label, the optional domain and range, and the rdf:type rdf:Property statement,
	 * all in one commit. A null domain or range simply adds no statement.
	 */
	@Override
	public boolean createProperty(String sessionId, String uri, String label,
			boolean isLiteral, String domain, String range) {
		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource res = model.createResource(uri);
			model.add(res, RDFS.label, label);

			if (domain != null) {
				final Resource domainRes = model.createResource(domain);
				model.add(res, RDFS.domain, domainRes);
			}
			if (range != null) {
				final Resource rangeRes = model.createResource(range);
				model.add(res, RDFS.range, rangeRes);
			}
			model.add(res, RDF.type, RDF.Property);

			model.commit();
			model.close();
			return true;
		}
		return false;
	}

	@Override
	public boolean setIsPropertyLiteral(String sessionId, String prop,
			boolean isLiteral) {
		throw new RuntimeException("Not Implemented yet");
	}

	/**
	 * With a null domain nothing is added, but the model is still committed and prop is still
	 * evicted.
	 */
	@Override
	public boolean addPropertyDomain(String sessionId, String prop, String domain) {
		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource res = model.createResource(prop);

			if (domain != null) {
				final Resource domainRes = model.createResource(domain);
				model.add(res, RDFS.domain, domainRes);
			}

			model.commit();
			model.close();
			DataCenter.getInstance().removeResource(prop);
			return true;
		}
		return false;
	}

	/**
	 * With a null range nothing is added, but the model is still committed and prop is still
	 * evicted.
	 */
	@Override
	public boolean addPropertyRange(String sessionId, String prop, String range) {
		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource res = model.createResource(prop);

			if (range != null) {
				final Resource rangeRes = model.createResource(range);
				model.add(res, RDFS.range, rangeRes);
			}

			model.commit();
			model.close();
			DataCenter.getInstance().removeResource(prop);
			return true;
		}
		return false;
	}

	/**
	 * Writes the statement subclass rdfs:subClassOf class, then evicts both URIs from the resource
	 * cache.
	 */
	@Override
	public boolean addSubclass(String sessionId, String classUri,
			String subclassUri) {

		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource classObj = model.createResource(classUri);
			final Resource subclassObj = model.createResource(subclassUri);
			model.add(subclassObj, RDFS.subClassOf, classObj);
			model.commit();
			model.close();
			DataCenter.getInstance().removeResource(classUri);
			DataCenter.getInstance().removeResource(subclassUri);
			return true;
		}
		return false;
	}

	/**
	 * Removes just the subclassUri rdfs:subClassOf classUri statement and evicts both URIs.
	 */
	@Override
	public boolean removeSubclass(String sessionId, String classUri,
			String subclassUri) {
		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel();
		if (model != null) {
			final Resource classObj = model.createResource(classUri);
			final Resource subclassObj = model.createResource(subclassUri);
			model.removeAll(subclassObj, RDFS.subClassOf, classObj);
			model.commit();
			model.close();
			DataCenter.getInstance().removeResource(classUri);
			DataCenter.getInstance().removeResource(subclassUri);
			return true;
		}
		return false;
	}

	/**
	 * Runs a fresh DataIntegrator over each data graph configured for the session, one graph at a
	 * time.
	 */
	@Override
	public void updateSearchLabels(String sessionId) {
		DataIntegrator di = new DataIntegrator();
		List<String> dataGrList = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getDataGraphs();
		for (String string : dataGrList) {
			di.updateSearchLabels(sessionId, string);
		}

	}

	/**
	 * Delegates to the session manager, whose returned id is the sessionId every data operation
	 * here expects.
	 */
	@Override
	public String createSession(String user, String passwd) throws Exception {
		return VirtuosoSessionManager.getInstance().createSession(user, passwd);
	}

	@Override
	public boolean validateSession(String sessionID) throws Exception {
		return VirtuosoSessionManager.getInstance().validateSession(sessionID);

	}

	@Override
	public boolean destroySession(String sessionID) throws Exception {
		return VirtuosoSessionManager.getInstance().destroySession(sessionID);

	}

	@Override
	public boolean changePassword(String sessionID, String user,
			String newPasswd) throws Exception {
		throw new RuntimeException("Not implemented !");
	}

	@Override
	public boolean createUser(String sessionID, String user, String passwd)
			throws Exception {
		throw new RuntimeException("Not implemented !");
	}

	/**
	 * Stores the parameter in the session's properties and then reinitializes the session so the
	 * new value takes effect. Returns false for an unknown session id.
	 */
	@Override
	public boolean setSessionParameter(String sessionID, String paramID,
			String paramValue) throws Exception {
		VirtuosoSession session = VirtuosoSessionManager.getInstance()
				.getSession(sessionID);
		if (session != null) {
			session.getProps().setProperty(paramID, paramValue);
			session.initialize();
			return true;
		}
		return false;
	}

	@Override
	public String ping() {
		return null;
	}

	
}
