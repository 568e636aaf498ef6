/*
 * Rewrites an ORE resource map for a Fedora-held article into FaBiO and FRBR terms. run first
 * checks whether the aggregation is an article. It then adds a fulltext entity with its
 * manifestations and items, a web page taken from an identifier, a metadata entity, and a
 * supplement entity with table, compressed and video manifestations. Reads go through a Jena model
 * parsed from an RDF/XML serialisation of the map, while writes go straight to the map's
 * aggregation, so the model is a snapshot that each handler rebuilds with reInitModel when it
 * finishes. Errors are printed and skipped, and run returns the same map it was given.
 */
package org.renrenex.eco4r.processingNodes;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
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
import org.renrenex.eco4r.vocabulary.FedoraVocabulary;
import org.renrenex.eco4r.vocabulary.MimeTypeVocabulary;

/**
 * Processing node that restructures DiPP article aggregations into fulltext,
 * web page, metadata and supplement entities.
 */
public class DiPPProcessingNode implements ProcessingNode {

	private static Logger logger = Logger.getLogger(DiPPProcessingNode.class);

	/**
	 * URIs of the entities the handlers create; initNode derives each one from the aggregation
	 * URI, so they are reset on every call to run.
	 */
	private URI metadataEntity;
	private URI fulltextEntity;
	private URI supplementEntity;
	private URI tableEntity;
	private URI compressedEntity;
	private URI videoEntity;

	private URI aggURI;
	/**
	 * rem is the map being changed; model is a parsed copy used only for lookups, and it lags
	 * behind rem after each write until reInitModel rebuilds it.
	 */
	private ResourceMap rem;
	private Model model;

