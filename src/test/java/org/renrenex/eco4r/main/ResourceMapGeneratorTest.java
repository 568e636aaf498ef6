/*
 * Integration tests of ResourceMapGenerator against a live repository. One test runs with the
 * configured processing nodes, one with the node list removed so the raw map shape can be checked,
 * and one uses an absent object. Expected URIs are built from Maps.OBJECTS, which uses port 9280,
 * while in the processed map the article and constituent URIs appear on port 8080.
 */
package org.renrenex.eco4r.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.renrenex.eco4r.Maps.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Instant;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;

import org.dspace.foresite.ResourceMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the repository that fedora/start.sh starts and fills.
 */
public class ResourceMapGeneratorTest {
	/**
	 * URI of the test article as describe produces it, before any node changes the port.
	 */
	private static final String ARTICLE = OBJECTS + "dipp:1419";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void givesTheProcessedMapOfTheArticle() throws Exception {
		// The configuration directory is resolved against the working directory, so the test must
		// run from the project root.
		ResourceMap rem = new ResourceMapGenerator("configuration").generateResourceMap("dipp:1419");
		// The article and pdf object are checked on port 8080, while the datastream URIs checked
		// below stay on 9280.
		String article = ARTICLE.replace("9280", "8080");
		String pdf = OBJECTS.replace("9280", "8080") + "content:1419-pdf";
		assertEquals(article + "/rem.rdf", rem.getURI().toString());
		assertTrue(has(rem, article, TYPE, FABIO + "JournalArticle"));
		for (String entity : new String[] { "ScholarlyText", "Supplement", "Metadata" }) {
			assertTrue(has(rem, article, ORE + "aggregates", article + "/" + entity));
			assertTrue(has(rem, article + "/" + entity, ORE + "isDescribedBy", article + "/" + entity + "/rem.rdf"));
		}
		assertTrue(has(rem, pdf, TYPE, ORE + "Aggregation"));
		assertTrue(has(rem, pdf, FRBR + "exemplar", OBJECTS + "content:1419-pdf/datastreams/PDF/content"));
		assertTrue(has(rem, OBJECTS + "content:1419-pdf/datastreams/PDF/content", DS + "MIMEType", "application/pdf"));
		// The processed map must have dateAccepted and no created statement, no hasConstituent
		// links, and no statement left about the 9280 article URI.
		assertTrue(has(rem, article, DCTERMS + "dateAccepted", null));
		assertFalse(has(rem, null, DCTERMS + "created", null));
		assertFalse(has(rem, null, HAS_CONSTITUENT, null));
		assertFalse(has(rem, ARTICLE, null, null));
	}

	@Test
	public void mapsTheRepositoryObjectWithoutNodes() throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("configuration/generator.properties")) {
			props.load(in);
		}
		// Removing processingNodes and storing the remaining properties in a temporary directory
		// gives a generator that runs no nodes, so the assertions see describe's raw output.
		props.remove("processingNodes");
		try (OutputStream out = new FileOutputStream(new File(folder.getRoot(), "generator.properties"))) {
			props.store(out, null);
		}
		ResourceMap rem = new ResourceMapGenerator(folder.getRoot().getPath()).generateResourceMap("dipp:1419");

		String other = OBJECTS + "content:1419-other";
		assertTrue(has(rem, ARTICLE, ORE + "aggregates", other));
		assertTrue(has(rem, other, DC + "title", "other"));
		assertTrue(has(rem, other, DISSEMINATES, other + "/datastreams/CSV"));
		assertTrue(has(rem, other + "/datastreams/CSV", DS + "MIMEType", "text/csv"));
		assertTrue(has(rem, other + "/datastreams/CSV", DS + "size", "18"));
		assertTrue(has(rem, other + "/datastreams/CSV", DS + "checksumType", "MD5"));
		assertTrue(has(rem, ARTICLE, HAS_MODEL, OBJECTS + "DiPP:article"));
		assertTrue(has(rem, ARTICLE, HAS_CONSTITUENT, other));
		assertTrue(has(rem, ARTICLE, DCTERMS + "rights", "DPPL"));
		assertTrue(has(rem, ARTICLE, DC + "title", "Sample article on resource maps"));
		// Creators never appear as dc:creator triples; they show up only as agents of the
		// aggregation, which creatorNames returns sorted.
		assertFalse(has(rem, ARTICLE, DC + "creator", "Anna Muster"));
		assertEquals(Arrays.asList("Anna Muster", "Ben Beispiel"), creatorNames(rem));

		// The expected creation time is read from the raw profile XML with a regex and compared in
		// whole seconds.
		try (Scanner profile = new Scanner(new URL(ARTICLE + "?format=xml").openStream())) {
			profile.findWithinHorizon("<objCreateDate>([^<]*)<", 0);
			assertEquals(Instant.parse(profile.match().group(1)).getEpochSecond(),
					rem.getAggregation().getCreated().getTime() / 1000);
		}
	}

	@Test
	public void givesNullForAnObjectThatTheRepositoryDoesNotHold() {
		// dipp:0 is taken to be absent, so the profile request fails and the generator returns
		// null.
		assertNull(new ResourceMapGenerator("configuration").generateResourceMap("dipp:0"));
	}

}
