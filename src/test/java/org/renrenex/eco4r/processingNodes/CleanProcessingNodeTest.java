/*
 * Builds an article map and runs CleanProcessingNode on it once, then checks what survives. The
 * article has creators, identifiers, a rights literal, a model link, a DC datastream and one
 * constituent pdf object, which has its own creator and PDF datastream. Afterwards the article
 * keeps its dc:identifier and creators, loses its hasConstituent, disseminates and hasModel links,
 * and has its rights literal replaced by a URI. The constituent loses dc:identifier and hasModel
 * but keeps its title, creator and disseminates link.
 */
package org.renrenex.eco4r.processingNodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.renrenex.eco4r.Maps.*;

import java.util.Arrays;

import org.dspace.foresite.Agent;
import org.dspace.foresite.OREFactory;
import org.dspace.foresite.ResourceMap;
import org.junit.Test;

public class CleanProcessingNodeTest {

	@Test
	public void dropsRepositoryInternalStatements() throws Exception {
		ResourceMap rem = map("dipp:1");
		String article = OBJECTS + "dipp:1";
		for (String name : new String[] { "Anna Muster", "Ben Beispiel" }) {
			Agent agent = OREFactory.createAgent();
			agent.addName(name);
			rem.getAggregation().addCreator(agent);
		}
		literal(rem, article, DC + "identifier", "dipp:1");
		literal(rem, article, DCTERMS + "rights", "DPPL");
		link(rem, article, HAS_MODEL, OBJECTS + "DiPP:article");
		datastream(rem, article, "DC", "text/xml");
		String pdf = content(rem, "content:1", "pdf");
		link(rem, article, HAS_CONSTITUENT, pdf);
		literal(rem, pdf, DC + "identifier", "content:1");
		Agent author = OREFactory.createAgent();
		author.addName("Carla Autor");
		// get(0) is the pdf object, the only aggregated resource at this point.
		rem.getAggregation().getAggregatedResources().get(0).addCreator(author);
		String file = datastream(rem, pdf, "PDF", "application/pdf");
		// A statement about the model object itself, so the test can check that every statement
		// with that subject is removed.
		literal(rem, OBJECTS + "DiPP:data", DC + "title", "data model");

		rem = new CleanProcessingNode().run(rem);
		assertFalse(has(rem, article, HAS_CONSTITUENT, null));
		assertFalse(has(rem, article, DISSEMINATES, null));
		assertFalse(has(rem, article, HAS_MODEL, null));
		assertTrue(has(rem, article, DC + "identifier", "dipp:1"));
		assertTrue(has(rem, article, DCTERMS + "rights", "http://www.dipp.nrw.de/lizenzen/dppl/"));
		assertFalse(has(rem, article, DCTERMS + "rights", "DPPL"));
		assertEquals(Arrays.asList("Anna Muster", "Ben Beispiel"), creatorNames(rem));

		assertFalse(has(rem, pdf, DC + "identifier", null));
		assertFalse(has(rem, pdf, HAS_MODEL, null));
		assertTrue(has(rem, pdf, DC + "title", "pdf"));
		assertEquals("Carla Autor", rem.getAggregation().getAggregatedResources().get(0).getCreators()
				.get(0).getNames().get(0));
		assertTrue(has(rem, pdf, DISSEMINATES, file));
		assertFalse(has(rem, OBJECTS + "DiPP:data", null, null));
		assertTrue(has(rem, file, DS + "MIMEType", "application/pdf"));
		// Of the seven datastream properties that Maps.datastream adds, only MIMEType is expected
		// to remain.
		for (String property : new String[] { "checksum", "checksumType", "state", "size",
				"controlGroup", "versionable" }) {
			assertFalse(has(rem, file, DS + property, null));
		}
	}

}
