/*
 * Builds an OAI-ORE resource map for one repository object by calling the repository's REST
 * interface, then passes the map through a configurable chain of processing nodes. The constructor
 * reads the base URL, the credentials and the node class names once. generateResourceMap reads the
 * object profile for the creation date, builds the aggregation, and describes the object and then
 * each constituent it names, so constituents become aggregated resources one level deep. describe
 * draws on three sources per object: DC XML, RELS-EXT RDF parsed by Jena, and the datastream
 * profiles. Every request goes through open with the same Basic authorization header, and XML read
 * failures come back as null.
 */
package org.renrenex.eco4r.main;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.dspace.foresite.Agent;
import org.dspace.foresite.Aggregation;
import org.dspace.foresite.OREException;
import org.dspace.foresite.OREFactory;
import org.dspace.foresite.OREResource;
import org.dspace.foresite.ResourceMap;
import org.renrenex.eco4r.postprocessing.ProcessingNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the resource map of a Fedora object from the repository's REST API and runs the
 * configured processing nodes on it.
 */
public class ResourceMapGenerator {
	private static Logger logger = Logger.getLogger(ResourceMapGenerator.class);

	private static final String DC = "http://purl.org/dc/elements/1.1/";
	/**
	 * Prefix of repository-internal URIs; toObjectURL and the constituent pid extraction strip
	 * exactly its length.
	 */
	private static final String FEDORA = "info:fedora/";
	/**
	 * RELS-EXT objects of this predicate are collected as constituent pids and then described as
	 * aggregated resources.
	 */
	private static final String HAS_CONSTITUENT = "info:fedora/fedora-system:def/relations-external#hasConstituent";
	/**
	 * Predicate linking an object to each of its datastream URIs.
	 */
	private static final String DISSEMINATES = "info:fedora/fedora-system:def/view#disseminates";
	/**
	 * Each name in DS_PROPERTIES is appended to this prefix to form a datastream property
	 * predicate.
	 */
	private static final String DS_PROPERTY = "info:fedora/fedora-system:def/foxml#datastream/";
	/** Datastream property names, each followed by the profile element it is read from. */
	private static final String[] DS_PROPERTIES = { "MIMEType", "dsMIME", "size", "dsSize",
			"state", "dsState", "checksum", "dsChecksum", "checksumType", "dsChecksumType",
			"controlGroup", "dsControlGroup", "versionable", "dsVersionable" };

	/**
	 * Base of every request URL; objectURL appends "/objects/" and the pid directly, so base B and
	 * pid dipp:1 give B/objects/dipp:1.
	 */
	private String baseURL;
	/**
	 * Complete Authorization header value, computed once so open can attach it to every request.
	 */
	private String authorization;
	/**
	 * Kept in the order listed in processingNodes; generateResourceMap creates a fresh instance of
	 * each on every call.
	 */
	private List<String> nodeClassNames = new ArrayList<String>();

