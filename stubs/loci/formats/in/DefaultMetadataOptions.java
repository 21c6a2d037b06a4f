// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats.in;

/** The options handed to a reader; the stand-in's reader reads the same metadata whatever they are. */
public class DefaultMetadataOptions {
    public DefaultMetadataOptions(MetadataLevel level) {}
}
