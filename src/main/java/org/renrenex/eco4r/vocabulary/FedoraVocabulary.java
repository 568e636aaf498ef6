package org.renrenex.eco4r.vocabulary;

/**
 * Fedora datastream ids used by the processing nodes.
 */
public class FedoraVocabulary {

	/**
	 * Ids of the metadata datastreams that every repository object carries.
	 */
	public static final String[] DIPP_METADATA_IDS = { "DC", "RELS-EXT" };

}
