/*
 * Runs the program's entry point and captures what it logs by attaching a log4j WriterAppender to
 * the Main logger. The test then checks that the logged RDF/XML describes the article, indented by
 * two and four spaces.
 */
package org.renrenex.eco4r.main;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * Runs against the repository that fedora/start.sh starts and fills.
 */
public class MainTest {

	@Test
	public void logsTheIndentedResourceMapOfTheArticle() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// The appender is removed in finally, so a failing run does not leave it attached to the
		// shared logger for later tests.
		Logger.getLogger(Main.class).addAppender(appender);
		try {
			Main.main(new String[0]);
		} finally {
			Logger.getLogger(Main.class).removeAppender(appender);
		}
		// The leading newline and spaces check the indentation as well as the content.
		assertTrue(log.toString().contains("\n  <rdf:Description rdf:about=\"http://localhost:8080/fedora/objects/dipp:1419\">"));
		assertTrue(log.toString().contains("\n    <rdf:type rdf:resource=\"http://purl.org/spar/fabio/JournalArticle\"/>"));
	}

}
