/*
 * Rewrites a resource map so that its "created" statements become "dateAccepted" statements. run
 * serialises the map to RDF/XML, renames the prefixed tag names as text, and parses the edited
 * text into a new ResourceMap with the same URI. On an OREException it returns null. run also
 * stores the input map, its aggregation URI and a Jena model of it in fields, so reInitModel works
 * only after run.
 */
package org.renrenex.eco4r.processingNodes;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.log4j.Logger;
import org.dspace.foresite.OREException;
import org.dspace.foresite.OREFactory;
import org.dspace.foresite.ORESerialiser;
import org.dspace.foresite.ORESerialiserException;
import org.dspace.foresite.ORESerialiserFactory;
import org.dspace.foresite.ResourceMap;
import org.dspace.foresite.ResourceMapDocument;
import org.renrenex.eco4r.postprocessing.ProcessingNode;

public class DateAcceptedProcessingNode implements ProcessingNode {
	private static Logger logger = Logger.getLogger(DateAcceptedProcessingNode.class);
	private ResourceMap rem;
	private Model model;
	private URI aggURI;
	
	@Override
	public ResourceMap run(ResourceMap rem) {
		logger.info("Performing Processing Node: " + DateAcceptedProcessingNode.class);
		ResourceMap newRem = null;
		try {
			this.rem = rem;
			this.setAggURI(this.rem.getAggregation().getURI());  
			// Fills the model field that reInitModel later closes and rebuilds; the returned model
			// is not used here.
			initModel(this.rem);
			String remStr = getRemSerialization(this.rem);
			// Rename every "created" property to "dateAccepted" in the serialised RDF/XML
			remStr = remStr.replaceAll(":created ", ":dateAccepted " );
			// The first pattern catches opening tags followed by attributes (":created rdf:..."),
			// this one catches closing tags and bare opening tags; unprefixed "created" text is
			// left unchanged.
			remStr = remStr.replaceAll(":created>", ":dateAccepted>" );
			newRem = OREFactory.createResourceMap(this.rem.getURI());
			newRem.addRDF(remStr, "RDF/XML");
			
		} catch (OREException e) {
			e.printStackTrace();
		}
		logger.info("Processing Node: " + DateAcceptedProcessingNode.class + " finished!");
		return newRem;
	}
	
	private String getRemSerialization(ResourceMap rem) {
		// Stays empty if serialising fails, so the caller gets "" rather than null.
		String ser = "";
		try {
			ORESerialiser serialiser = ORESerialiserFactory.getInstance("RDF/XML");
			ResourceMapDocument remDoc = serialiser.serialiseRaw(rem);
			ser = remDoc.getSerialisation();
		} catch (ORESerialiserException e) {
			e.printStackTrace();
		}
		return ser;
	}

	private Model initModel(ResourceMap rem) {
		Model model = null;
		try {
			ORESerialiser serialiser = ORESerialiserFactory.getInstance("RDF/XML");
			ResourceMapDocument remDoc = serialiser.serialise(rem);
			String remString = remDoc.toString();
			InputStream is = new ByteArrayInputStream(remString.getBytes("UTF-8"));
			this.model = ModelFactory.createDefaultModel();
			// Jena's read returns the same model it fills, so the local variable and the field
			// refer to one model.
			model = this.model.read(is, null);
		} catch (ORESerialiserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return model;
	}
	
	public void reInitModel() {
		// Throws NullPointerException if run has not yet set the model.
		this.model.close();
		initModel(this.rem);
	}

	public URI getAggURI() {
		return aggURI;
	}

	public void setAggURI(URI aggURI) {
		this.aggURI = aggURI;
	}
	
}
