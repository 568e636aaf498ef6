/*
 * Tests DiPPProcessingNode on maps shaped like generator output. A full article becomes typed
 * fabio entities: a ScholarlyText whose manifestation is the pdf object, and a WebPage aggregated
 * from the identifier that is a URL. It also gains a Metadata entity pointing at the DC and
 * RELS-EXT datastreams, and a Supplement whose manifestations each have one datastream as
 * exemplar. The other tests cover a map that is not an article, which comes back untouched, and an
 * article lacking content for each entity.
 */
package org.renrenex.eco4r.processingNodes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.renrenex.eco4r.Maps.*;

import com.hp.hpl.jena.rdf.model.Model;

import org.dspace.foresite.ResourceMap;
import org.junit.Test;

public class DiPPProcessingNodeTest {
	private static final String ARTICLE = OBJECTS + "dipp:1";

	/** An article with a pdf, a multimedia and an other object; model is its hasModel. */
	private ResourceMap article(String model) throws Exception {
		ResourceMap rem = map("dipp:1");
		// The model argument decides whether hasModel marks the map as an article; content objects
		// get hasModel DiPP:data from Maps.content.
		link(rem, ARTICLE, HAS_MODEL, OBJECTS + model);
		// Two identifiers: the URL becomes the splash page, and the URN becomes that page's
		// dc:identifier.
		literal(rem, ARTICLE, DCTERMS + "identifier", "http://www.example.org/articles/1");
		literal(rem, ARTICLE, DCTERMS + "identifier", "urn:nbn:de:0000-1");
		datastream(rem, ARTICLE, "DC", "text/xml");
		datastream(rem, ARTICLE, "RELS-EXT", "application/rdf+xml");
		String pdf = content(rem, "content:1", "pdf");
		datastream(rem, pdf, "PDF", "application/pdf");
		datastream(rem, pdf, "DC", "text/xml");
		datastream(rem, content(rem, "content:2", "multimedia"), "VIDEO", "video/mpeg");
		String other = content(rem, "content:3", "other");
		// content:3 carries two datastreams of different kinds, so one object feeds two supplement
		// manifestations.
		datastream(rem, other, "ZIP", "application/zip");
		datastream(rem, other, "CSV", "text/csv");
		return rem;
	}

	@Test
	public void restructuresAnArticleIntoFabioEntities() throws Exception {
		ResourceMap rem = new DiPPProcessingNode().run(article("DiPP:article"));
		String pdf = OBJECTS + "content:1";
		String text = ARTICLE + "/ScholarlyText";
		assertTrue(has(rem, ARTICLE, TYPE, FABIO + "JournalArticle"));

		assertTrue(has(rem, ARTICLE, ORE + "aggregates", text));
		assertTrue(has(rem, text, TYPE, "http://purl.org/eprint/type/ScholarlyText"));
		assertTrue(has(rem, text, FABIO + "hasManifestation", pdf));
		assertTrue(has(rem, pdf, FRBR + "exemplar", pdf + "/datastreams/PDF"));
		assertTrue(has(rem, pdf + "/datastreams/PDF", TYPE, FABIO + "DigitalItem"));
		// The PDF datastream becomes an exemplar instead of being disseminated, and the pdf
		// object's DC datastream is not made an exemplar.
		assertFalse(has(rem, pdf, DISSEMINATES, pdf + "/datastreams/PDF"));
		assertFalse(has(rem, pdf, FRBR + "exemplar", pdf + "/datastreams/DC"));

		String page = "http://www.example.org/articles/1";
		assertTrue(has(rem, ARTICLE, ORE + "aggregates", page));
		assertTrue(has(rem, page, TYPE, FABIO + "WebPage"));
		assertTrue(has(rem, page, DC + "identifier", "urn:nbn:de:0000-1"));

		assertTrue(has(rem, ARTICLE + "/Metadata", TYPE, FABIO + "BibliographicMetadata"));
		assertTrue(has(rem, ARTICLE + "/Metadata", FABIO + "hasRepresentation", ARTICLE + "/datastreams/DC"));
		assertTrue(has(rem, ARTICLE + "/Metadata", FABIO + "hasRepresentation", ARTICLE + "/datastreams/RELS-EXT"));

		String supplement = ARTICLE + "/Supplement";
		assertTrue(has(rem, ARTICLE, ORE + "aggregates", supplement));
		// Each row pairs the entity name added under the article with the datastream expected as
		// its exemplar, chosen by mime type: mpeg video, zip and csv.
		String[][] manifestations = { { "Video", "content:2/datastreams/VIDEO" },
				{ "Compressed", "content:3/datastreams/ZIP" }, { "Table", "content:3/datastreams/CSV" } };
		for (String[] m : manifestations) {
			assertTrue(has(rem, supplement, FABIO + "hasManifestation", ARTICLE + "/" + m[0]));
			assertTrue(has(rem, ARTICLE + "/" + m[0], FRBR + "exemplar", OBJECTS + m[1]));
		}
		assertTrue(has(rem, OBJECTS + "content:2/datastreams/VIDEO", TYPE, FABIO + "MovingImage"));
	}

	@Test
	public void leavesAnAggregationThatIsNoArticleUnchanged() throws Exception {
		ResourceMap rem = article("DiPP:data");
		Model before = model(rem);
		// assertSame requires the same map object back, and the isomorphism check requires that no
		// statement changed.
		assertSame(rem, new DiPPProcessingNode().run(rem));
		assertTrue(model(rem).isIsomorphicWith(before));
	}

	@Test
	public void addsOnlyTheEntitiesThatAnArticleHasContentFor() throws Exception {
		// dcterms:type marks the article; no splash page, no metadata datastreams, and only a
		// datastream of unknown type among the supplements
		ResourceMap rem = map("dipp:1");
		literal(rem, ARTICLE, DCTERMS + "type", "article");
		literal(rem, ARTICLE, DCTERMS + "identifier", "urn:nbn:de:0000-1");
		datastream(rem, content(rem, "content:3", "other"), "BIN", "application/octet-stream");
		rem = new DiPPProcessingNode().run(rem);
		assertTrue(has(rem, ARTICLE, TYPE, FABIO + "JournalArticle"));
		// With only an unknown mime type there is no Supplement, and with no URL identifier there
		// is no page, so no dc:identifier statement carries the URN.
		assertFalse(has(rem, ARTICLE + "/ScholarlyText", null, null));
		assertFalse(has(rem, ARTICLE + "/Supplement", null, null));
		assertFalse(has(rem, ARTICLE + "/Metadata", null, null));
		assertFalse(has(rem, null, DC + "identifier", "urn:nbn:de:0000-1"));
	}

}
