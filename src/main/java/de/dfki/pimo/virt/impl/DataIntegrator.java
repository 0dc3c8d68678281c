/*
 * Rebuilds the search-label property of one named graph in a session's store. It deletes every
 * triple that uses that property, then copies the objects of each configured label property onto
 * it for the same subjects. It commits after each of the two phases.
 */
package de.dfki.pimo.virt.impl;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;

public class DataIntegrator {

	public void updateSearchLabels(String sessionId, String namedGraph) {
		Model model = VirtuosoSessionManager.getInstance()
				.getSession(sessionId).getNamedModel(namedGraph);
		if (model != null) {

			Property prSearchLabel = model.createProperty(VirtuosoSessionManager.getInstance().getSession(sessionId).getSearchLabel());
			
			//first remove all labels
			model.removeAll(null, prSearchLabel, null);
			// The deletion is committed before any copying starts.
			model.commit();

			//copy labels to search label prop
			Statement stmt;
			StmtIterator iter;
			// Only the map's values are read, as property URIs. A subject with three label values
			// across these properties gets three search-label triples.
			for (String uri : VirtuosoSessionManager.getInstance()
					.getSession(sessionId).getLabelPropsUris().values()) {
				iter = model.listStatements(null, model.createProperty(uri),
						(RDFNode) null);
				while (iter.hasNext()) {
					stmt = iter.next();
					model.add(stmt.getSubject(), prSearchLabel,
							stmt.getObject());
					System.out.println("<" + stmt.getSubject() + "> <"
							+ prSearchLabel + "> " + "\"" + stmt.getObject()
							+ "\"");
				}
			}
			model.commit();
			model.close();
		}

	}

}
