// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats;

import java.io.IOException;

import loci.formats.in.DefaultMetadataOptions;
import loci.formats.meta.MetadataStore;

/** Hands every call on to another reader; subclasses change what they need. */
public abstract class ReaderWrapper implements IFormatReader {
    protected IFormatReader reader;

    /**
     * A null reader is accepted here and left for a subclass to set later, as ImageReader does;
     * Bio-Formats' ReaderWrapper throws IllegalArgumentException when handed null.
     */
    protected ReaderWrapper(IFormatReader reader) { this.reader = reader; }

    public boolean isThisType(String id) throws IOException { return reader.isThisType(id); }
    public void setMetadataOptions(DefaultMetadataOptions options) { reader.setMetadataOptions(options); }
    public void setOriginalMetadataPopulated(boolean populate) { reader.setOriginalMetadataPopulated(populate); }
    public void setMetadataFiltered(boolean filter) { reader.setMetadataFiltered(filter); }
    public void setMetadataStore(MetadataStore store) { reader.setMetadataStore(store); }
    public MetadataStore getMetadataStore() { return reader.getMetadataStore(); }
    public void setId(String id) throws FormatException, IOException { reader.setId(id); }
    public int getSeriesCount() { return reader.getSeriesCount(); }
    public void setSeries(int series) { reader.setSeries(series); }
    public int getImageCount() { return reader.getImageCount(); }
    public int getRGBChannelCount() { return reader.getRGBChannelCount(); }
    public String getDimensionOrder() { return reader.getDimensionOrder(); }
    public int getIndex(int z, int c, int t) { return reader.getIndex(z, c, t); }
    public boolean isLittleEndian() { return reader.isLittleEndian(); }
    public byte[] openBytes(int no) throws FormatException, IOException { return reader.openBytes(no); }
    public void close() throws IOException { reader.close(); }
}