	/**
	 * Reads generator.properties in the given directory: fedora.url, fedora.user,
	 * fedora.password and the comma separated processingNodes class names, run in that order.
	 */
	public ResourceMapGenerator(String path) {
		// If the file cannot be read, the stack trace is printed and construction goes on with
		// empty properties, so each later getProperty returns null or its default.
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(path, "generator.properties"))) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.baseURL = props.getProperty("fedora.url");
		// HTTP Basic scheme: user and password joined by a colon, encoded as UTF-8 bytes, then
		// Base64.
		String credentials = props.getProperty("fedora.user") + ":"
				+ props.getProperty("fedora.password");
		this.authorization = "Basic "
				+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		// The empty default splits into one empty piece, which the emptiness check drops; trimming
		// allows spaces after commas, so "a.B, c.D," gives a.B and c.D.
		for (String name : props.getProperty("processingNodes", "").split(",")) {
			if (!name.trim().isEmpty()) {
				this.nodeClassNames.add(name.trim());
			}
		}
	}

	/**
	 * Returns the processed resource map of the object, or null when the object cannot be read.
	 */
	public ResourceMap generateResourceMap(String pid) {
		logger.info("Generating resource map for " + pid);
		// The profile is fetched first; when it cannot be read, for example because the request
		// fails for an absent object, null is returned before any map is built.
		Document profile = readXml(objectURL(pid) + "?format=xml");
		if (profile == null) {
			return null;
		}
		try {
			// The aggregation URI is the object's REST URL, and the map's URI is that URL plus
			// /rem.rdf.
			URI aggURI = new URI(objectURL(pid));
			Aggregation agg = OREFactory.createAggregation(aggURI);
			ResourceMap rem = agg.createResourceMap(new URI(aggURI + "/rem.rdf"));
			// The creation date is the first objCreateDate element found in the profile, parsed as
			// an ISO-8601 instant.
			agg.setCreated(Date.from(Instant.parse(childText(profile.getDocumentElement(),
					"objCreateDate"))));
			// The constituents are described too, but their own constituents are not followed.
			for (String constituent : describe(agg, pid)) {
				// Each constituent is registered under its own REST URL, and the pids that
				// describe returns for it are discarded, which is what stops the walk at one
				// level.
				describe(agg.createAggregatedResource(new URI(objectURL(constituent))),
						constituent);
			}
			// Nodes run in configuration order, each receiving the map the previous node returned.
			// A class that cannot be loaded or has no accessible no-argument constructor is
			// skipped after printing its stack trace, and the remaining nodes still run.
			for (String name : this.nodeClassNames) {
				try {
					ProcessingNode node = (ProcessingNode) Class.forName(name)
							.getDeclaredConstructor().newInstance();
					rem = node.run(rem);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			}
			return rem;
		} catch (OREException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Reached after an OREException or URISyntaxException anywhere above; the partly built map
		// is discarded.
		return null;
	}

	/**
	 * Adds the object's DC, RELS-EXT and datastream statements to the resource and returns the
	 * pids of its constituents.
	 */
	private List<String> describe(OREResource res, String pid) throws OREException,
			URISyntaxException {
		// Subject for the DC and datastream statements; RELS-EXT subjects come from the RDF
		// itself.
		URI uri = res.getURI();
		// A missing or unparsable DC datastream skips only this part; RELS-EXT and the datastreams
		// are still read.
		Document dc = readXml(objectURL(pid) + "/datastreams/DC/content");
		if (dc != null) {
			NodeList elements = dc.getDocumentElement().getChildNodes();
			for (int i = 0; i < elements.getLength(); i++) {
				Node element = elements.item(i);
				// Only element children in the DC namespace count, so whitespace text nodes and
				// elements from other namespaces are passed over.
				if (element.getNodeType() != Node.ELEMENT_NODE || !DC.equals(element.getNamespaceURI())) {
					continue;
				}
				// dc:creator becomes an ORE agent named by the trimmed text rather than a triple.
				// Every other DC element becomes a literal triple whose predicate is the DC
				// namespace followed by the local name, for example title.
				if (element.getLocalName().equals("creator")) {
					Agent agent = OREFactory.createAgent();
					agent.addName(element.getTextContent().trim());
					res.addCreator(agent);
				} else {
					res.addTriple(OREFactory.createTriple(uri, new URI(DC + element.getLocalName()),
							element.getTextContent().trim()));
				}
			}
		}

		List<String> constituents = new ArrayList<String>();
		// RELS-EXT is read by Jena as RDF/XML with no base URI; if the request fails, the model
		// stays empty and no relations or constituents are added.
		Model rels = ModelFactory.createDefaultModel();
		try (InputStream in = open(objectURL(pid) + "/datastreams/RELS-EXT/content")) {
			rels.read(in, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		StmtIterator iter = rels.listStatements();
		while (iter.hasNext()) {
			Statement stmt = iter.nextStatement();
			// Subjects and resource objects in info:fedora/ form are rewritten to REST URLs so
			// they match the aggregation's URIs.
			URI subject = new URI(toObjectURL(stmt.getSubject().getURI()));
			URI predicate = new URI(stmt.getPredicate().getURI());
			RDFNode obj = stmt.getObject();
			if (obj.isLiteral()) {
				res.addTriple(OREFactory.createTriple(subject, predicate, obj.asLiteral().getString()));
			} else {
				String objURI = obj.asResource().getURI();
				res.addTriple(OREFactory.createTriple(subject, predicate, new URI(toObjectURL(objURI))));
				// Constituent pids come from the raw object URI with the info:fedora/ prefix
				// stripped, so info:fedora/content:1 gives content:1.
				if (predicate.toString().equals(HAS_CONSTITUENT)) {
					constituents.add(objURI.substring(FEDORA.length()));
				}
			}
		}

		// One listing request with profiles=true supplies all the datastream profiles read below;
		// the wildcard namespace lets any prefix match.
		Document datastreams = readXml(objectURL(pid) + "/datastreams?format=xml&profiles=true");
		if (datastreams != null) {
			NodeList profiles = datastreams.getElementsByTagNameNS("*", "datastreamProfile");
			for (int i = 0; i < profiles.getLength(); i++) {
				Element profile = (Element) profiles.item(i);
				// Datastream URI is the resource URI, then /datastreams/, then the dsID, for
				// example .../content:1/datastreams/PDF.
				URI dsURI = new URI(uri + "/datastreams/" + profile.getAttribute("dsID"));
				res.addTriple(OREFactory.createTriple(uri, new URI(DISSEMINATES), dsURI));
				// DS_PROPERTIES is walked in pairs, with j the predicate suffix and j+1 the
				// profile element, so j=0 reads dsMIME into MIMEType. An absent element still
				// yields a triple, with an empty literal.
				for (int j = 0; j < DS_PROPERTIES.length; j += 2) {
					res.addTriple(OREFactory.createTriple(dsURI, new URI(DS_PROPERTY
							+ DS_PROPERTIES[j]), childText(profile, DS_PROPERTIES[j + 1])));
				}
			}
		}
		return constituents;
	}

	private String objectURL(String pid) {
		return this.baseURL + "/objects/" + pid;
	}

	/**
	 * Writes "info:fedora/x" as the REST URL of x; other URIs stay.
	 */
	private String toObjectURL(String uri) {
		// For example, info:fedora/dipp:1 becomes the base URL plus /objects/dipp:1.
		return uri.startsWith(FEDORA) ? objectURL(uri.substring(FEDORA.length())) : uri;
	}

	/**
	 * Searches all descendants in any namespace and takes the first match in document order,
	 * trimmed; no match gives an empty string, so callers always get a literal.
	 */
	private String childText(Element parent, String localName) {
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	/**
	 * Returns the parsed XML that the URL answers, or null when the call fails.
	 */
	private Document readXml(String url) {
		// Any failure is caught, printed and turned into null: connection, HTTP error status,
		// parser setup or malformed XML.
		try (InputStream in = open(url)) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Callers rely on getNamespaceURI, getLocalName and getElementsByTagNameNS, which need
			// a namespace-aware parse to return namespace data.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private InputStream open(String url) throws IOException {
		// Each call opens a new connection; the caller must close the returned stream, which both
		// callers do with try-with-resources.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Authorization", this.authorization);
		return connection.getInputStream();
	}

}
