/*
 * Moves each datastream of an ORE resource map onto a "/content" sub-resource. Every URI object
 * containing "/datastreams/" is replaced, wherever it appears as an object, by the same URI with
 * "/content" appended, and statements with the datastream as subject move to the new URI. Edits go
 * directly to this.rem's aggregation; the Jena model is a re-parsed RDF/XML copy used only for
 * reading, and reInitModel after each step keeps it in step with the map. run sets rem and builds
 * the model, so it must come before any helper.
 */
package org.renrenex.eco4r.processingNodes;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dspace.foresite.OREException;
import org.dspace.foresite.OREFactory;
import org.dspace.foresite.ORESerialiser;
import org.dspace.foresite.ORESerialiserException;
import org.dspace.foresite.ORESerialiserFactory;
import org.dspace.foresite.ResourceMap;
import org.dspace.foresite.ResourceMapDocument;
import org.dspace.foresite.Triple;
import org.renrenex.eco4r.postprocessing.ProcessingNode;

public class DS2DSConentProcessingNode implements ProcessingNode {
	private static Logger logger = Logger
			.getLogger(DS2DSConentProcessingNode.class);
	private ResourceMap rem;
	private Model model;
	/**
	 * Datastream URIs found once at the start of run; every later pass uses this list even though
	 * the map changes.
	 */
	private List<URI> allDSs = new ArrayList<URI>();

	@Override
	public ResourceMap run(ResourceMap rem) {
		this.rem = rem;
		initModel();
		// Collected from the model built just above, so it reflects the map as passed in.
		this.allDSs = getAllDSs();
		logger.info("Performing Processing Node: "
				+ DS2DSConentProcessingNode.class);
		doDS2DSContent();
		logger.info("Processing Node: " + DS2DSConentProcessingNode.class
				+ " finished!");
		// The model is re-read once more here, so getModel reflects the rewritten map.
		reInitModel();
		return this.rem;
	}

	// Redirects every datastream reference and statement to its "/content" resource
	private void doDS2DSContent() {

		// this.model is re-read after each step, so a statement between two datastreams is
		// redirected at both ends. Only the datastreams listed on entry are handled, so no URI gets
		// the suffix twice.
		for (URI ds : this.allDSs) {
			handleDSAsObject(ds);
			reInitModel();
			handleDSAsSubject(ds);
			reInitModel();

		}

	}

	/**
	 * Moves each statement whose subject is ds onto the subject ds plus /content; for example, a
	 * URI ending in /datastreams/DC becomes one ending in /datastreams/DC/content. Edits go to
	 * this.rem while the model copy is iterated, so the iterator is not disturbed.
	 */
	private void handleDSAsSubject(URI ds) {
		StmtIterator iter = model.listStatements(
				model.getResource(ds.toString()), null, (RDFNode) null);
		try {
			URI newDSURI = new URI(ds.toString() + "/content");
			while (iter.hasNext()) {
				Statement stmt = iter.nextStatement();
				Property prop = stmt.getPredicate();
				RDFNode obj = stmt.getObject();
				// Statements with an anonymous object are left on the old subject.
				if (!obj.isAnon()) {
					if (obj.isResource()) {
						URI objURI = new URI(obj.asResource().getURI());
						addTriple(newDSURI, new URI(prop.getURI()), objURI);
						removeTriple(ds, new URI(prop.getURI()), objURI);

					}
					if (obj.isLiteral()) {
						String objStr = obj.asLiteral().getString();
						addTriple(newDSURI, new URI(prop.getURI()), objStr);
						removeTriple(ds, new URI(prop.getURI()), objStr);
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites every statement whose object equals ds so that it points at ds plus /content,
	 * keeping subject and predicate.
	 */
	private void handleDSAsObject(URI ds) {
		StmtIterator iter = this.model.listStatements();
		try {
			while (iter.hasNext()) {
				Statement stmt = iter.nextStatement();
				Resource subj = stmt.getSubject();
				Property prop = stmt.getPredicate();
				RDFNode obj = stmt.getObject();
				// Statements with an anonymous subject stay on the old datastream URI.
				if (!obj.isAnon() && !subj.isAnon()) {
					if (obj.isResource()) {
						URI objURI = new URI(obj.asResource().getURI());
						// The suffixed URI is built for every resource object but used only when
						// the object matches ds.
						URI newObjURI = new URI(objURI.toString() + "/content");
						if (objURI.compareTo(ds) == 0) {
							addTriple(new URI(subj.getURI()), new URI(prop
									.getURI()), newObjURI);
							removeTriple(new URI(subj.getURI()), new URI(prop
									.getURI()), objURI);
						}
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A datastream is any URI object whose text contains "/datastreams/"; each URI is listed once.
	 */
	private List<URI> getAllDSs() {
		List<URI> allDSs = new ArrayList<URI>();
		StmtIterator iter = this.model.listStatements();
		try {
			while (iter.hasNext()) {
				Statement stmt = iter.nextStatement();
				RDFNode obj = stmt.getObject();
				// isURIResource excludes blank nodes and literals, so a literal that merely
				// contains the text is not listed.
				if (obj.isURIResource() && obj.toString().contains("/datastreams/")) {
					URI ds = new URI(obj.asResource().getURI());
					if (!allDSs.contains(ds)) {
						allDSs.add(ds);
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return allDSs;
	}
	
	/**
	 * All four add and remove helpers edit this.rem's aggregation directly; the model sees the
	 * change only after reInitModel.
	 */
	private void addTriple(URI subject, URI predicate, URI object) {
		try {
			Triple tr = OREFactory.createTriple(subject, predicate, object);
			this.rem.getAggregation().addTriple(tr);
		} catch (OREException e) {
			e.printStackTrace();
		}
	}
	private void addTriple(URI subject, URI predicate, String value) {
		try {
			Triple tr = OREFactory.createTriple(subject, predicate, value);
			this.rem.getAggregation().addTriple(tr);
		} catch (OREException e) {
			e.printStackTrace();
		}
	}
	
	private void removeTriple(URI subject, URI predicate, URI object) {
		try {
			Triple tr = OREFactory.createTriple(subject, predicate, object);
			this.rem.getAggregation().removeTriple(tr);
		} catch (OREException e) {
			e.printStackTrace();
		}
	}

	private void removeTriple(URI subject, URI predicate, String value) {
		try {
			Triple tr = OREFactory.createTriple(subject, predicate, value);
			this.rem.getAggregation().removeTriple(tr);
		} catch (OREException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the model and parses this.rem again; it is called after each step and once more at
	 * the end of run.
	 */
	public void reInitModel() {
		this.model.close();
		initModel();
	}

	/**
	 * Serialises this.rem to RDF/XML and parses it into a new Jena model; on a serialisation
	 * failure this.model keeps its previous value.
	 */
	private void initModel() {
		try {
			ORESerialiser serialiser = ORESerialiserFactory
					.getInstance("RDF/XML");
			ResourceMapDocument remDoc = serialiser.serialise(this.rem);
			String remString = remDoc.toString();

			InputStream is = new ByteArrayInputStream(
					remString.getBytes("UTF-8"));
			this.model = ModelFactory.createDefaultModel();
			this.model.read(is, null);

		} catch (ORESerialiserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public ResourceMap getRem() {
		return this.rem;
	}

	public void setRem(ResourceMap rem) {
		this.rem = rem;
	}

	public Model getModel() {
		return this.model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

}
