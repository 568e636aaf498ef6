package org.renrenex.eco4r.postprocessing;

import org.dspace.foresite.ResourceMap;

/**
 * A step of the resource map post-processing: takes a resource map and returns the processed one.
 */
public interface ProcessingNode {

	ResourceMap run(ResourceMap rem);

}