	/**
	 * Appends a fixed suffix per entity, so an aggregation URI A gives A/Metadata,
	 * A/ScholarlyText, A/Supplement, A/Compressed, A/Video and A/Table. If one URI fails to parse,
	 * the setters after it are skipped and those fields keep whatever values they held before.
	 */
	private void initNode(URI aggURI) {
		try {
			setMetadataEntity(new URI(aggURI.toString() + "/Metadata"));
			setFulltextEntity(new URI(aggURI.toString() + "/ScholarlyText"));
			setSupplementEntity(new URI(aggURI.toString() + "/Supplement"));
			setCompressedEntity(new URI(aggURI.toString() + "/Compressed"));
			setVideoEntity(new URI(aggURI.toString() + "/Video"));
			setTableEntity(new URI(aggURI.toString() + "/Table"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ResourceMap run(ResourceMap rem) {
		logger.info("Performing Processing Node: " + DiPPProcessingNode.class);
		try {
			this.rem = rem;
			this.setAggURI(this.rem.getAggregation().getURI());
			// Entity URIs and the model must exist before isArticleAgg and the handlers run, since
			// all of them read these fields.
			this.initNode(this.aggURI);
			this.initModel();

			// A map that is not an article is returned with no triples added.
			if (this.isArticleAgg(this.rem.getAggregation())) {
				typeResource(this.rem.getAggregation().getURI(), new URI(
						"http://purl.org/spar/fabio/JournalArticle"));

				// The order matters through the model: each handler rebuilds it at the end, so
				// later lookups see earlier additions and also see the disseminates triples that
				// handleFulltext removed.
				this.handleFulltext();
				this.handleWebPage();
				this.handleMetadata();
				this.handleSupplements();
			}

		} catch (OREException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		logger.info("Processing Node: " + DiPPProcessingNode.class
				+ " finished!");
		// Returned even after an exception, in which case only part of the changes may have been
		// applied.
		return this.rem;
	}
	
	
	/**
	 * Handle the aggregation's supplements - creates the supplement entity and
	 * its table, compressed and video manifestations
	 */
	private void handleSupplements() {

		// Candidates are the subjects whose dc:title is exactly multimedia or other; their
		// datastreams are labelled below.
		List<URI> contents = this.getManifestations(new String[] { "multimedia",
				"other" });
		List<String> suppMimeTypes = this.getSupplementMimeTypes();

		// The supplement entity is made only if at least one datastream got a video, compressed or
		// table label. A mime type listed only among the unknown types passes the filter but gets
		// no label, so on its own it does not count.
		if (this.existsSupplement(contents, suppMimeTypes)) {
			try {
				this.rem.getAggregation().createAggregatedResource(
						this.supplementEntity);
				this.typeResource(this.supplementEntity, new URI(
						"http://purl.org/spar/fabio/SupplementaryInformationFile"));

				// The labelled map is built again here in the same way as in existsSupplement,
				// from the same model snapshot.
				if (contents != null) {
					// Check for manifestation links - e.g. video
					Map<URI, String> contentsDSs = this
							.getContentsDSsByMimeType(contents, suppMimeTypes);

					// hasTable
					if (contentsDSs.containsValue("table")) {
						// Each label present creates its manifestation once, linked both ways to
						// the supplement entity, typed as a digital manifestation and given the
						// label as rdfs:label; the three blocks differ only in entity and label.
						this.addTriple(
								this.supplementEntity,
								new URI("http://purl.org/spar/fabio/hasManifestation"),
								this.tableEntity);
						this.addTriple(
								this.tableEntity,
								new URI("http://purl.org/spar/fabio/isManifestationOf"),
								this.supplementEntity);
						this.typeResource(this.tableEntity, new URI(
								"http://purl.org/spar/fabio/DigitalManifestation"));
						this.addTriple(
								this.tableEntity,
								new URI(
										"http://www.w3.org/2000/01/rdf-schema#label"),
								"table");
					}

					if (contentsDSs.containsValue("compressed")) {
						this.addTriple(
								this.supplementEntity,
								new URI("http://purl.org/spar/fabio/hasManifestation"),
								this.compressedEntity);
						this.addTriple(
								this.compressedEntity,
								new URI("http://purl.org/spar/fabio/isManifestationOf"),
								this.supplementEntity);
						this.typeResource(this.compressedEntity, new URI(
								"http://purl.org/spar/fabio/DigitalManifestation"));
						this.addTriple(
								this.compressedEntity,
								new URI(
										"http://www.w3.org/2000/01/rdf-schema#label"),
								"compressed");
					}

					// hasVideo
					if (contentsDSs.containsValue("video")) {
						this.addTriple(
								this.supplementEntity,
								new URI("http://purl.org/spar/fabio/hasManifestation"),
								this.videoEntity);
						this.addTriple(
								this.videoEntity,
								new URI("http://purl.org/spar/fabio/isManifestationOf"),
								this.supplementEntity);
						this.typeResource(this.videoEntity, new URI(
								"http://purl.org/spar/fabio/DigitalManifestation"));
						this.addTriple(
								this.videoEntity,
								new URI(
										"http://www.w3.org/2000/01/rdf-schema#label"),
								"video");
					}

					// link each datastream to its manifestation
					for (Map.Entry<URI, String> entry : contentsDSs.entrySet()) {
						// Every labelled datastream becomes an item of the manifestation that
						// matches its label; a datastream holds exactly one label, so it joins
						// exactly one manifestation.
						URI uri = entry.getKey();
						String label = entry.getValue();

						if (label.compareTo("table") == 0) {
							this.addTriple(
									this.tableEntity,
									new URI(
											"http://purl.org/vocab/frbr/core#exemplar"),
									uri);
							this.addTriple(
									uri,
									new URI(
											"http://purl.org/vocab/frbr/core#exemplarOf"),
									this.tableEntity);
							this.typeResource(uri, new URI(
									"http://purl.org/spar/fabio/DigitalItem"));
						}
						if (label.compareTo("compressed") == 0) {

							this.addTriple(
									this.compressedEntity,
									new URI(
											"http://purl.org/vocab/frbr/core#exemplar"),
									uri);
							this.addTriple(
									uri,
									new URI(
											"http://purl.org/vocab/frbr/core#exemplarOf"),
									this.compressedEntity);
							this.typeResource(uri, new URI(
									"http://purl.org/spar/fabio/DigitalItem"));
						}
						if (label.compareTo("video") == 0) {

							this.addTriple(this.videoEntity, new URI(
									"http://purl.org/vocab/frbr/core#exemplar"),
									uri);
							this.addTriple(uri, new URI(
									"http://purl.org/vocab/frbr/core#exemplarOf"),
									this.videoEntity);
							this.typeResource(uri, new URI(
									"http://purl.org/spar/fabio/DigitalItem"));
							// Video items get a second rdf:type, so they carry both DigitalItem
							// and MovingImage.
							this.typeResource(uri, new URI(
									"http://purl.org/spar/fabio/MovingImage"));
						}
					}
				}
			} catch (OREException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		// Re-Init model
		this.reInitModel();
	}
	
	/**
	 * True when at least one datastream of the given contents receives a label; null contents give
	 * false.
	 */
	private boolean existsSupplement(List<URI> contents,
			List<String> suppMimeTypes) {
		boolean exists = false;
		if (contents != null) {
			Map<URI, String> contentsDSs = this.getContentsDSsByMimeType(
					contents, suppMimeTypes);

			if ((contentsDSs != null) && !contentsDSs.isEmpty()) {
				exists = true;
			}

		}
		return exists;
	}

	/**
	 * Maps each supplement datastream to its label ("video", "compressed" or
	 * "table") according to its mime type.
	 */
	private Map<URI, String> getContentsDSsByMimeType(List<URI> contents,
			List<String> suppMimeTypes) {

		// Each datastream keeps the first label it gets, checked in the order video, compressed,
		// table; for example, a type listed under both video and compressed yields video.
		Map<URI, String> map = new HashMap<URI, String>();

		if (contents != null) {
			for (URI content : contents) {
				List<URI> manifestDSs = this.getManifestationDSs(content);

				// A content with no datastreams outside the DiPP metadata ids is skipped.
				if (manifestDSs == null || manifestDSs.isEmpty()) {
					continue;
				}
				// Get contents DSs by mimeType
				for (URI ds : manifestDSs) {
					String mimeType = this.getDSsMimetype(ds);
					// A datastream without a MIMEType value is ignored, as is one whose type is
					// not among suppMimeTypes.
					if ((mimeType != null) && !mimeType.isEmpty()
							&& suppMimeTypes.contains(mimeType)) {
						if (Arrays.asList(MimeTypeVocabulary.VIDEO_MIMETYPES)
								.contains(mimeType) && !map.containsKey(ds)) {
							map.put(ds, "video");
						}

						if (Arrays
								.asList(MimeTypeVocabulary.COMPRESSED_MIMETYPES)
								.contains(mimeType) && !map.containsKey(ds)) {
							map.put(ds, "compressed");
						}
						
						if (Arrays
								.asList(MimeTypeVocabulary.DATABASE_MIMETYPES)
								.contains(mimeType) && !map.containsKey(ds)) {
							map.put(ds, "table");
						}
						
					}
				}
			}
		}
		return map;
	}

	/**
	 * Returns the first MIMEType object the model yields for the datastream, trimmed of
	 * surrounding whitespace; if there are several, which one comes first depends on Jena's
	 * iteration order.
	 */
	private String getDSsMimetype(URI ds) {
		String mimeType = "";
		Resource res = this.model.getResource(ds.toString());
		Property prop = this.model
				.getProperty("info:fedora/fedora-system:def/foxml#datastream/MIMEType");

		NodeIterator iter = this.model.listObjectsOfProperty(res, prop);
		if (iter.hasNext()) {
			RDFNode node = iter.nextNode();
			mimeType = node.asLiteral().getString().trim();
		}
		return mimeType;
	}

	/**
	 * Joins the video, unknown, database and compressed lists in that order, keeping the first
	 * occurrence of each type so the result holds no duplicates.
	 */
	private List<String> getSupplementMimeTypes() {
		List<String> supplMimeTypes = new ArrayList<String>();
		List<String[]> mimeTypes = new ArrayList<String[]>();

		mimeTypes.add(MimeTypeVocabulary.VIDEO_MIMETYPES);
		mimeTypes.add(MimeTypeVocabulary.UNKNOWN_MIMETYPES);
		mimeTypes.add(MimeTypeVocabulary.DATABASE_MIMETYPES);
		mimeTypes.add(MimeTypeVocabulary.COMPRESSED_MIMETYPES);

		for (String[] mimeTypeArray : mimeTypes) {
			for (String mimeType : mimeTypeArray) {
				if (!supplMimeTypes.contains(mimeType)) {
					supplMimeTypes.add(mimeType);
				}
			}
		}
		return supplMimeTypes;
	}

	/**
	 * Create the metadata entity and link the aggregation's metadata
	 * representations to it
	 */
	private void handleMetadata() {
		// check for existing metadata (like xml, dc, etc. as manifestation)
		List<URI> metadataURIs = this.getAggMetadataURIs();

		// With no metadata disseminations, no entity is created, but the model is still rebuilt
		// below.
		try {
			if ((metadataURIs != null) && !metadataURIs.isEmpty()) {

				this.rem.getAggregation().createAggregatedResource(
						this.metadataEntity);
				this.typeResource(this.metadataEntity, new URI(
						"http://purl.org/spar/fabio/BibliographicMetadata"));

				// Each metadata dissemination becomes a representation of the metadata entity,
				// linked both ways and typed as a digital item.
				for (URI metadataURI : metadataURIs) {
					this.addTriple(this.metadataEntity, new URI(
							"http://purl.org/spar/fabio/hasRepresentation"),
							metadataURI);
					this.addTriple(metadataURI, new URI(
							"http://purl.org/spar/fabio/isRepresentationOf"),
							this.metadataEntity);
					this.typeResource(metadataURI, new URI(
							"http://purl.org/spar/fabio/DigitalItem"));
				}
			}
		} catch (OREException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		this.reInitModel();
	}

	/**
	 * Keeps those aggregation disseminations whose last path segment is one of the DiPP metadata
	 * ids, without duplicates; the result is an empty list rather than null when none match or a
	 * lookup fails.
	 */
	private List<URI> getAggMetadataURIs() {
		List<URI> aggMetadataObjects = new ArrayList<URI>();

		try {
			List<URI> aggDisseminations = this
					.getResourceDisseminations(this.rem.getAggregation()
							.getURI());

			if (aggDisseminations != null && !aggDisseminations.isEmpty()) {
				// DiPP handling: keep the disseminations whose last path
				// segment is one of the known DiPP metadata ids

				List<String> metadataKeys = Arrays
						.asList(FedoraVocabulary.DIPP_METADATA_IDS);

				for (URI aggDiss : aggDisseminations) {
					if ((metadataKeys.contains(this.getLast(
							aggDiss.toString(), "/")))
							&& !aggMetadataObjects.contains(aggDiss)) {
						aggMetadataObjects.add(aggDiss);
					}
				}
			}
		} catch (OREException e) {
			e.printStackTrace();
		}

		return aggMetadataObjects;
	}

	/**
	 * Lists the URIs the resource disseminates in the model, skipping blank nodes and literals and
	 * dropping repeats. A URI that fails to parse ends the loop, so the list then holds only the
	 * entries read before it.
	 */
	private List<URI> getResourceDisseminations(URI resource) {
		List<URI> resourceDiss = new ArrayList<URI>();

		Resource res = this.model.getResource(resource.toString());
		Property prop = this.model
				.getProperty("info:fedora/fedora-system:def/view#disseminates");

		NodeIterator iter = this.model.listObjectsOfProperty(res, prop);
		try {
			while (iter.hasNext()) {
				RDFNode node = iter.nextNode();
				if (!node.isAnon() && node.isResource()) {
					URI uri = new URI(node.asResource().getURI());
					if (!resourceDiss.contains(uri)) {
						resourceDiss.add(uri);
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return resourceDiss;
	}

	/**
	 * Get the splash page and add it as a web page to the aggregation
	 */
	private void handleWebPage() {

		// getSplashPageURI never returns null; when no identifier matches, nothing is added below.
		String splashPageStr = this.getSplashPageURI();

		try {

			URI splashPageURI = new URI(splashPageStr);

			if ((splashPageStr != null) && !splashPageStr.isEmpty()) {
				this.rem.getAggregation().createAggregatedResource(
						splashPageURI);
				this.typeResource(splashPageURI, new URI(
						"http://purl.org/spar/fabio/WebPage"));

				// The URN is stored as a literal dc:identifier on the web page, not on the
				// aggregation.
				String urn = getURN();
				if (urn != null && !urn.isEmpty()) {
					this.addTriple(splashPageURI,
							new URI("http://purl.org/dc/elements/1.1/identifier"), urn);
				}
			}
		} catch (OREException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		this.reInitModel();
	}

	private String getSplashPageURI() {

		String splashPage = "";

		try {
			NodeIterator iter = this.model
					.listObjectsOfProperty(
							this.model.getResource(this.rem.getAggregation()
									.getURI().toString()),
							this.model
									.getProperty("http://purl.org/dc/terms/identifier"));

			while (iter.hasNext()) {
				RDFNode node = iter.nextNode();
				String nodeStr = node.toString();

				Pattern p1 = Pattern.compile("^http://");
				Matcher m1 = p1.matcher(nodeStr);

				if (m1.find()) {
					splashPage = nodeStr.split("\\^")[0];
				}
			}
		} catch (OREException e) {
			e.printStackTrace();
		}

		if (!splashPage.isEmpty()) {
			logger.info("Splashpage found: " + splashPage);
		}

		return splashPage;
	}
	
	/**
	 * Same scan as getSplashPageURI, but for identifiers starting with urn:nbn; a plain literal
	 * contains no ^ and is kept whole.
	 */
	private String getURN(){
		
		String urn = ""; 
		
		try {
			NodeIterator iter = this.model
					.listObjectsOfProperty(
							this.model.getResource(this.rem.getAggregation()
									.getURI().toString()),
							this.model
									.getProperty("http://purl.org/dc/terms/identifier"));

			while (iter.hasNext()) {
				RDFNode node = iter.nextNode();
				String nodeStr = node.toString();

				Pattern p1 = Pattern.compile("^urn:nbn");
				Matcher m1 = p1.matcher(nodeStr);

				if (m1.find()) {
					urn = nodeStr.split("\\^")[0];
				}
			}
		} catch (OREException e) {
			e.printStackTrace();
		}

		return urn;
	}

	/**
	 * Adds the rdf:type triple to the aggregation, not to the model, so lookups see the type only
	 * after the next reInitModel.
	 */
	private void typeResource(URI res, URI type) {
		Triple tr;
		try {
			tr = OREFactory
					.createTriple(
							res,
							new URI(
									"http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
							type);
			this.rem.getAggregation().addTriple(tr);
		} catch (OREException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An aggregation counts as an article if one of its dcterms:type values matches or, failing
	 * that, one of its Fedora hasModel values matches.
	 */
	private boolean isArticleAgg(Aggregation aggregation) {
		boolean isArticle = false;

		boolean dcTermsTypeIsArticle = this.checkDCTermsTypeIsArticle();

		if (dcTermsTypeIsArticle) {
			isArticle = true;
		} else {
			boolean isHasModelArticle = this.checkHasModelIsArticle();
			if (isHasModelArticle) {
				isArticle = true;
			}

		}
		return isArticle;
	}

	/**
	 * Case-sensitive substring test on each dcterms:type value of the aggregation: a value
	 * containing article matches, while one containing only Article does not. The first match
	 * stops the scan.
	 */
	private boolean checkDCTermsTypeIsArticle() {
		boolean dcTermsIsArticle = false;
		try {
			Resource aggRes = this.model.getResource(this.rem.getAggregation()
					.getURI().toString());

			Property prop = this.model
					.getProperty("http://purl.org/dc/terms/type");
			NodeIterator iter = this.model.listObjectsOfProperty(aggRes, prop);

			while (iter.hasNext()) {
				RDFNode node = iter.nextNode();
				String nodeStr = node.toString();
				if (nodeStr.contains("article")) {
					dcTermsIsArticle = true;
					break;
				}
			}
		} catch (OREException e) {
			e.printStackTrace();
		}
		return dcTermsIsArticle;
	}

	/**
	 * Same test on the hasModel values, looking for the text DiPP:article.
	 */
	private boolean checkHasModelIsArticle() {
		boolean hasModelIsArticle = false;
		try {
			Resource aggRes = this.model.getResource(this.rem.getAggregation()
					.getURI().toString());

			Property prop = this.model
					.getProperty("info:fedora/fedora-system:def/model#hasModel");
			NodeIterator iter = this.model.listObjectsOfProperty(aggRes, prop);

			while (iter.hasNext()) {
				RDFNode node = iter.nextNode();
				String nodeStr = node.toString();
				if (nodeStr.contains("DiPP:article")) {
					hasModelIsArticle = true;
					break;
				}
			}
		} catch (OREException e) {
			e.printStackTrace();
		}

		return hasModelIsArticle;
	}

	/**
	 * Create the fulltext entity and link its manifestations and datastreams
	 */
	private void handleFulltext() {

		// get Fulltext manifestations and handle them
		String[] titles = { "native", "html", "pdf" };
		// Manifestations are the subjects titled exactly native, html or pdf, collected in that
		// order of titles.
		List<URI> fulltextManifestations = this.getManifestations(titles);

		if (this.existsFulltextDS(fulltextManifestations)) {
			try {
				this.rem.getAggregation().createAggregatedResource(
						this.fulltextEntity);
				this.typeResource(this.fulltextEntity, new URI(
						"http://purl.org/eprint/type/ScholarlyText"));

				// Each manifestation is linked both ways to the fulltext entity and typed; then
				// its datastreams become FRBR items of it.
				for (URI fulltextManifestation : fulltextManifestations) {
					// hasManifestation
					this.addTriple(
							this.fulltextEntity,
							new URI("http://purl.org/spar/fabio/hasManifestation"),
							fulltextManifestation);

					// add isManifestationOf - Crossreference
					this.addTriple(
							fulltextManifestation,
							new URI("http://purl.org/spar/fabio/isManifestationOf"),
							this.fulltextEntity);

					// type the fulltextmanifestations
					this.typeResource(fulltextManifestation, new URI(
							"http://purl.org/spar/fabio/DigitalManifestation"));

					// add fulltext datastreams - exemplarOf to manifestation
					// http://purl.org/vocab/frbr/core#exemplarOf
					// Crossreference
					List<URI> manifestDSs = this
							.getManifestationDSs(fulltextManifestation);

					if (manifestDSs != null) {
						for (URI manifestDS : manifestDSs) {
							// add fulltext as exemplar of a manifestation

							addTriple(
									fulltextManifestation,
									new URI("http://purl.org/vocab/frbr/core#exemplar"),
									manifestDS);

							// The direct disseminates link from manifestation to datastream is
							// removed from the aggregation and replaced by the exemplar pair. The
							// model keeps that link until reInitModel, and the datastream list was
							// already read before the removal.
							Triple tr = OREFactory
									.createTriple(
											fulltextManifestation,
											new URI(
													"info:fedora/fedora-system:def/view#disseminates"),
											manifestDS);
							rem.getAggregation().removeTriple(tr);

							addTriple(
									manifestDS,
									new URI(
											"http://purl.org/vocab/frbr/core#exemplarOf"),
									fulltextManifestation);

							// type the fulltext as digital item
							this.typeResource(manifestDS, new URI(
									"http://purl.org/spar/fabio/DigitalItem"));

						}
					}
				}
			}

			catch (OREException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		// Re-Init model
		this.reInitModel();
	}
	
	/**
	 * Returns true when the list holds at least one manifestation, because getManifestationDSs
	 * returns a list, possibly empty, rather than null; null or empty input gives false.
	 */
	private boolean existsFulltextDS(List<URI> fulltextManifestations) {

		boolean exists = false;
		if (fulltextManifestations != null) {
			for (URI fulltextManifestation : fulltextManifestations) {
				List<URI> manifestDSs = this
						.getManifestationDSs(fulltextManifestation);
				if (manifestDSs != null) {
					exists = true;
					break;
				}
			}
		}

		return exists;
	}
	
	/**
	 * Returns the datastreams disseminated by a manifestation, excluding the
	 * DiPP metadata datastreams.
	 */
	private List<URI> getManifestationDSs(URI manifestationURI) {
		// Collects the objects of the manifestation's disseminates triples without repeats,
		// leaving out those whose last path segment is a DiPP metadata id. A URI that fails to
		// parse ends the loop early.
		List<URI> manifestDSs = new ArrayList<URI>();
		Resource res = this.model.getResource(manifestationURI.toString());
		Property prop = this.model
				.getProperty("info:fedora/fedora-system:def/view#disseminates");

		NodeIterator iter = this.model.listObjectsOfProperty(res, prop);
		try {
			while (iter.hasNext()) {
				RDFNode node = iter.nextNode();
				URI nodeURI = new URI(node.asResource().getURI());
				if (!manifestDSs.contains(nodeURI)
						&& !Arrays.asList(FedoraVocabulary.DIPP_METADATA_IDS)
								.contains(
										this.getLast(nodeURI.toString(), "/"))) {
					manifestDSs.add(nodeURI);
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return manifestDSs;
	}

	/**
	 * Returns the subjects whose dc:title is one of the given titles.
	 */
	private List<URI> getManifestations(String[] fulltextObjectTitles) {
		// Matches dc:title against each title as a literal string; a subject found under several
		// titles is listed once, in the order it was first found.
		List<URI> manifestations = new ArrayList<URI>();

		try {
			for (String title : fulltextObjectTitles) {
				ResIterator iter = this.model
						.listSubjectsWithProperty(
								this.model
										.getProperty("http://purl.org/dc/elements/1.1/title"),
								title);
				while (iter.hasNext()) {
					URI manifestationURI = new URI(iter.nextResource().getURI());
					if (!manifestations.contains(manifestationURI)) {
						manifestations.add(manifestationURI);
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return manifestations;
	}

	/**
	 * Adds a triple with a resource object to the aggregation.
	 */
	private void addTriple(URI subject, URI predicate, URI object) {
		Triple tr;
		try {
			// If the triple cannot be created, the error is printed and nothing is added.
			tr = OREFactory.createTriple(subject, predicate, object);
			this.rem.getAggregation().addTriple(tr);
		} catch (OREException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a triple with a literal object to the aggregation.
	 */
	private void addTriple(URI subject, URI predicate, String value) {
		Triple tr;
		try {
			// Same as the URI overload, but the object is stored as a literal value.
			tr = OREFactory.createTriple(subject, predicate, value);
			this.rem.getAggregation().addTriple(tr);
		} catch (OREException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Close the current Jena Model and rebuild it from the ResourceMap
	 */
	public void reInitModel() {
		// Closes the outdated model before parsing a fresh one from the current map. If initModel
		// fails, the field still points at the closed model, and later lookups use it.
		this.model.close();
		initModel();
	}

	/**
	 * Take the ResourceMap, dump it to RDF/XML and init the Jena Model for
	 * searching and getting values
	 */
	private void initModel() {
		// The map is serialised to an RDF/XML string and parsed back with no base URI, so the
		// model reflects the aggregation as it stands at this moment.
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
		return rem;
	}

	public void setRem(ResourceMap rem) {
		// Replacing the map does not rebuild the model; run sets rem itself and then builds the
		// model from it.
		this.rem = rem;
	}

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		// The given model serves every lookup until the next reInitModel closes and replaces it.
		this.model = model;
	}

	public URI getMetadataEntity() {
		return metadataEntity;
	}

	public void setMetadataEntity(URI metadataEntity) {
		this.metadataEntity = metadataEntity;
	}

	public URI getFulltextEntity() {
		return fulltextEntity;
	}

	public void setFulltextEntity(URI fulltextEntity) {
		this.fulltextEntity = fulltextEntity;
	}

	public URI getSupplementEntity() {
		return supplementEntity;
	}

	public void setSupplementEntity(URI supplementEntity) {
		this.supplementEntity = supplementEntity;
	}

	public URI getAggURI() {
		return aggURI;
	}

	public void setAggURI(URI aggURI) {
		this.aggURI = aggURI;
	}

	public URI getTableEntity() {
		return tableEntity;
	}

	public void setTableEntity(URI tableEntity) {
		this.tableEntity = tableEntity;
	}

	public URI getCompressedEntity() {
		return compressedEntity;
	}

	public void setCompressedEntity(URI compressedEntity) {
		this.compressedEntity = compressedEntity;
	}

	public URI getVideoEntity() {
		return videoEntity;
	}

	public void setVideoEntity(URI videoEntity) {
		this.videoEntity = videoEntity;
	}

	/**
	 * Returns the last part of baseString after splitting it by separator.
	 */
	private String getLast(String baseString, String separator) {
		// separator is treated as a regular expression, and trailing empty parts are dropped, so
		// a/b/DC gives DC and a/b/ gives b.
		String[] parts = baseString.split(separator);
		return parts[parts.length - 1];
	}
}
