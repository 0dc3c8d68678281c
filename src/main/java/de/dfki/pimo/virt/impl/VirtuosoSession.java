package de.dfki.pimo.virt.impl;

import org.apache.jena.rdf.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import virtuoso.jena.driver.VirtDataset;
import virtuoso.jena.driver.VirtGraph;
import virtuoso.jena.driver.VirtModel;

/**
 * Holds the connection settings and label configuration for one client session. setProps must be
 * called before any getter is used, because all fields are derived from the properties in
 * initialize().
 */
public class VirtuosoSession
{
	public static final String SPR_DATA_GRAPHS  	= "data.graphs";
	public static final String SPR_SEARCH_LABEL 	= "search.label";
	public static final String SPR_SUPPORTED_LANGS  = "supported_langs";
	public static final String SPR_LABEL  			= "property.label";
	public static final String SPR_VIRT_URL  		= "virtuoso.url";
	public static final String SPR_VIRT_USER 		= "virtuoso.user";
	public static final String SPR_VIRT_PASSWD 		= "virtuoso.passwd";
	public static final String SPR_VIRT_RULE_SET 	= "virtuoso.ruleset";
	public static final String SPR_JENA_NAMED_MODEL = "jena.namedModel";

	private String sessionID;
	/**
	 * This field is never assigned in this class.
	 */
	public String NG_CORE;

	VirtDataset _dataSet;
	private TreeMap<String, String> labelPropsUris;
	private List<String> langs;
	private List<String> dataGraphs;
	private String searchLabel = null;

	private String url 		= null;
	private String passwd 	= null;
	private String login 	= null;
	private String ruleSet 	= null;
	private String currentNamedModel = null;

	private boolean valid = false;
	private Properties props;

	public VirtuosoSession()
	{
	}

	public VirtuosoSession(String sessionID)
	{
		this.sessionID = sessionID;			
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getSessionID()
	{
		return this.sessionID;
	}

	public Map<String, String> getLabelPropsUris()
	{
		return labelPropsUris;
	}

	public List<String> getLangs() 
	{
		return langs;
	}

	public String getSearchLabel() 
	{
		return searchLabel;
	}

	public List<String> getDataGraphs() {
		return dataGraphs;
	}

	/**
	 * Builds a new VirtDataset on every call, so named models added to one returned data source
	 * are not seen by the next call. Reading from all graphs makes unqualified queries span every
	 * graph.
	 */
	public VirtDataset getDataSet()
	{
	    // a fresh data source is created on every call
	    _dataSet = new VirtDataset (url, login, passwd);
	    _dataSet.setRuleSet(ruleSet);
	    _dataSet.setReadFromAllGraphs(true);
		return _dataSet;
	}

	public Model getNamedModel()
	{
		return getNamedModel(currentNamedModel);
	}

	/**
	 * containsNamedModel asks the server whether the graph holds triples yet; the model always
	 * reads through a VirtGraph of its own, which the caller's close releases, so the data set is
	 * closed here. The graph has no inference rule set, because under a rule set a find whose
	 * object is a literal matches nothing.
	 */
	public Model getNamedModel(String namedGraphUri)
	{
		Model model = null;
		VirtDataset ds = getDataSet();
		
		if(!ds.containsNamedModel(namedGraphUri))
		{
			model = new VirtModel(new VirtGraph(namedGraphUri, url, login, passwd));
			ds.addNamedModel(namedGraphUri, model);
		}
		else
		{
			model = new VirtModel(new VirtGraph(namedGraphUri, url, login, passwd));
		}
		ds.close();
		return model;
	}

	/**
	 * Reads all settings from props, which must not be null or a NullPointerException is thrown.
	 * Missing keys fall back to local defaults, and an empty user or password is used when none is
	 * set.
	 */
	public void initialize()
	{
		url = props.getProperty(SPR_VIRT_URL, "jdbc:virtuoso://localhost:1111");
		login = props.getProperty(SPR_VIRT_USER, "");
		passwd = props.getProperty(SPR_VIRT_PASSWD, "");
	    ruleSet = props.getProperty(SPR_VIRT_RULE_SET, "adiwa_globus"); 
		labelPropsUris = new TreeMap<String, String>();
		// entries are "propertyUri,key" separated by ';'; the map is keyed by key
		String labelPropsUrisList = props.getProperty(SPR_LABEL, 
				"http://www.ontology.example/ontologies/2010/10/ProductCatalog.owl#orderNr,l0orderNr;" +
				"http://www.w3.org/2000/01/rdf-schema#label,l1rdfsLabel;" +
				"http://www.w3.org/2008/05/skos#prefLabel,l2prefLabel;" +
				"http://www.w3.org/2008/05/skos#altLabel,l3altLabel;");
		if(labelPropsUrisList!=null)
		{
			StringTokenizer st = new StringTokenizer(labelPropsUrisList, ";");
			while(st.hasMoreTokens())
			{
				String uri = st.nextToken();
				// Each entry needs exactly one comma; "uri,key" goes in as key -> uri. A malformed
				// entry stops initialization with a RuntimeException, and a repeated key keeps the
				// last uri. The TreeMap orders the keys, so the l0..l3 prefixes fix the order of
				// the label properties.
				String parts[] = uri.split(",");
				if(parts.length != 2)
					throw new RuntimeException("Wrong parameter " + uri);
				labelPropsUris.put(parts[1], parts[0]);
			}
		}
		
		langs = new ArrayList<String>();
		// Tokens are kept verbatim, including "!", and empty tokens are skipped.
		String langsList = props.getProperty(SPR_SUPPORTED_LANGS, "de,en,!");
		if(langsList!=null)
		{
			StringTokenizer st = new StringTokenizer(langsList, ",");
			while(st.hasMoreTokens())
			{
				langs.add(st.nextToken());
			}
		}

		searchLabel = props.getProperty(SPR_SEARCH_LABEL, "http://www.w3.org/2008/05/skos#hiddenLabel");
		currentNamedModel = props.getProperty(SPR_JENA_NAMED_MODEL);
		dataGraphs = new ArrayList<String>();

		String dataGraphList = props.getProperty(SPR_DATA_GRAPHS);
	    if (dataGraphList != null) {
	    	// Unlike the tokenizer above, split keeps empty entries between commas, so "a,,b" adds
	    	// an empty graph name.
	    	String[] graphs = dataGraphList.split(",");
	    	for (int i=0; i < graphs.length; i++) {	    	
	    		dataGraphs.add(graphs[i]);
	    	}
		}

	}

	public void setProps(Properties props)
	{
		this.props = props;
		initialize();
	}

	public Properties getProps() {
		return props;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}

	public String getCurrentNamedModel() {
		return currentNamedModel;
	}

	public void setCurrentNamedModel(String currentNamedModel) {
		this.currentNamedModel = currentNamedModel;
	}

	public String getLogin() {
		return login;
	}

}
