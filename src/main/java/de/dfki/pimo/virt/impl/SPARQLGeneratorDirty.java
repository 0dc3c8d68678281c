/*
 * Builds SPARQL query text by joining strings, for lookups against an RDF store: existence checks
 * by triple position, instances and types, property values, the properties a resource or class
 * carries, label searches, and class and property hierarchies. Every IRI passed in by a caller
 * goes through iri(), which rejects characters that would end or break an angle-bracket IRI. The
 * one free-text input goes through literal(), which escapes it for a double-quoted string. Each
 * generator is static, logs the finished query and returns it; only the two label searches read
 * shared state, the search-label property of a session held by VirtuosoSessionManager.
 */
package de.dfki.pimo.virt.impl;

import org.apache.jena.vocabulary.OWL;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SPARQLGeneratorDirty
{
	/**
	 * Characters that may not appear inside <...> in a SPARQL IRI reference, apart from space and
	 * control characters, which iri() checks by code instead.
	 */
	private static final String IRI_FORBIDDEN_CHARS = "<>\"{}|^`\\";

	/**
	 * Returns the argument unchanged when it passes, so it can be used inline while a query is
	 * built; on a bad character it throws IllegalArgumentException carrying the whole input and
	 * does not escape anything.
	 */
	private static String iri(String uri)
	{
		// A null passes through, and the caller's concatenation then writes "<null>" into the
		// query.
		if(uri == null)
			return uri;
		for(int i = 0; i < uri.length(); i++)
		{
			char c = uri.charAt(i);
			if(c <= 0x20 || IRI_FORBIDDEN_CHARS.indexOf(c) >= 0)
				throw new IllegalArgumentException("Invalid IRI: " + uri);
		}
		return uri;
	}

	/**
	 * Walks the value once and copies each character, replacing backslash, both quote kinds and
	 * the five listed control characters with their two-character escapes, so the result can sit
	 * inside a quoted SPARQL string.
	 */
	private static String literal(String value)
	{
		// A null is returned as is, and the caller's concatenation then writes the text null.
		if(value == null)
			return value;
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				// Each input character is handled exactly once, so an added backslash is never
				// escaped again; e.g. the four characters a \ " b become a\\\"b.
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				// Single quotes are escaped too, so the result would also fit a single-quoted
				// literal; the generators here only use double quotes.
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
	 * Selects every object of propUri on uri as ?label, with no DISTINCT and no language filter,
	 * so every stored label value comes back.
	 */
	public static String generateLabelQuery(String sessionId, String uri, String propUri)
	{
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("SELECT ?label");
		sbQuery.append(" WHERE {");
		sbQuery.append(" <" + iri(uri) + "> <" + iri(propUri) + "> ?label");
	    sbQuery.append("}");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	/**
	 * Projects the constant IRI itself: the result is empty when no triple has the resource as
	 * subject, and otherwise DISTINCT leaves a single row.
	 */
	public static String generateSubjectExists(String uri) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT DISTINCT <" + iri(uri) + "> ");
	    sbQuery.append("  WHERE { ");
	    sbQuery.append("<" + iri(uri) + "> ?p ?o");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE, sbQuery.toString());
	    return sbQuery.toString();
	}


	/**
	 * Generate query to check whether URI exists in object position
	 * 
	 * @param uri
	 */
	public static String generateObjectExists(String uri) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT DISTINCT <" + iri(uri) + "> ");
	    sbQuery.append("  WHERE { ");
	    // Same empty-or-one-row shape as generateSubjectExists, with the resource in object
	    // position.
	    sbQuery.append("?s ?p <" + iri(uri) +">");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE, sbQuery.toString());
	    return sbQuery.toString();
	}

	/**
	 * Generate query to check whether URI exists in predicate position
	 * 
	 * @param uri
	 */
	public static String generatePredicateExists(String uri) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT DISTINCT <" + iri(uri) + "> ");
	    sbQuery.append("  WHERE { ");
	    // Same empty-or-one-row shape, with the resource used as the predicate.
	    sbQuery.append("?s <" + iri(uri) +"> ?o ");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE, sbQuery.toString());
	    return sbQuery.toString();
	}

	/**
	 * Generate query to get all instances of a type; paged only if limit is positive
	 * 
	 * @param type
	 */
	public static String generateThingsOfTypeQuery(String type, int offset, int limit) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT ?uri ");
	    sbQuery.append("  WHERE { ");
	    // The vocabulary constants are concatenated directly and are not passed through iri().
	    sbQuery.append("?uri <" + RDF.type +"> <" + iri(type) + ">");
	    sbQuery.append("  } ");
	    // The paging clause is added only for a positive limit, and offset is then written as
	    // given; e.g. offset 20, limit 10 appends OFFSET 20 LIMIT 10, while limit 0 returns every
	    // instance and ignores offset. No ORDER BY is added, so which rows fall on a page follows
	    // the store's own result order.
	    if(limit > 0)
	    {
		    sbQuery.append("  OFFSET " + offset + " LIMIT " + limit);
	    }
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE, sbQuery.toString());
	    return sbQuery.toString();
	}
	
	/**
	 * Generate query to get all types of URI
	 * 
	 * @param uri
	 */
	public static String generateTypesOfThingQuery(String uri) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT DISTINCT ?typeUri ");
	    sbQuery.append("  WHERE { ");
	    // DISTINCT folds repeated type assertions for the resource into one row per type.
	    sbQuery.append("<" + iri(uri) +"> <" + RDF.type + "> ?typeUri");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE, sbQuery.toString());
	    return sbQuery.toString();
	}

	/**
	 * Generate query to get all values of an object property of a resource
	 * 
	 * @param res
	 * @param prop
	 */
	public static String generateObjPropValuesQuery(String res, String prop, int offset, int limit) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT DISTINCT ?uri ");
	    sbQuery.append("  WHERE { ");
	    sbQuery.append("<" + iri(res) +"> <" + iri(prop) + "> ?uri");
	    sbQuery.append("  } ");
	    // Same paging rule as generateThingsOfTypeQuery: only a positive limit adds OFFSET and
	    // LIMIT.
	    if(limit > 0)
	    {
		    sbQuery.append("  OFFSET " + offset + " LIMIT " + limit);
	    }
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	
	/**
	 * Generate query to get all subjects linked to an object through a property
	 * 
	 * @param obj
	 * @param prop
	 */
	public static String generateSubjByObjPropQuery(String obj, String prop) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT ?uri ");
	    sbQuery.append("  WHERE { ");
	    // obj comes first in the signature but is written in object position, after prop.
	    sbQuery.append(" ?uri <" + iri(prop) + "> <" + iri(obj) + ">");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	/**
	 * Generate query to get all values for data properties of URI
	 * 
	 * @param res
	 * @param prop
	 */
	public static String generateDataPropValuesQuery(String res, String prop) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT ?value ");
	    sbQuery.append("  WHERE { ");
	    // Same pattern as generateObjPropValuesQuery, but without DISTINCT or paging; ?value binds
	    // to whatever objects the property has, literal or not.
	    sbQuery.append("<" + iri(res) +"> <" + iri(prop) + "> ?value");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}
	
	/** get all outgoing properties of a resource with object values */
	public static String generateOutgObjPropsQuery(String res) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?p ");
	    sbQuery.append("  WHERE { ");
	    sbQuery.append("<" + iri(res) + "> ?p ?o.");
	    // isIRI keeps only predicates with at least one IRI object, so a property with both IRI
	    // and literal values can appear here and in generateOutgDataPropsQuery as well.
	    sbQuery.append("filter (isIRI(?o))");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	/** get all incoming object properties of a resource */
	public static String generateIncObjPropsQuery(String res) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?p ");
	    sbQuery.append("  WHERE { ");
	    // No filter is needed, since the resource sits in object position as an IRI and the
	    // subject side is left open.
	    sbQuery.append("?s ?p <" + iri(res) + ">.");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	/** get all outgoing data properties of a resource */
	public static String generateOutgDataPropsQuery(String res) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?p ");
	    sbQuery.append("  WHERE { ");
	    sbQuery.append("<" + iri(res) + "> ?p ?o.");
	    // Literal-valued counterpart of generateOutgObjPropsQuery: blank-node and IRI objects are
	    // dropped.
	    sbQuery.append("filter (isLiteral(?o))");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	/**
	 * Counts a property as object-valued when its declared range is a class, judged by the range
	 * having an rdfs:subClassOf triple of its own or being owl:Thing; bif:exists is a Virtuoso
	 * built-in applied to a subquery that selects 1. A property with several ranges is kept if any
	 * one passes, and a property with no declared range is never returned.
	 */
	public static String generateObjPropsWithDomainQuery(String type) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?propUri ");
	    sbQuery.append("  WHERE { ");
	    sbQuery.append("?propUri <" + RDFS.domain + "> <" + iri(type) + ">. ");
	    sbQuery.append("?propUri <" + RDFS.range + "> ?range. ");
	    // E.g. range ex:Person with ex:Person subClassOf ex:Agent passes the first test, range
	    // owl:Thing passes the second, and range xsd:string with no subClassOf triple fails both.
	    sbQuery.append("FILTER ((<bif:exists> (( SELECT (1) WHERE {?range <" + RDFS.subClassOf + "> ?x}))) OR iri(?range)=<"+ OWL.Thing.getURI() +"> ) ");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	/**
	 * Negates the object-property test for each range value, so each (property, range) pair goes
	 * to one side only; a property with one class range and one datatype range still appears in
	 * both results.
	 */
	public static String generateLitPropsWithDomainQuery(String type) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?propUri ");
	    sbQuery.append("  WHERE { ");
	    sbQuery.append("?propUri <" + RDFS.domain + "> <" + iri(type) + ">.");
	    sbQuery.append("?propUri <" + RDFS.range + "> ?range. ");
	    sbQuery.append("FILTER (!(<bif:exists> (( SELECT (1) WHERE {?range <" + RDFS.subClassOf + "> ?x}))) AND !( iri(?range)=<"+ OWL.Thing.getURI() +">) ) ");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}
	
	/** 
	 * search for typical label through the session's search label property
	 * SELECT DISTINCT ?uri 
	 * WHERE{ ?uri <prop> ?searchLabel . FILTER( regex(str(?searchLabel), "^label$", "i")  ) }
	 * 
	 * @param labelLike
	 */
	public static String generateSearchLabelQuery(String sessionId, String labelLike) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?uri ");
	    sbQuery.append(" WHERE {");
	    // The session is looked up while the query is built; for an unknown sessionId getSession
	    // returns null and this line throws NullPointerException. The property comes from the
	    // session's search.label setting, not from the caller.
	    sbQuery.append(" ?uri " + "<" + iri(VirtuosoSessionManager.getInstance().getSession(sessionId).getSearchLabel()) +"> ?searchLabel.");
	    sbQuery.append(" filter (");
	    // Anchored with ^ and $ and matched with flag "i", so the label must match the whole
	    // string form of the value ignoring case; e.g. Foo matches foo and FOO but not Foobar.
	    sbQuery.append(" regex(str(?searchLabel),\"^"+literal(labelLike)+"$\",\"i\")");
	    sbQuery.append(" )");
	    sbQuery.append("}");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	public static String generateSearchLabelWithTypeQuery(String sessionId, String labelLike, String type) 
	{
	    StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?uri ");
	    sbQuery.append(" WHERE {");
	    // The type triple narrows ?uri first; the label match below is the same as in
	    // generateSearchLabelQuery.
	    sbQuery.append(" ?uri <" + RDF.type + "> <" + iri(type) + ">.");
	    sbQuery.append(" ?uri " + "<" + iri(VirtuosoSessionManager.getInstance().getSession(sessionId).getSearchLabel()) +"> ?searchLabel.");
	    sbQuery.append(" filter (");
	    sbQuery.append(" regex(str(?searchLabel),\"^"+literal(labelLike)+"$\",\"i\")");
	    sbQuery.append(" )");
	    sbQuery.append("}");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	/** 
	 * get all direct child classes of a class 
	 * 
	 * @param classUri
	 */
	public static String generateSubclassesQuery(String sessionId, String classUri)
	{
		StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?subclassUri ");
	    sbQuery.append("  WHERE { ");
	    // A single triple pattern with no property path, so only classes that state subClassOf
	    // classUri themselves are returned.
	    sbQuery.append("?subclassUri <" + RDFS.subClassOf + "> <" + iri(classUri) + ">. ");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	/** 
	 * get all direct parent classes of a class
	 *  
	 * @param classUri
	 */
	public static String generateSuperclassesQuery(String sessionId, String classUri)
	{
		StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?superclassUri ");
	    sbQuery.append("  WHERE { ");
	    // Mirror of generateSubclassesQuery: one subClassOf step upward from classUri.
	    sbQuery.append("<" + iri(classUri) + "> <" + RDFS.subClassOf + "> ?superclassUri. ");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	/** 
	 * get domain classes for a property
	 * 
	 * @param prop
	 */
	public static String generatePropsDomainsQuery(String prop)
	{
		StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?typeUri ");
	    sbQuery.append("  WHERE { ");
	    // Each rdfs:domain triple gives one row; a property with none yields an empty result.
	    sbQuery.append("<" + iri(prop) + "> <" + RDFS.domain + "> ?typeUri. ");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE, sbQuery.toString());
	    return sbQuery.toString();
	}
	
	/** 
	 * get range classes for a property
	 * 
	 * @param prop
	 */
	public static String generatePropsRangesQuery(String prop)
	{
		StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?typeUri ");
	    sbQuery.append("  WHERE { ");
	    // Each rdfs:range triple gives one row; a property with none yields an empty result.
	    sbQuery.append("<" + iri(prop) + "> <" + RDFS.range + "> ?typeUri. ");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.FINE, sbQuery.toString());
	    return sbQuery.toString();
	}

	public static String generateSubProperties(String prop)
	{
		StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?subpropUri ");
	    sbQuery.append("  WHERE { ");
	    sbQuery.append("?subpropUri <" + RDFS.subPropertyOf + "> <" + iri(prop) + ">. ");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

	public static String generateSuperProperties(String prop)
	{
		StringBuffer sbQuery = new StringBuffer();
	    sbQuery.append("SELECT distinct ?subpropUri ");
	    sbQuery.append("  WHERE { ");
	    // The result variable is named ?subpropUri here as well, so callers read the same column
	    // for parent properties as for child properties.
	    sbQuery.append("<" + iri(prop) + "> <" + RDFS.subPropertyOf + "> ?subpropUri. ");
	    sbQuery.append("  } ");
	    Logger.getLogger("de.dfki.pimo.virt.impl").log(Level.INFO, sbQuery.toString());
	    return sbQuery.toString();
	}

}
