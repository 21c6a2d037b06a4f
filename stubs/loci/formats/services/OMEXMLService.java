// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats.services;

import loci.common.services.Service;
import loci.formats.ome.OMEXMLMetadata;

/** Made by ome-common's ServiceFactory, whose services.properties names OMEXMLServiceImpl. */
public interface OMEXMLService extends Service {
    /** A new, empty metadata store. */
    OMEXMLMetadata createOMEXMLMetadata();
}
