/*
 * Builds SPARQL SELECT query strings by concatenation, over RDF and RDFS terms and a per-session
 * search-label property; none of the builders runs a query. Every IRI argument passes through
 * checkIri before it is wrapped in angle brackets. Free-text search input passes through
 * escapeLiteral before it goes into a double-quoted regex string. The search-label IRI comes from
 * the session keyed by sessionId and is inserted without checkIri. Each builder logs the finished
 * query to the same package logger, at INFO or FINE, and returns it.
 */
package de.dfki.pimo.virt.impl;

import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SPARQLGenerator {

	/**
	 * Characters that may not appear between angle brackets in an IRI. Together with the
	 * control-character test in checkIri, they stop a value from ending the <...> token early.
	 */
	private static final String IRI_FORBIDDEN_CHARS = "<>\"{}|^`\\";

	private static void checkIri(String uri) {
		if (uri == null) {
			return;
		}
		for (int i = 0; i < uri.length(); i++) {
			char c = uri.charAt(i);
			if (c <= 0x20 || IRI_FORBIDDEN_CHARS.indexOf(c) >= 0) {
				throw new IllegalArgumentException("Invalid IRI: " + uri);
			}
		}
	}

	/**
	 * Backslash-escapes backslash, both quote marks, newline, carriage return, tab, backspace and
	 * form feed, so the text cannot end or break a quoted SPARQL string. For example, a"b\c
	 * becomes a\"b\\c, and null stays null. Regex metacharacters such as . or * are copied
	 * unchanged, so they keep their pattern meaning in the search-label queries.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Yields one ?label row per value the subject uri holds for propUri. There is no DISTINCT and
	 * no paging.
	 */
	public static String generateLabelQuery(String sessionId, String uri,
			String propUri) {
		checkIri(uri);
		checkIri(propUri);

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT ?label");
		sbQuery.append(" WHERE {");
		sbQuery.append(" <" + uri + "> " + "<" + propUri + ">" + " ?label");
		sbQuery.append("}");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());

		return sbQuery.toString();
	}
	
	/**
	 * Projects the constant <uri> with DISTINCT, so the result has one row if uri is the subject
	 * of any triple and no rows otherwise.
	 */
	public static String generateSubjectExists(String uri) {
		checkIri(uri);

		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT DISTINCT " + "<" + uri + ">" + " ");

		sbQuery.append("  WHERE { ");
		sbQuery.append("<" + uri + "> ?p ?o");
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE,
				sbQuery.toString());
		return sbQuery.toString();
	}
	
	/**
	 * Same one-row-or-empty shape as generateSubjectExists, but it tests whether uri appears in
	 * object position.
	 */
	public static String generateObjectExists(String uri) {
		checkIri(uri);

		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT DISTINCT " + "<" + uri + ">" + " ");

		sbQuery.append("  WHERE { ");
		sbQuery.append("?s ?p " + "<" + uri + ">");
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE,
				sbQuery.toString());
		return sbQuery.toString();
	}
	
	/**
	 * Same one-row-or-empty shape, testing whether uri is used as a predicate.
	 */
	public static String generatePredicateExists(String uri) {
		checkIri(uri);

		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT DISTINCT " + "<" + uri + ">" + " ");

		sbQuery.append("  WHERE { ");
		sbQuery.append("?s " + "<" + uri + "> ?o ");
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * Paging is appended only when limit is positive. With offset 20 and limit 10 it appends
	 * OFFSET 20 LIMIT 10; with limit 0 or below, every instance is returned and offset is ignored.
	 * There is no ORDER BY, so which rows land on which page is up to the store.
	 */
	public static String generateThingsOfTypeQuery(String type, int offset,
			int limit) {
		checkIri(type);

		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT ?uri ");

		sbQuery.append("  WHERE { ");
		sbQuery.append("?uri " + "<" + RDF.type + ">" + " " + "<" + type + ">");
		sbQuery.append("  } ");

		if (limit > 0) {
			sbQuery.append("  OFFSET " + offset + " LIMIT " + limit);
		}

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * Matches the rdf:type triples present for uri, with DISTINCT so a type stated twice is listed
	 * once.
	 */
	public static String generateTypesOfThingQuery(String uri) {
		checkIri(uri);

		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT DISTINCT ?typeUri ");

		sbQuery.append("  WHERE { ");
		sbQuery.append("<" + uri + ">" + " " + "<" + RDF.type + ">" + " "
				+ "?typeUri");

		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * Uses the same paging rule as generateThingsOfTypeQuery. DISTINCT is applied before OFFSET
	 * and LIMIT, so repeated values do not use up page slots.
	 */
	public static String generateObjPropValuesQuery(String res, String prop,
			int offset, int limit) {
		checkIri(res);
		checkIri(prop);
		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT DISTINCT ?uri ");

		sbQuery.append("  WHERE { ");
		sbQuery.append("<" + res + ">" + " " + "<" + prop + ">" + " " + "?uri");
		sbQuery.append("  } ");
		if (limit > 0) {
			sbQuery.append("  OFFSET " + offset + " LIMIT " + limit);
		}

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * Reverse lookup: returns every subject whose prop points at obj, without DISTINCT or paging.
	 */
	public static String generateSubjByObjPropQuery(String obj,
			String prop) {
		checkIri(obj);
		checkIri(prop);
		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT ?uri ");

		sbQuery.append("  WHERE { ");
		sbQuery.append(" ?uri" + " " + "<" + prop + ">" + " " + "<" + obj + ">");
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());
		return sbQuery.toString();
	}
	
	/**
	 * The object is not filtered, so IRIs as well as literals held under prop come back in ?value.
	 */
	public static String generateDataPropValuesQuery(String res, String prop) {
		checkIri(res);
		checkIri(prop);
		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT ?value " );

		sbQuery.append("  WHERE { ");
		sbQuery.append("<" + res + ">" + " " + "<" + prop + ">" + " " + "?value");
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * isIRI keeps only properties that lead to a resource; blank-node and literal objects are
	 * dropped.
	 */
	public static String generateOutgObjPropsQuery(String res) {
		checkIri(res);

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT distinct ?p ");

		sbQuery.append("  WHERE { ");
		sbQuery.append("<" + res + ">" + " ?p ?o.");
		sbQuery.append("filter (isIRI(?o))");
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());

		return sbQuery.toString();
	}
	
	/**
	 * Any predicate whose object is res, with no filter.
	 */
	public static String generateIncObjPropsQuery(String res) {
		checkIri(res);

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT distinct ?p ");

		sbQuery.append("  WHERE { ");
		sbQuery.append("?s ?p <" + res + ">.");
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());

		return sbQuery.toString();
	}

	/**
	 * Counterpart of generateOutgObjPropsQuery: isLiteral keeps only properties whose value is a
	 * literal.
	 */
	public static String generateOutgDataPropsQuery(String res) {
		checkIri(res);
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT distinct ?p ");

		sbQuery.append("  WHERE { ");
		sbQuery.append("<" + res + ">" + " ?p ?o.");
		sbQuery.append("filter (isLiteral(?o))");
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());

		return sbQuery.toString();
	}

	/**
	 * A property whose range has no explicit rdf:type rdfs:Class triple is excluded, even if it
	 * links resources in the data.
	 */
	public static String generateObjPropsWithDomainQuery(String type) {
		checkIri(type);
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT distinct ?propUri ");

		sbQuery.append("  WHERE { ");
		sbQuery.append("?propUri " + "<" + RDFS.domain + ">" + " " + "<" + type
				+ ">. ");
		sbQuery.append("?propUri " + "<" + RDFS.range + ">" + " ?range. ");
		//very important as this is the difference between object and data properties:
		sbQuery.append("?range " + "<" + RDF.type + ">" + " " + "<" + RDFS.Class + ">. ");
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * Keeps a property when at least one of its ranges is not typed rdfs:Class, using the
	 * store-specific bif:exists subquery. A property with two ranges, one a class and one not,
	 * passes here and also in generateObjPropsWithDomainQuery. A property with no rdfs:range at
	 * all appears in neither.
	 */
	public static String generateLitPropsWithDomainQuery(String type) {
		checkIri(type);
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT distinct ?propUri ");

		sbQuery.append("  WHERE { ");
		sbQuery.append("?propUri " + "<" + RDFS.domain + ">" + " " + "<" + type
				+ ">.");
		sbQuery.append("?propUri " + "<" + RDFS.range + ">" + " ?range. ");
		// very important as this is the difference between object and data
		// properties:
		sbQuery.append("FILTER (!<bif:exists> (( SELECT (1) WHERE {" + "?range"
				+ " " + "<" + RDF.type + ">" + " " + "<" + RDFS.Class + ">"
				+ "}))) ");
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * The escaped text is anchored with ^ and $ and matched case-insensitively. So "report"
	 * matches a search label "Report" but not "Annual report", while "rep.*" matches both. str()
	 * lets typed or language-tagged labels be compared as plain strings. The label property is the
	 * one DataIntegrator.updateSearchLabels fills.
	 */
	public static String generateSearchLabelQuery(String sessionId,
			String labelLike) {
		labelLike = escapeLiteral(labelLike);
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT distinct ?uri ");

		sbQuery.append(" WHERE {");
		sbQuery.append(" ?uri <" + VirtuosoSessionManager.getInstance().getSession(sessionId).getSearchLabel() + "> ?searchLabel.");
		sbQuery.append(" filter (");
		sbQuery.append(" regex(str(?searchLabel),\"^" + labelLike + "$\",\"i\")");
		sbQuery.append(" )");
		sbQuery.append("}");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * Same anchored, case-insensitive match as generateSearchLabelQuery, and the subject must also
	 * carry rdf:type type.
	 */
	public static String generateSearchLabelWithTypeQuery(String sessionId,
			String labelLike, String type) {
		checkIri(type);
		labelLike = escapeLiteral(labelLike);
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT distinct ?uri ");

		sbQuery.append(" WHERE {");
		sbQuery.append(" ?uri " + "<" + RDF.type + ">" + " " + "<" + type + ">.");
		sbQuery.append(" ?uri <" + VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getSearchLabel() + "> ?searchLabel.");
		sbQuery.append(" filter (");
		sbQuery.append(" regex(str(?searchLabel),\"^" + labelLike + "$\",\"i\")");
		sbQuery.append(" )");
		sbQuery.append("}");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * Direct rdfs:subClassOf triples only; there is no property path, so subclasses two levels
	 * down are found only if the store infers them.
	 */
	public static String generateSubclassesQuery(String sessionId, String classUri) {
		checkIri(classUri);
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT distinct ?subclassUri ");

		sbQuery.append("  WHERE { ");
		
		sbQuery.append("?subclassUri " + "<" + RDFS.subClassOf + ">" + " " + "<"
				+ classUri + ">. ");
		
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * Mirror of generateSubclassesQuery: one step upward through rdfs:subClassOf.
	 */
	public static String generateSuperclassesQuery(String sessionId, String classUri) {
		checkIri(classUri);
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT distinct ?superclassUri ");

		sbQuery.append("  WHERE { ");
		
		sbQuery.append("<" + classUri + ">" + " " + "<" + RDFS.subClassOf + ">" + " ?superclassUri. ");
		
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * Lists every rdfs:domain stated for prop; a property with several domains yields several
	 * rows.
	 */
	public static String generatePropsDomainsQuery(String prop) {
		checkIri(prop);
		StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT distinct ?typeUri ");

		sbQuery.append("  WHERE { ");

		sbQuery.append("<" + prop + ">" + " " + "<" + RDFS.domain + ">"
				+ " ?typeUri. ");

		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * Lists every rdfs:range stated for prop, in the same shape as generatePropsDomainsQuery.
	 */
	public static String generatePropsRangesQuery(String prop) {
		checkIri(prop);

StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT distinct ?typeUri ");

		sbQuery.append("  WHERE { ");

		sbQuery.append("<" + prop + ">" + " " + "<" + RDFS.range + ">"
				+ " ?typeUri. ");

		sbQuery.append("  } ");

Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * Direct rdfs:subPropertyOf children of prop, one step only.
	 */
	public static String generateSubProperties(String prop) {
		checkIri(prop);
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT distinct ?subpropUri ");

		sbQuery.append("  WHERE { ");
		
		sbQuery.append("?subpropUri " + "<" + RDFS.subPropertyOf + ">" + " " + "<"
				+ prop + ">. ");
		
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());
		return sbQuery.toString();
	}

	/**
	 * The result variable is named ?subpropUri, although it holds super-properties of prop, so
	 * code reading the results must ask for that name.
	 */
	public static String generateSuperProperties(String prop) {
		checkIri(prop);
StringBuffer sbQuery = new StringBuffer();

		sbQuery.append("SELECT distinct ?subpropUri ");

		sbQuery.append("  WHERE { ");
		
		sbQuery.append("<" + prop + ">" + " " + "<" + RDFS.subPropertyOf + ">"
				+ " ?subpropUri. ");
		
		sbQuery.append("  } ");

		Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO,
				sbQuery.toString());
		return sbQuery.toString();
	}

}
