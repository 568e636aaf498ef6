package org.renrenex.eco4r;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dspace.foresite.Agent;
import org.dspace.foresite.Aggregation;
import org.dspace.foresite.OREFactory;
import org.dspace.foresite.ORESerialiserFactory;
import org.dspace.foresite.ResourceMap;

/**
 * Builds small resource maps in the shape that ResourceMapGenerator gives, and reads them back.
 */
public class Maps {
	public static final String OBJECTS = "http://localhost:9280/fedora/objects/";
	public static final String DS = "info:fedora/fedora-system:def/foxml#datastream/";
	public static final String DISSEMINATES = "info:fedora/fedora-system:def/view#disseminates";
	public static final String HAS_MODEL = "info:fedora/fedora-system:def/model#hasModel";
	public static final String HAS_CONSTITUENT = "info:fedora/fedora-system:def/relations-external#hasConstituent";
	public static final String TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
	public static final String FABIO = "http://purl.org/spar/fabio/";
	public static final String FRBR = "http://purl.org/vocab/frbr/core#";
	public static final String ORE = "http://www.openarchives.org/ore/terms/";
	public static final String DC = "http://purl.org/dc/elements/1.1/";
	public static final String DCTERMS = "http://purl.org/dc/terms/";

	/** The map of the aggregation OBJECTS + pid, described by its URI + "/rem.rdf". */
	public static ResourceMap map(String pid) throws Exception {
		Aggregation agg = OREFactory.createAggregation(new URI(OBJECTS + pid));
		return agg.createResourceMap(new URI(OBJECTS + pid + "/rem.rdf"));
	}

	public static void link(ResourceMap rem, String s, String p, String o) throws Exception {
		rem.getAggregation().addTriple(OREFactory.createTriple(new URI(s), new URI(p), new URI(o)));
	}

	public static void literal(ResourceMap rem, String s, String p, String o) throws Exception {
		rem.getAggregation().addTriple(OREFactory.createTriple(new URI(s), new URI(p), o));
	}

	/** An aggregated content object with its dc:title; returns its URI. */
	public static String content(ResourceMap rem, String pid, String title) throws Exception {
		rem.getAggregation().createAggregatedResource(new URI(OBJECTS + pid));
		literal(rem, OBJECTS + pid, DC + "title", title);
		link(rem, OBJECTS + pid, HAS_MODEL, OBJECTS + "DiPP:data");
		return OBJECTS + pid;
	}

	/** A datastream that the object disseminates, with its profile's properties; returns its URI. */
	public static String datastream(ResourceMap rem, String object, String dsID, String mime)
			throws Exception {
		String ds = object + "/datastreams/" + dsID;
		link(rem, object, DISSEMINATES, ds);
		String[] properties = { "MIMEType", mime, "size", "12", "state", "A", "checksum", "none",
				"checksumType", "DISABLED", "controlGroup", "X", "versionable", "true" };
		for (int i = 0; i < properties.length; i += 2) {
			literal(rem, ds, DS + properties[i], properties[i + 1]);
		}
		return ds;
	}

	/** The map's statements, read back from the RDF/XML that Main logs. */
	public static Model model(ResourceMap rem) throws Exception {
		Model model = ModelFactory.createDefaultModel();
		model.read(new StringReader(ORESerialiserFactory.getInstance("RDF/XML").serialiseRaw(rem)
				.getSerialisation()), null);
		return model;
	}

	/**
	 * Whether the map holds the statement; o is a URI or a literal's text, and a null part matches
	 * any.
	 */
	public static boolean has(ResourceMap rem, String s, String p, String o) throws Exception {
		Model model = model(rem);
		StmtIterator iter = model.listStatements(s == null ? null : model.getResource(s),
				p == null ? null : model.getProperty(p), (RDFNode) null);
		while (iter.hasNext()) {
			Statement stmt = iter.nextStatement();
			RDFNode node = stmt.getObject();
			if (o == null || o.equals(node.isLiteral() ? node.asLiteral().getLexicalForm()
					: node.asResource().getURI())) {
				return true;
			}
		}
		return false;
	}

	/** The names of the aggregation's creators, sorted. */
	public static List<String> creatorNames(ResourceMap rem) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Agent agent : rem.getAggregation().getCreators()) {
			names.addAll(agent.getNames());
		}
		Collections.sort(names);
		return names;
	}

}
