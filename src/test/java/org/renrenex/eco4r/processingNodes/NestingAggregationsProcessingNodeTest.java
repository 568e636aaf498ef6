/*
 * Tests NestingAggregationsProcessingNode. Each aggregated resource that links on through
 * hasManifestation, exemplar or disseminates becomes an ORE aggregation with its own rem.rdf and
 * aggregates what it links to. Leaf datastreams stay plain resources. The second test checks that
 * resources linking to each other do not make the run loop forever.
 */
package org.renrenex.eco4r.processingNodes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.renrenex.eco4r.Maps.*;

import java.net.URI;

import org.dspace.foresite.ResourceMap;
import org.junit.Test;

public class NestingAggregationsProcessingNodeTest {

	@Test
	public void nestsTheResourcesThatLinkFurtherResources() throws Exception {
		ResourceMap rem = map("dipp:1");
		String text = OBJECTS + "dipp:1/ScholarlyText";
		rem.getAggregation().createAggregatedResource(new URI(text));
		String pdf = content(rem, "content:1", "pdf");
		link(rem, text, FABIO + "hasManifestation", pdf);
		String file = datastream(rem, pdf, "PDF", "application/pdf");
		link(rem, pdf, FRBR + "exemplar", file);
		String dc = datastream(rem, pdf, "DC", "text/xml");

		rem = new NestingAggregationsProcessingNode().run(rem);
		for (String aggregation : new String[] { text, pdf }) {
			assertTrue(has(rem, aggregation, TYPE, ORE + "Aggregation"));
			assertTrue(has(rem, aggregation, ORE + "isDescribedBy", aggregation + "/rem.rdf"));
		}
		assertTrue(has(rem, text, ORE + "aggregates", pdf));
		assertTrue(has(rem, pdf, ORE + "aggregates", file));
		assertTrue(has(rem, pdf, DISSEMINATES, file));
		assertTrue(has(rem, pdf, ORE + "aggregates", dc));
		// A datastream reached only through disseminates is aggregated and typed fabio Metadata,
		// and its disseminates link is removed, while the exemplar keeps its link.
		assertFalse(has(rem, pdf, DISSEMINATES, dc));
		assertTrue(has(rem, dc, TYPE, FABIO + "Metadata"));
		// The PDF datastream has no outgoing links, so it is not turned into an aggregation.
		assertFalse(has(rem, file, TYPE, ORE + "Aggregation"));
	}

	@Test
	public void endsOnCyclicLinks() throws Exception {
		ResourceMap rem = map("dipp:1");
		String a = content(rem, "content:1", "pdf");
		String b = content(rem, "content:2", "html");
		link(rem, a, FABIO + "hasManifestation", b);
		link(rem, b, FABIO + "hasManifestation", a);
		// The cycle a to b to a must finish and still give each an aggregates link to the other.
		rem = new NestingAggregationsProcessingNode().run(rem);
		assertTrue(has(rem, a, ORE + "aggregates", b));
		assertTrue(has(rem, b, ORE + "aggregates", a));
	}

}
