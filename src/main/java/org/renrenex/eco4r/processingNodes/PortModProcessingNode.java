/*
 * Moves the aggregation and resource map URIs of an ORE resource map onto port 8080 by rewriting
 * its RDF/XML text and parsing that text into a new map. run collects the subjects of
 * ore:aggregates and the objects of ore:isDescribedBy from a Jena model built from the map,
 * rewrites their complete occurrences in the raw serialisation, and builds the new map under the
 * rewritten map URI. The result is null when an exception occurs before the new map is created.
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
import org.renrenex.eco4r.postprocessing.ProcessingNode;

public class PortModProcessingNode implements ProcessingNode {

    private static Logger logger = Logger.getLogger(PortModProcessingNode.class);

    /** The scheme and host of an absolute URI, then its port if it has one. */
    private static final String HOST_AND_PORT = "^([^:/?#]+://[^/?#]+?)(:\\d*)?(?=[/?#]|$)";

    /**
     * Set by run and reused by reInitModel.
     */
    private ResourceMap rem;
    private Model model;
    /**
     * Aggregation URI of the last map passed to run, exposed through getAggURI.
     */
    private URI aggURI;

    @Override
    public ResourceMap run(ResourceMap rem) {

        logger.info("Performing Processing Node: " + PortModProcessingNode.class);
        ResourceMap newRem = null;
        try {
            this.rem = rem;
            setAggURI(this.rem.getAggregation().getURI());

            initModel(this.rem);

            // The raw serialisation is the text that gets rewritten; the parsed model is used only
            // to find which URIs to rewrite.
            String remStr = getRemSerialization(this.rem);
            List<String> toBeModified = getAggAndRemUris(this.rem);

            for (String aggOrRemUriStr : toBeModified) {
                URI uri = new URI(aggOrRemUriStr);
                // Only the port changes, or is added where the URI has a host but no port.
                String newStr = uri.toString().replaceFirst(HOST_AND_PORT, "$1:8080");
                // Only occurrences followed by a double quote are replaced. This targets complete
                // attribute values in the RDF/XML and leaves longer URIs that merely start with
                // the same text unchanged. The URI string is matched as plain text.
                remStr = remStr.replace(aggOrRemUriStr + "\"", newStr + "\"");
            }

            // The resource map URI gets its new port the same way as the URIs in the loop.
            String newRemURIStr = this.rem.getURI().toString().replaceFirst(HOST_AND_PORT, "$1:8080");
            URI newRemURI = new URI(newRemURIStr);
            newRem = OREFactory.createResourceMap(newRemURI);
            // The rewritten RDF/XML is parsed into the new map; if addRDF throws, that partly
            // filled map is still returned.
            newRem.addRDF(remStr, "RDF/XML");
        } catch (OREException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        logger.info("Processing Node: " + PortModProcessingNode.class + " finished!");
        return newRem;
    }

    /**
     * Lists, without duplicates and in model order, the subjects of ore:aggregates statements and
     * the objects of ore:isDescribedBy statements, which in ORE are aggregations and their
     * resource maps. An object's toString is used, which for a URI resource is its URI.
     */
    private List<String> getAggAndRemUris(ResourceMap rem) {
        List<String> aggAndRemURIs = new ArrayList<>();
        Model model = this.initModel(rem);
        StmtIterator iter = model.listStatements();
        Statement stmt;
        Resource subject;
        Property prop;
        RDFNode object;
        String subjStr;
        String objStr;
        while (iter.hasNext()) {
            stmt = iter.nextStatement();
            subject = stmt.getSubject();
            prop = stmt.getPredicate();
            object = stmt.getObject();

            if (prop.toString().compareTo("http://www.openarchives.org/ore/terms/aggregates") == 0) {
                subjStr = subject.getURI();
                if (!aggAndRemURIs.contains(subjStr)) {
                    aggAndRemURIs.add(subjStr);
                }
            }

            if (prop.toString().compareTo("http://www.openarchives.org/ore/terms/isDescribedBy") == 0) {
                objStr = object.toString();
                if (!aggAndRemURIs.contains(objStr)) {
                    aggAndRemURIs.add(objStr);
                }
            }

        }
        return aggAndRemURIs;
    }

    /**
     * Returns an empty string when serialisation fails, so the loop in run then finds nothing to
     * rewrite.
     */
    private String getRemSerialization(ResourceMap rem) {
        ORESerialiser serialiser;
        String ser = "";
        try {
            serialiser = ORESerialiserFactory.getInstance("RDF/XML");
            ResourceMapDocument remDoc = serialiser.serialiseRaw(rem);
            ser = remDoc.getSerialisation();
        } catch (ORESerialiserException e) {
            e.printStackTrace();
        }
        return ser;
    }

    /**
     * Stores the parsed model in the field and returns it, since Jena's read returns the model it
     * was called on; returns null if serialisation fails, leaving the field unchanged.
     */
    private Model initModel(ResourceMap rem) {
        ORESerialiser serialiser;
        Model model = null;
        try {
            serialiser = ORESerialiserFactory.getInstance("RDF/XML");
            ResourceMapDocument remDoc = serialiser.serialise(rem);
            String remString = remDoc.toString();
            InputStream is = new ByteArrayInputStream(remString.getBytes("UTF-8"));
            this.model = ModelFactory.createDefaultModel();
            model = this.model.read(is, null);
        } catch (ORESerialiserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Needs an earlier run so that model and rem are set.
     */
    public void reInitModel() {
        this.model.close();
        this.initModel(rem);
    }

    public URI getAggURI() {
        return aggURI;
    }

    public void setAggURI(URI aggURI) {
        this.aggURI = aggURI;
    }

}
