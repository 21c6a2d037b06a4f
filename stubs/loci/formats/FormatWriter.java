// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats;

import java.io.File;
import java.io.IOException;

import loci.formats.meta.MetadataRetrieve;

/** What the writers share: image 0 of the metadata describes what saveBytes is handed. */
public abstract class FormatWriter {
    protected MetadataRetrieve metadataRetrieve;
    protected File out;

    public void setMetadataRetrieve(MetadataRetrieve retrieve) { metadataRetrieve = retrieve; }

    /** Names the file to write, which starts anew. */
    public void setId(String id) throws FormatException, IOException {
        out = new File(id);
        out.delete();
    }

    protected int getSizeX() { return metadataRetrieve.getPixelsSizeX(0).getValue(); }
    protected int getSizeY() { return metadataRetrieve.getPixelsSizeY(0).getValue(); }

    public abstract void saveBytes(int no, byte[] buf) throws FormatException, IOException;
    public abstract void close() throws IOException;
}
