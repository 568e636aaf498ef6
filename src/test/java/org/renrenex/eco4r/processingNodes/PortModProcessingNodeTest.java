package org.renrenex.eco4r.processingNodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.renrenex.eco4r.Maps.*;

import org.dspace.foresite.ResourceMap;
import org.junit.Test;

public class PortModProcessingNodeTest {

	@Test
	public void movesAggregationsAndResourceMapsToPort8080() throws Exception {
		ResourceMap rem = map("dipp:1");
		String pdf = content(rem, "content:1", "pdf");
		String file = datastream(rem, pdf, "PDF", "application/pdf");
		link(rem, pdf, ORE + "aggregates", file);
		link(rem, pdf, ORE + "isDescribedBy", pdf + "/rem.rdf");

		rem = new PortModProcessingNode().run(rem);
		String moved = OBJECTS.replace("9280", "8080");
		assertEquals(moved + "dipp:1/rem.rdf", rem.getURI().toString());
		assertTrue(has(rem, moved + "dipp:1", ORE + "aggregates", moved + "content:1"));
		assertTrue(has(rem, moved + "content:1", ORE + "isDescribedBy", moved + "content:1/rem.rdf"));
		assertTrue(has(rem, moved + "content:1", ORE + "aggregates", file));
		assertFalse(has(rem, pdf, null, null));
	}

}
