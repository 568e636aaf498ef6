/*
 * Cleans an ORE resource map. It first drops chosen relations from the original aggregation, then
 * copies every statement reachable from the aggregation into a fresh aggregation with the same
 * URI, and finally strips unwanted datastream and content-object statements from that copy.
 * this.model is a Jena model parsed from the RDF/XML serialisation of this.rem; the helpers read
 * statements from it and edit either the original aggregation or newAgg. run must set rem and
 * build the model before any helper runs, and passed records visited URIs so the recursive walk
 * ends on cycles. Errors are printed and processing continues.
 */
package org.renrenex.eco4r.processingNodes;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.dspace.foresite.Agent;
import org.dspace.foresite.AggregatedResource;
import org.dspace.foresite.Aggregation;
import org.dspace.foresite.OREException;
import org.dspace.foresite.OREFactory;
import org.dspace.foresite.ORESerialiser;
import org.dspace.foresite.ORESerialiserException;
import org.dspace.foresite.ORESerialiserFactory;
import org.dspace.foresite.ResourceMap;
import org.dspace.foresite.ResourceMapDocument;
import org.dspace.foresite.Triple;
import org.renrenex.eco4r.postprocessing.ProcessingNode;

/**
 * Each call to run resets rem, the model and passed, and replaces newAgg, so all state belongs to
 * the current run.
 */
public class CleanProcessingNode implements ProcessingNode {
	private static Logger logger = Logger.getLogger(CleanProcessingNode.class);
	/**
	 * The map being processed: the input map during run, replaced by the rebuilt map just before
	 * run returns.
	 */
	private ResourceMap rem;
	/**
	 * Jena copy of a map's statements, read by every scan; it does not change when triples are
	 * added or removed until it is re-read.
	 */
	private Model model;
	/**
	 * URIs already expanded or deliberately excluded from the walk, compared with URI.equals.
	 */
	private List<URI> passed;
	/**
	 * Aggregation being built by the walk; every removal after the walk targets it, not the
	 * original.
	 */
	private Aggregation newAgg;

