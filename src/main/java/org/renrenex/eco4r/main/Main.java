/*
 * Builds the resource map for the object id "dipp:1419" from the "configuration" directory,
 * serialises it to RDF/XML, reformats the XML with XmlFormatter and logs it at info level.
 */
package org.renrenex.eco4r.main;

import org.apache.log4j.Logger;
import org.dspace.foresite.ORESerialiser;
import org.dspace.foresite.ORESerialiserException;
import org.dspace.foresite.ORESerialiserFactory;
import org.dspace.foresite.ResourceMap;
import org.dspace.foresite.ResourceMapDocument;
import org.renrenex.eco4r.sandbox.XmlFormatter;

public class Main {
	private static Logger logger = Logger.getLogger(Main.class);

	public static void main(String[] args) throws ORESerialiserException {
		String path = "configuration";
		ResourceMapGenerator generator = new ResourceMapGenerator(path);
		ResourceMap rem = generator.generateResourceMap("dipp:1419");

		ORESerialiser serialiser = ORESerialiserFactory.getInstance("RDF/XML");
		ResourceMapDocument remDoc = serialiser.serialiseRaw(rem);
		// getSerialisation gives the RDF/XML text; a serialisation failure leaves main through
		// ORESerialiserException.
		String remString = remDoc.getSerialisation();
		String newString = XmlFormatter.format(remString);
		logger.info(newString);
	}

}
