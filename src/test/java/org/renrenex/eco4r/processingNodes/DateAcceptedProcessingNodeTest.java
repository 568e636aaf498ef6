/*
 * Checks that DateAcceptedProcessingNode moves the aggregation's dcterms:created value unchanged
 * to dcterms:dateAccepted, and leaves other statements in place, such as a constituent's title.
 */
package org.renrenex.eco4r.processingNodes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.renrenex.eco4r.Maps.*;

import java.util.Date;

import org.dspace.foresite.ResourceMap;
import org.junit.Test;

public class DateAcceptedProcessingNodeTest {

	@Test
	public void renamesCreatedToDateAccepted() throws Exception {
		ResourceMap rem = map("dipp:1");
		rem.getAggregation().setCreated(new Date(0));
		// The expected value is whatever lexical form the serialiser writes for epoch zero, so the
		// test does not depend on its date format.
		String created = model(rem).listObjectsOfProperty(
				model(rem).getProperty(DCTERMS + "created")).nextNode().asLiteral().getLexicalForm();
		content(rem, "content:1", "pdf");

		rem = new DateAcceptedProcessingNode().run(rem);
		assertTrue(has(rem, OBJECTS + "dipp:1", DCTERMS + "dateAccepted", created));
		assertFalse(has(rem, null, DCTERMS + "created", null));
		assertTrue(has(rem, OBJECTS + "content:1", DC + "title", "pdf"));
	}

}
