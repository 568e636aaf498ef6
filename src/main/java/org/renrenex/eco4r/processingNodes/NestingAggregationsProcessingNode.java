/*
 * Rewrites an OAI-ORE resource map in place so that resources linked by certain FRBR, FaBiO or
 * Fedora dissemination predicates become nested aggregations of the resources they link. run first
 * serialises the map to RDF/XML and parses it into a Jena model, which serves as a snapshot for
 * finding links, while every added or removed triple goes to the map's aggregation instead. The
 * walk starts at the root aggregation, whose children come from the map itself, then follows links
 * recursively, with the passed list recording visited URIs. Each run reassigns rem, model and
 * passed, so one instance holds the state of one map at a time.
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
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.dspace.foresite.AggregatedResource;
import org.dspace.foresite.OREException;
import org.dspace.foresite.OREFactory;
import org.dspace.foresite.ORESerialiser;
import org.dspace.foresite.ORESerialiserException;
import org.dspace.foresite.ORESerialiserFactory;
import org.dspace.foresite.ResourceMap;
import org.dspace.foresite.ResourceMapDocument;
import org.dspace.foresite.Triple;
import org.renrenex.eco4r.postprocessing.ProcessingNode;
import org.renrenex.eco4r.vocabulary.FedoraVocabulary;

public class NestingAggregationsProcessingNode implements ProcessingNode {

    private static Logger logger = Logger.getLogger(NestingAggregationsProcessingNode.class);

    private ResourceMap rem;
    private Model model;
    /**
     * URIs already handled during the current run; consulted before a linked resource is handled
     * in expandResource's inner loop.
     */
    private List<URI> passed;
    /**
     * Subjects that carry a Fedora datastream MIME type statement, recomputed from the model at
     * the start of each run.
     */
    private List<URI> allDatastreams;
    /**
     * The four predicates whose objects count as members of a nested aggregation, set once in the
     * constructor as a fixed-size list; if URI parsing there fails, the field stays null.
     */
    private List<URI> aggregatesRels;

    public NestingAggregationsProcessingNode() {
        try {
            passed = new ArrayList<>();
            allDatastreams = new ArrayList<>();
            aggregatesRels = Arrays.asList(
                    new URI("http://purl.org/spar/fabio/hasManifestation"),
                    new URI("http://purl.org/vocab/frbr/core#exemplar"),
                    new URI("http://purl.org/spar/fabio/hasRepresentation"),
                    new URI("info:fedora/fedora-system:def/view#disseminates"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starting from the aggregation of the given resource map, turns every
     * resource that links further resources via one of the
     * <code>aggregatesRels</code> predicates into a nested aggregation.
     */
    @Override
    public ResourceMap run(ResourceMap rem) {
        this.rem = rem;
        // initModel must precede getAllDSs and the walk, because both read the model built from
        // the map as it is at this point; triples added during the walk do not appear in that
        // model.
        initModel();
        allDatastreams = getAllDSs();
        logger.info("Performing Processing Node: " + NestingAggregationsProcessingNode.class);
        try {
            // Seeding passed with the resource map and the root aggregation keeps the walk from
            // treating either as an ordinary linked resource. passed starts empty on each run, so a
            // reused instance walks every map in full.
            passed = new ArrayList<>();
            passed.add(this.rem.getURI());
            passed.add(this.rem.getAggregation().getURI());
            expandResource(this.rem.getAggregation().getURI());
        } catch (OREException e) {
            // An OREException from the map's accessors is printed and the possibly partly modified
            // map is still returned.
            e.printStackTrace();
        }
        logger.info("Processing Node: " + NestingAggregationsProcessingNode.class + " finished!");
        return this.rem;
    }

    /**
     * This method iterates all aggregated resources. It stops when all nodes
     * were already visited.
     */
    private void expandResource(URI uri) {
        // Trace with root R aggregating A, where A links B by hasManifestation: handleURI(R)
        // returns [A]; A is unvisited, so handleURI(A) makes A an aggregation and returns [B]; A
        // is marked passed and expandResource(B) handles B, which links nothing and yields an
        // empty list.
        List<URI> nextURIs = handleURI(uri);
        // handleURI returns an empty list rather than null, so a resource with no links ends the
        // recursion through an empty loop.
        if (nextURIs != null) {
            for (URI nextURI : nextURIs) {
                if (!passed.contains(nextURI)) {
                    List<URI> nexts = handleURI(nextURI);
                    passed.add(nextURI);
                    if (nexts != null) {
                        for (URI next : nexts) {
                            // expandResource(next) calls handleURI on next without consulting
                            // passed; passed only guards this inner loop, so a resource can be
                            // handled once as next and again if it shows up as an unvisited next
                            // elsewhere.
                            expandResource(next);
                        }
                    }
                }
            }
        } else {
            return;
        }
    }

    /**
     * For the root aggregation, returns its aggregated resources. For any other
     * resource that links further resources via one of the
     * <code>aggregatesRels</code> predicates, the resource is typed as an
     * aggregation, described by "/rem.rdf" and made to aggregate the linked
     * resources. Linked resources whose last path segment is one of
     * <code>FedoraVocabulary.DIPP_METADATA_IDS</code> lose their
     * <code>disseminates</code> link and are typed as metadata.
     *
     * @return the URIs of the resources to visit next
     */
    private List<URI> handleURI(URI uri) {
        List<URI> nexts = new ArrayList<>();
        try {
            // The root aggregation is recognised by URI equality; its children come from the map's
            // aggregated resources rather than from the model, so no predicate filter applies at
            // this level.
            if (rem.getAggregation().getURI().equals(uri)) {
                List<AggregatedResource> ars = rem.getAggregatedResources();
                for (AggregatedResource ar : ars) {
                    URI arURI = ar.getURI();
                    if (!nexts.contains(arURI)) {
                        nexts.add(arURI);
                    }
                }
            } else {
                // Reads the snapshot model, so links added to the map earlier in this run are not
                // seen here.
                List<URI> nextARURIs = getNextARURIs(uri);
                if (nextARURIs != null && nextARURIs.size() > 0) {
                    typeResource(uri, new URI("http://www.openarchives.org/ore/terms/Aggregation"));
                    // The description URI is the resource URI with "/rem.rdf" appended as text,
                    // e.g. "info:fedora/obj:1" gives "info:fedora/obj:1/rem.rdf".
                    addTriple(uri,
                            new URI("http://www.openarchives.org/ore/terms/isDescribedBy"),
                            new URI(uri.toString() + "/rem.rdf"));
                    for (URI nextARURI : nextARURIs) {
                        if (!nexts.contains(nextARURI)) {
                            // Compares the last slash-separated segment, e.g.
                            // "info:fedora/obj:1/X" gives "X", against DIPP_METADATA_IDS; the list
                            // view of the array is rebuilt on every iteration.
                            if (Arrays.asList(FedoraVocabulary.DIPP_METADATA_IDS).contains(
                                    this.getLast(nextARURI.toString(), "/"))) {
                                // Only the disseminates link is removed; if the same resource was
                                // also linked by another of the four predicates, that triple
                                // stays.
                                removeTriple(uri, new URI("info:fedora/fedora-system:def/view#disseminates"),
                                        nextARURI);
                                addTriple(uri, new URI("http://www.openarchives.org/ore/terms/aggregates"),
                                        nextARURI);
                                addTriple(nextARURI,
                                        new URI("http://www.openarchives.org/ore/terms/isAggregatedBy"), uri);
                                typeResource(nextARURI, new URI("http://purl.org/spar/fabio/Metadata"));
                                nexts.add(nextARURI);
                            } else {
                                // Non-metadata resources keep their original linking triple
                                // alongside the new aggregates and isAggregatedBy pair.
                                addTriple(uri, new URI("http://www.openarchives.org/ore/terms/aggregates"),
                                        nextARURI);
                                addTriple(nextARURI,
                                        new URI("http://www.openarchives.org/ore/terms/isAggregatedBy"), uri);
                                nexts.add(nextARURI);
                            }
                        }
                    }
                }
            }
        } catch (OREException e) {
            // Any exception ends the loop; nexts then holds the resources handled before the
            // failure, whose triples are already in the map.
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return nexts;
    }

    /**
     * Returns the distinct named-resource objects of statements whose subject is uri and whose
     * predicate is one of aggregatesRels, by a full scan of the model; blank nodes and literals
     * are skipped. Subjects compare by their string form, so uri must match the model's URI text
     * exactly.
     */
    private List<URI> getNextARURIs(URI uri) {
        List<URI> nextARURIs = new ArrayList<>();
        StmtIterator iter = model.listStatements();
        Statement stmt;
        Resource subj;
        Property prop;
        RDFNode obj;
        try {
            while (iter.hasNext()) {
                stmt = iter.nextStatement();
                subj = stmt.getSubject();
                prop = stmt.getPredicate();
                obj = stmt.getObject();
                if (subj.toString().compareTo(uri.toString()) == 0
                        && aggregatesRels.contains(new URI(prop.getURI()))) {
                    if (!obj.isAnon() && obj.isResource()) {
                        URI objURI = new URI(obj.asResource().getURI());
                        if (!nextARURIs.contains(objURI)) {
                            nextARURIs.add(objURI);
                        }
                    }
                }
            }
        } catch (URISyntaxException e) {
            // A predicate or object URI that java.net.URI rejects stops the scan, and only matches
            // found before it are returned.
            e.printStackTrace();
        }
        return nextARURIs;
    }

    /**
     * Collects distinct subjects of statements whose predicate is the Fedora FOXML datastream MIME
     * type property; a Jena Property's string form is its URI, which lets the plain string
     * comparison work.
     */
    private List<URI> getAllDSs() {
        List<URI> list = new ArrayList<>();
        StmtIterator iter = model.listStatements();
        Statement stmt;
        Resource subj;
        Property prop;
        try {
            while (iter.hasNext()) {
                stmt = iter.nextStatement();
                subj = stmt.getSubject();
                prop = stmt.getPredicate();

                if (prop.toString().compareTo("info:fedora/fedora-system:def/foxml#datastream/MIMEType") == 0) {
                    URI subjURI = new URI(subj.getURI());
                    if (!list.contains(subjURI)) {
                        list.add(subjURI);
                    }
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Writes to the map's aggregation only; the Jena model stays unchanged until reInitModel
     * rebuilds it.
     */
    private void addTriple(URI subject, URI predicate, URI object) {
        Triple tr;
        try {
            tr = OREFactory.createTriple(subject, predicate, object);
            rem.getAggregation().addTriple(tr);
        } catch (OREException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an rdf:type statement without removing existing ones, so a resource can end up with
     * several types.
     */
    private void typeResource(URI res, URI type) {
        Triple tr;
        try {
            tr = OREFactory.createTriple(res, new URI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"), type);
            rem.getAggregation().addTriple(tr);
        } catch (OREException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a model from an earlier run or setModel; closes it, then rebuilds it from rem so it
     * reflects triples added since.
     */
    public void reInitModel() {
        this.model.close();
        initModel();
    }

    /**
     * Round-trips rem through RDF/XML text encoded as UTF-8 and parses it with no base URI. If
     * serialisation fails, the model field keeps its previous value.
     */
    private void initModel() {
        ORESerialiser serialiser;
        try {
            serialiser = ORESerialiserFactory.getInstance("RDF/XML");
            ResourceMapDocument remDoc = serialiser.serialise(rem);
            String remString = remDoc.toString();
            InputStream is = new ByteArrayInputStream(remString.getBytes("UTF-8"));
            this.model = ModelFactory.createDefaultModel();
            this.model.read(is, null);
        } catch (ORESerialiserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removal goes to the map's aggregation, mirroring addTriple.
     */
    private void removeTriple(URI subject, URI predicate, URI object) {
        Triple tr;
        try {
            tr = OREFactory.createTriple(subject, predicate, object);
            rem.getAggregation().removeTriple(tr);
        } catch (OREException e) {
            e.printStackTrace();
        }
    }

    private String replacePort(String uri, String newPort) {
        String newURIStr = null;
        try {
            URI u = new URI(uri);
            String port = String.valueOf(u.getPort());
            newURIStr = uri.replace(port, newPort);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return newURIStr;
    }

    public ResourceMap getRem() {
        return rem;
    }

    public void setRem(ResourceMap rem) {
        this.rem = rem;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    /**
     * split drops trailing empty strings, so "a/b/" yields "b"; a string without the separator is
     * returned whole.
     */
    private String getLast(String baseString, String separator) {
        String[] parts = baseString.split(separator);
        return parts[parts.length - 1];
    }

}
