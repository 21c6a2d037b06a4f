// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats.services;

import loci.common.services.AbstractService;
import loci.formats.ome.OMEXMLMetadata;

public class OMEXMLServiceImpl extends AbstractService implements OMEXMLService {
    public OMEXMLMetadata createOMEXMLMetadata() { return new OMEXMLMetadata(); }
}
