// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats;

import java.io.IOException;

import loci.formats.in.DefaultMetadataOptions;
import loci.formats.meta.MetadataStore;

/** A reader of one image file: its series, and the planes of the current series. */
public interface IFormatReader {
    /** Whether this reader recognises the file by its content. */
    boolean isThisType(String id) throws IOException;
    void setMetadataOptions(DefaultMetadataOptions options);
    void setOriginalMetadataPopulated(boolean populate);
    void setMetadataFiltered(boolean filter);
    /** The store that setId fills. */
    void setMetadataStore(MetadataStore store);
    MetadataStore getMetadataStore();
    void setId(String id) throws FormatException, IOException;
    /** Throws IllegalStateException before a file is open. */
    int getSeriesCount();
    void setSeries(int series);
    /** The number of planes of the current series. */
    int getImageCount();
    /** The samples (channels) that each plane holds. */
    int getRGBChannelCount();
    String getDimensionOrder();
    /** The plane number of (z, c, t) in the current series' dimension order. */
    int getIndex(int z, int c, int t);
    /** Whether openBytes gives 16-bit samples low byte first. */
    boolean isLittleEndian();
    /** The plane's samples, channel after channel. */
    byte[] openBytes(int no) throws FormatException, IOException;
    /** Closes the file. */
    void close() throws IOException;
}
