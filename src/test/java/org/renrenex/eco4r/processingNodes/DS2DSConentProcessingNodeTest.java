/*
 * Checks that DS2DSConentProcessingNode replaces each datastream URI with its /content form
 * wherever it appears as subject or object. The datastream's properties move with it, and the
 * rewrite is applied only once. Literals that merely contain a datastream URI are left untouched.
 */
package org.renrenex.eco4r.processingNodes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.renrenex.eco4r.Maps.*;

import org.dspace.foresite.ResourceMap;
import org.junit.Test;

public class DS2DSConentProcessingNodeTest {

	@Test
	public void pointsEachDatastreamAtItsContent() throws Exception {
		ResourceMap rem = map("dipp:1");
		String pdf = content(rem, "content:1", "pdf");
		String file = datastream(rem, pdf, "PDF", "application/pdf");
		String dc = datastream(rem, pdf, "DC", "text/xml");
		link(rem, pdf, FRBR + "exemplar", file);
		link(rem, file, DCTERMS + "source", dc);
		literal(rem, pdf, DC + "description", "Full text at " + file);

		rem = new DS2DSConentProcessingNode().run(rem);
		for (String ds : new String[] { file, dc }) {
			assertTrue(has(rem, pdf, DISSEMINATES, ds + "/content"));
			assertTrue(has(rem, ds + "/content", DS + "size", "12"));
			assertFalse(has(rem, ds, null, null));
			assertFalse(has(rem, null, null, ds));
			// A doubled /content suffix would show the rewrite had been applied twice to the same
			// URI.
			assertFalse(has(rem, ds + "/content/content", null, null));
		}
		assertTrue(has(rem, pdf, FRBR + "exemplar", file + "/content"));
		assertTrue(has(rem, file + "/content", DCTERMS + "source", dc + "/content"));
		assertTrue(has(rem, pdf, DC + "description", "Full text at " + file));
	}

}