	@Override
	public ResourceMap run(ResourceMap rem) {
		this.rem = rem;
		// The model must exist before removeAggRels scans it.
		initModel();
		this.passed = new ArrayList<URI>();

		logger.info("Performing Processing Node: "
				+ CleanProcessingNode.class);

		try {
			URI[] relsToRemove = {
					new URI(
							"info:fedora/fedora-system:def/relations-external#hasConstituent"),
					new URI("info:fedora/fedora-system:def/view#disseminates"),
					new URI("info:fedora/fedora-system:def/model#hasModel") };
			// Removes the constituent, dissemination and model relations from the original
			// aggregation and re-reads the model, so the walk below no longer sees them.
			removeAggRels(relsToRemove);

			// Rebuild the resource map into a fresh aggregation, starting at the aggregation itself
			newAgg = OREFactory.createAggregation(this.rem.getAggregation()
					.getURI());
			ResourceMap newReM = newAgg.createResourceMap(this.rem.getURI());
			newReM.setCreators(this.rem.getCreators());
			// The resource map's own URI is marked visited so the walk never copies statements
			// about it as plain triples.
			this.passed.add(this.rem.getURI());
			URI aggURI = this.newAgg.getURI();
			// Starting at the aggregation URI makes expandResource take its aggregation branch,
			// which fills newAgg with the aggregated resources and then follows each of them.
			expandResource(aggURI);
			URI dataDSURI = new URI(
					"http://localhost:9280/fedora/objects/DiPP:data");
			// Every statement whose subject is the fixed data datastream URI is removed from
			// newAgg; the scan reads the model of the original map, which holds the statements
			// that were copied.
			removeStatementsForSubject(dataDSURI);

			String[] propKeys = { "identifier", "hasModel" };
			// Drops identifier and hasModel statements of content objects, matched by predicate
			// local name, so both a slash-ended and a hash-ended predicate are caught.
			removeContentsRels(propKeys);

			// Replaces the literal rights value with the license URI on the new aggregation.
			setDiPPRights(new URI("http://www.dipp.nrw.de/lizenzen/dppl/"));
			String dsRelPrefix = "info:fedora/fedora-system:def/foxml#datastream/";
			URI csTypeURI = new URI(dsRelPrefix + "checksumType");
			URI stateURI = new URI(dsRelPrefix + "state");
			URI csURI = new URI(dsRelPrefix + "checksum");
			URI verURI = new URI(dsRelPrefix + "versionable");
			URI ctrlURI = new URI(dsRelPrefix + "controlGroup");
			URI sizeURI = new URI(dsRelPrefix + "size");
			URI[] dsRels = { csTypeURI, stateURI, csURI, verURI, ctrlURI, sizeURI };
			// Removes these technical properties only from subjects that carry a MIMEType
			// property, that is from the datastreams as getAllDSs finds them.
			removeDSRels(dsRels);

			// this.model is rebuilt from the new map, so getModel describes the map that run returns.
			this.model = initModel(newReM);
			// If an exception is caught before this line, setRem is skipped and the input map is
			// returned instead.
			this.setRem(newReM);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (OREException e) {
			e.printStackTrace();
		}

		logger.info("Processing Node: " + CleanProcessingNode.class
				+ " finished!");
		return this.rem;
	}

	private void removeDSRels(URI[] filterURIs) {
		// Datastreams are taken from the current model, which still describes the original map, so
		// this must run before the model is rebuilt from the new map.
		List<URI> allDatastreams = getAllDSs();
		for (URI ds : allDatastreams) {
			removeStatementsForSubject(ds, Arrays.asList(filterURIs));
		}
	}

	/**
	 * Lists, once each, every subject that has a foxml datastream MIMEType statement; these are
	 * treated as the datastreams.
	 */
	private List<URI> getAllDSs() {
		List<URI> list = new ArrayList<URI>();
		StmtIterator iter = this.model.listStatements();
		try {
			while (iter.hasNext()) {
				Statement stmt = iter.nextStatement();
				Resource subj = stmt.getSubject();
				Property prop = stmt.getPredicate();
				// The predicate is matched by its full string, so only that exact foxml property
				// counts.
				if ((prop.toString()
						.compareTo(
								"info:fedora/fedora-system:def/foxml#datastream/MIMEType")) == 0) {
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
	 * Adds dcterms:rights with the given URI to newAgg and removes the dcterms:rights triple whose
	 * value is the literal DPPL, so the aggregation ends with the URI form.
	 */
	private void setDiPPRights(URI uri) {
		try {
			URI aggURI = this.newAgg.getURI();
			URI propURI = new URI(DCTerms.rights.getURI());
			Triple rightsURITriple = OREFactory.createTriple(aggURI, propURI,
					uri);
			Triple rightsStrTriple = OREFactory.createTriple(aggURI, propURI,
					"DPPL");
			this.newAgg.addTriple(rightsURITriple);
			this.newAgg.removeTriple(rightsStrTriple);
		} catch (OREException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes statements of content objects whose predicate local name, the part after the last
	 * "#" or, without "#", after the last "/", is in propKeys.
	 */
	private void removeContentsRels(String[] propKeys) {
		StmtIterator iter = this.model.listStatements();
		try {
			while (iter.hasNext()) {
				Statement stmt = iter.nextStatement();
				Resource subj = stmt.getSubject();
				Property prop = stmt.getPredicate();
				RDFNode obj = stmt.getObject();

				// Only subjects whose text contains the fixed content-object prefix are
				// considered.
				if ((subj.toString().contains("http://localhost:9280/fedora/objects/content:"))) {
					if ((prop.toString().contains("#"))) {
						// Example: for info:fedora/fedora-system:def/model#hasModel getLast
						// returns hasModel, which is in propKeys.
						String propKey = getLast(prop.toString(), "#");
						if ((Arrays.asList(propKeys).contains(propKey))) {
							URI subjURI = new URI(subj.getURI());
							URI propURI = new URI(prop.getURI());
							// Anonymous objects cannot be rebuilt as a Triple from a URI or a
							// string, so their statements are left in place.
							if (!obj.isAnon()) {
								if (obj.isResource()) {
									URI objURI = new URI(obj.asResource()
											.getURI());
									Triple tr = OREFactory.createTriple(subjURI,
											propURI, objURI);
									this.newAgg.removeTriple(tr);
								}
								if (obj.isLiteral()) {
									String objStr = obj.asLiteral().getString();
									Triple tr = OREFactory.createTriple(subjURI,
											propURI, objStr);
									this.newAgg.removeTriple(tr);
								}
							}
						}
					} else {
						// Example: a predicate ending in /elements/1.1/identifier gives
						// identifier.
						String propKey = getLast(prop.toString(), "/");
						if ((Arrays.asList(propKeys).contains(propKey))) {
							URI subjURI = new URI(subj.getURI());
							URI propURI = new URI(prop.getURI());
							if (!obj.isAnon()) {
								if (obj.isResource()) {
									URI objURI = new URI(obj.asResource()
											.getURI());
									Triple tr = OREFactory.createTriple(subjURI,
											propURI, objURI);
									this.newAgg.removeTriple(tr);
								}
								if (obj.isLiteral()) {
									String objStr = obj.asLiteral().getString();
									Triple tr = OREFactory.createTriple(subjURI,
											propURI, objStr);
									this.newAgg.removeTriple(tr);
								}
							}
						}
					}
				}

			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (OREException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes from newAgg every statement whose subject string equals uri, whatever the predicate;
	 * statements with anonymous objects are skipped.
	 */
	private void removeStatementsForSubject(URI uri) {
		StmtIterator iter = this.model.listStatements();
		try {
			while (iter.hasNext()) {
				Statement stmt = iter.nextStatement();
				Resource subj = stmt.getSubject();
				Property prop = stmt.getPredicate();
				RDFNode obj = stmt.getObject();
				if (subj.toString().compareTo(uri.toString()) == 0) {
					URI subjURI = new URI(subj.getURI());
					URI propURI = new URI(prop.getURI());
					if (!obj.isAnon()) {
						if (obj.isResource()) {
							URI objURI = new URI(obj.asResource().getURI());
							Triple tr = OREFactory.createTriple(subjURI,
									propURI, objURI);
							this.newAgg.removeTriple(tr);
						}
						if (obj.isLiteral()) {
							String objStr = obj.asLiteral().getString();
							Triple tr = OREFactory.createTriple(subjURI,
									propURI, objStr);
							this.newAgg.removeTriple(tr);
						}
					}
				}
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (OREException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like the one-argument form, but only for predicates in rels; membership uses URI.equals, so
	 * the predicate must match exactly.
	 */
	private void removeStatementsForSubject(URI uri, List<URI> rels) {
		StmtIterator iter = this.model.listStatements();
		try {
			while (iter.hasNext()) {
				Statement stmt = iter.nextStatement();
				Resource subj = stmt.getSubject();
				Property prop = stmt.getPredicate();
				RDFNode obj = stmt.getObject();
				if (subj.toString().compareTo(uri.toString()) == 0
						&& rels.contains(new URI(prop.getURI()))) {
					URI subjURI = new URI(subj.getURI());
					URI propURI = new URI(prop.getURI());
					if (!obj.isAnon()) {
						if (obj.isResource()) {
							URI objURI = new URI(obj.asResource().getURI());
							Triple tr = OREFactory.createTriple(subjURI,
									propURI, objURI);
							this.newAgg.removeTriple(tr);
						}
						if (obj.isLiteral()) {
							String objStr = obj.asLiteral().getString();
							Triple tr = OREFactory.createTriple(subjURI,
									propURI, objStr);
							this.newAgg.removeTriple(tr);
						}
					}
				}
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (OREException e) {
			e.printStackTrace();
		}
	}

	// Recursively copies statements reachable from the given resource into the new aggregation
	private void expandResource(URI uri) {
		try {
			// A URI already in passed is skipped; this stops the recursion on cycles and on
			// resources shared by several parents.
			if (!this.passed.contains(uri)) {
				// The aggregation is recognised by comparing with the original aggregation's URI,
				// which equals newAgg's because newAgg was created with it.
				if (rem.getAggregation().getURI().toString()
						.compareTo(uri.toString()) == 0) {
					// handleAggProps creates the aggregated resources in newAgg first, so the loop
					// below finds them there.
					handleAggProps(newAgg);
					this.passed.add(newAgg.getURI());
					List<AggregatedResource> ars = newAgg
							.getAggregatedResources();
					for (AggregatedResource ar : ars) {
						URI arURI = ar.getURI();
						this.expandResource(arURI);
					}
				} else {
					// Only the copied statements' resource objects are followed; literals end the
					// branch.
					List<URI> nexts = handleNonAggResource(uri);
					// The URI is marked after its statements are copied but before recursing, so a
					// cycle back to it stops at the passed check.
					this.passed.add(uri);
					if (nexts != null) {
						for (URI next : nexts) {
							expandResource(next);
						}
					}
				}
			}

		} catch (OREException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the statements about uri into newAgg, except ore:isAggregatedBy and those with an
	 * anonymous object, and returns each resource object once so the caller can follow it;
	 * literals are copied but not followed.
	 */
	private List<URI> handleNonAggResource(URI uri) {
		List<URI> nexts = new ArrayList<URI>();
		StmtIterator iter = this.model.listStatements();

		try {
			while (iter.hasNext()) {
				Statement stmt = iter.nextStatement();
				Resource subj = stmt.getSubject();
				Property prop = stmt.getPredicate();
				RDFNode obj = stmt.getObject();
				if (prop.toString()
						.compareTo(
								"http://www.openarchives.org/ore/terms/isAggregatedBy") != 0) {
					if (subj.toString().compareTo(uri.toString()) == 0) {
						URI subjURI = new URI(subj.getURI());
						URI propURI = new URI(prop.getURI());
						// Resource objects are both copied and queued; nexts holds each URI once,
						// while the passed check in expandResource stops repeats across calls.
						if (obj.isResource() && !obj.isAnon()) {
							URI objURI = new URI(obj.asResource().getURI());
							Triple tr = OREFactory.createTriple(subjURI,
									propURI, objURI);
							this.newAgg.addTriple(tr);
							if (!nexts.contains(objURI)) {
								nexts.add(objURI);
							}
						}
						if (obj.isLiteral()) {
							String objStr = obj.asLiteral().getString();
							Triple tr = OREFactory.createTriple(subjURI,
									propURI, objStr);
							this.newAgg.addTriple(tr);
						}
					}
				}
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (OREException e) {
			e.printStackTrace();
		}
		return nexts;
	}

	/**
	 * Recreates the aggregated resources with their creators in newAgg and copies the
	 * aggregation's own statements, except those with an anonymous object; dc:creator goes
	 * through setCreators instead of being copied as a triple. Returns the aggregated resource
	 * URIs.
	 */
	private List<URI> handleAggProps(Aggregation newAgg) {
		List<URI> arsURIs = new ArrayList<URI>();
		try {
			List<AggregatedResource> ars = this.rem.getAggregation()
					.getAggregatedResources();
			// A null list leaves newAgg without aggregated resources, and the walk then stops at
			// the aggregation.
			if (ars != null) {
				for (AggregatedResource ar : ars) {
					// Recreating each resource with its creators here is what makes
					// newAgg.getAggregatedResources return them in expandResource.
					newAgg.createAggregatedResource(ar.getURI()).setCreators(
							ar.getCreators());
					arsURIs.add(ar.getURI());
				}
			}
			StmtIterator iter = this.model.listStatements();
			while (iter.hasNext()) {
				Statement stmt = iter.nextStatement();
				Resource subj = stmt.getSubject();
				Property prop = stmt.getPredicate();
				RDFNode obj = stmt.getObject();
				if (subj.toString().compareTo(
						this.rem.getAggregation().getURI().toString()) == 0) {
					// Creators are copied as Agent objects through setCreators rather than as a
					// raw triple; with several dc:creator statements, setCreators is called once
					// per statement with the same list.
					if ((prop.getURI().toString().compareTo("http://purl.org/dc/elements/1.1/creator")) == 0) {
						List<Agent> agents = this.rem.getAggregation()
								.getCreators();
						newAgg.setCreators(agents);
					} else {
						URI subjURI = new URI(subj.getURI());
						URI propURI = new URI(prop.getURI());
						if (obj.isResource() && !obj.isAnon()) {
							Triple triple = OREFactory.createTriple(subjURI,
									propURI,
									new URI(obj.asResource().getURI()));
							newAgg.addTriple(triple);
						}
						if (obj.isLiteral()) {
							Triple triple = OREFactory.createTriple(subjURI,
									propURI, obj.asLiteral().getString());
							newAgg.addTriple(triple);
						}
					}
				}
			}
		} catch (OREException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return arsURIs;
	}

	/**
	 * For each relation, removes from the original aggregation every statement with the
	 * aggregation as subject and that predicate; the object is read as a resource.
	 */
	private void removeAggRels(URI[] uris) {
		try {
			for (URI rel : uris) {
				// The model is listed anew for each relation but not re-read between relations,
				// since removals go to this.rem and the model copy stays unchanged until
				// reInitModel below.
				StmtIterator iter = this.model.listStatements();
				while (iter.hasNext()) {
					Statement stmt = iter.nextStatement();
					Resource subj = stmt.getSubject();
					Property prop = stmt.getPredicate();
					RDFNode obj = stmt.getObject();
					if ((subj.toString().compareTo(
							rem.getAggregation().getURI().toString()) == 0)
							&& (prop.toString().compareTo(rel.toString()) == 0)) {
						URI aggURI = new URI(subj.getURI());
						URI propURI = new URI(prop.getURI());
						URI objURI = new URI(obj.asResource().getURI());
						removeTriple(aggURI, propURI, objURI);
					}
				}
			}
		} catch (OREException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Re-reading is needed because the model is a separate copy; without it the walk would
		// copy the removed relations back into newAgg.
		reInitModel();
	}

	/**
	 * Both overloads edit the aggregation of this.rem, which during run is still the input map.
	 */
	private void removeTriple(URI subject, URI predicate, URI object) {
		try {
			Triple tr = OREFactory.createTriple(subject, predicate, object);
			rem.getAggregation().removeTriple(tr);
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
	 * Closes the current model and parses this.rem again; call it after editing this.rem so later
	 * scans see the edits.
	 */
	public void reInitModel() {
		this.model.close();
		initModel();
	}

	// Loads the current resource map into a Jena model via its RDF/XML serialisation
	private void initModel() {
		try {
			ORESerialiser serialiser = ORESerialiserFactory
					.getInstance("RDF/XML");
			ResourceMapDocument remDoc = serialiser.serialise(this.rem);
			String remString = remDoc.toString();

			// The text is turned into UTF-8 bytes because model.read is given an InputStream.
			InputStream is = new ByteArrayInputStream(
					remString.getBytes("UTF-8"));
			this.model = ModelFactory.createDefaultModel();
			this.model.read(is, null);

		} catch (ORESerialiserException e) {
			// If serialisation fails, this.model keeps its previous value, which after reInitModel
			// is the closed model.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as initModel but for any map, returning the model instead of storing it; it
	 * returns null if serialisation fails.
	 */
	private Model initModel(ResourceMap rem) {
		Model model = null;
		try {
			ORESerialiser serialiser = ORESerialiserFactory
					.getInstance("RDF/XML");
			ResourceMapDocument remDoc = serialiser.serialise(rem);
			String remString = remDoc.toString();

			InputStream is = new ByteArrayInputStream(
					remString.getBytes("UTF-8"));
			model = ModelFactory.createDefaultModel();
			model.read(is, null);

		} catch (ORESerialiserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return model;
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

	/**
	 * split takes a regular expression, but # and / have no special meaning there, so they split
	 * literally; a string without the separator comes back whole, and trailing empty parts are
	 * dropped, so a string ending in the separator yields the segment before it.
	 */
	private String getLast(String baseString, String separator) {
		String[] parts = baseString.split(separator);
		return parts[parts.length - 1];
	}

}
