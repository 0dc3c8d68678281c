/*
 * Holds one shared in-process store: a map of resources keyed by URI, plus seven separate
 * key-to-value caches reached through getters. Callers build the keys, fill the caches and remove
 * entries themselves. Nothing here bounds their size.
 */
package de.dfki.pimo.virt.impl;

import java.util.HashMap;

import de.dfki.km.pimo.api.PimoResource;

/**
 * Keeps the resources read so far by URI, and the results of the service's reads by key.
 */
public class DataCenter {

	/**
	 * A result cache by key; an entry stays until it is removed.
	 */
	public static class Cache {
		/**
		 * getEntry returns null both for a missing key and for a key stored with a null value, so
		 * the two cannot be told apart.
		 */
		private HashMap<String, Object> entries = new HashMap<String, Object>();

		public Object getEntry(String key) {
			return entries.get(key);
		}

		public void putEntry(String key, Object value) {
			entries.put(key, value);
		}

		public void remove(String key) {
			entries.remove(key);
		}
	}

	/**
	 * Made on the first getInstance call and kept afterwards, so every later call returns the same
	 * object.
	 */
	private static DataCenter _instance = null;

	private HashMap<String, PimoResource> resources = new HashMap<String, PimoResource>();
	/**
	 * One cache per kind of read, so a key built for one lookup cannot collide with the same
	 * string used by another.
	 */
	private Cache pimoObjectPropValCache = new Cache();
	private Cache pimoSubjPropCache = new Cache();
	private Cache pimoPropLitCache = new Cache();
	private Cache pimoPropLitValCache = new Cache();
	private Cache pimoObjectPropCache = new Cache();
	private Cache pimoIncomingPropCache = new Cache();
	private Cache pimoSearchCache = new Cache();

	protected DataCenter() {
	}

	public static DataCenter getInstance() {
		if (_instance == null)
			_instance = new DataCenter();
		return _instance;
	}

	public PimoResource getResource(String uri) {
		return resources.get(uri);
	}

	/**
	 * Replaces any earlier resource with the same URI; the map holds the object itself, so later
	 * changes to it show up for readers.
	 */
	public void addResource(PimoResource resource) {
		resources.put(resource.getUri(), resource);
	}

	public void removeResource(String uri) {
		resources.remove(uri);
	}

	public Cache getPimoObjectPropValCache() {
		return pimoObjectPropValCache;
	}

	public Cache getPimoSubjPropCache() {
		return pimoSubjPropCache;
	}

	public Cache getPimoPropLitCache() {
		return pimoPropLitCache;
	}

	public Cache getPimoPropLitValCache() {
		return pimoPropLitValCache;
	}

	public Cache getPimoObjectPropCache() {
		return pimoObjectPropCache;
	}

	public Cache getPimoIncomingPropCache() {
		return pimoIncomingPropCache;
	}

	public Cache getPimoSearchCache() {
		return pimoSearchCache;
	}
}
