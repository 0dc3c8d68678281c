/*
 * Opens a dba session, binds it to the data graph named in the virtuoso resource bundle, and
 * creates a thing for each argument. It then refreshes the search labels and prints each match for
 * the first argument's first word, with its label and type URIs, before destroying the session.
 */
import java.util.ResourceBundle;

import de.dfki.km.pimo.api.PimoResource;
import de.dfki.pimo.virt.impl.VirtuosoOntoService;
import de.dfki.pimo.virt.impl.VirtuosoSession;

/**
 * Creates a thing for each label given, then searches for the first label's first word.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Usage: java -cp <classpath> example/Example.java <label> [<label> ...]");
			return;
		}
		VirtuosoOntoService service = new VirtuosoOntoService();
		String session = service.createSession("dba", "dba");
		service.setSessionParameter(session, VirtuosoSession.SPR_JENA_NAMED_MODEL,
				ResourceBundle.getBundle("virtuoso").getString(VirtuosoSession.SPR_DATA_GRAPHS));
		for (String label : args)
			System.out.println("Created " + service.createNewThing(session, label) + " " + label);
		service.updateSearchLabels(session);

		// For the argument "  red pen", trim gives "red pen", the split gives "red" and the
		// pattern becomes "red*".
		String labelLike = args[0].trim().split("\\s+")[0] + "*";
		System.out.println("Search for " + labelLike + ":");
		for (PimoResource res : service.searchForResourcesWithLabelLike(session, labelLike, 0, 0)) {
			StringBuilder types = new StringBuilder();
			for (PimoResource type : res.getTypes())
				types.append(" ").append(type.getUri());
			System.out.println(res.getUri() + " \"" + res.getLabel() + "\" types:" + types);
		}
		service.destroySession(session);
	}
}
