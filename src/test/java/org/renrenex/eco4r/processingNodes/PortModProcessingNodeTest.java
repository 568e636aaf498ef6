/*
 * Tests PortModProcessingNode, which moves aggregation and resource map URIs to port 8080. The
 * first test shows that the map URI, the root aggregation, the aggregated resources and the
 * isDescribedBy targets move. A datastream that is only the object of an aggregates link keeps its
 * old port. The second test shows that any port is replaced, not only 9280, that a resource URI
 * with no port gains 8080, and that a URI with parentheses survives.
 */
package org.renrenex.eco4r.processingNodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.renrenex.eco4r.Maps.*;

import java.net.URI;

import org.dspace.foresite.OREFactory;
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

	@Test
	public void changesOnlyThePortOfAnyAggregationAndMap() throws Exception {
		// The digits 9281 also occur inside the pid, so the checks show that only the port changes
		// and the pid stays as it was.
		String objects = "http://localhost:9281/fedora/objects/";
		ResourceMap rem = OREFactory.createAggregation(new URI(objects + "dipp:9281"))
				.createResourceMap(new URI(objects + "dipp:9281/rem.rdf"));
		String table = "http://localhost/fedora/objects/dipp:9281/Table(1)";
		rem.getAggregation().createAggregatedResource(new URI(table));
		// The CSV target is checked only for existence, not for its port.
		link(rem, table, ORE + "aggregates", objects + "content:1/datastreams/CSV");

		rem = new PortModProcessingNode().run(rem);
		String moved = OBJECTS.replace("9280", "8080");
		assertEquals(moved + "dipp:9281/rem.rdf", rem.getURI().toString());
		assertTrue(has(rem, moved + "dipp:9281", ORE + "isDescribedBy", moved + "dipp:9281/rem.rdf"));
		assertTrue(has(rem, moved + "dipp:9281", ORE + "aggregates", moved + "dipp:9281/Table(1)"));
		assertTrue(has(rem, moved + "dipp:9281/Table(1)", ORE + "aggregates", null));
	}

}
