// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
// Reads TIFF and OME-TIFF through the JDK's javax.imageio TIFF plug-in.
package loci.formats.in;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import loci.formats.FormatException;
import loci.formats.FormatTools;
import loci.formats.IFormatReader;
import loci.formats.meta.MetadataStore;
import ome.xml.model.enums.PixelType;
import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/**
 * An OME-TIFF holds one series per Image element of the OME-XML in its first page's
 * ImageDescription, its planes following in page order, series after series. A plain TIFF is one
 * series whose pages are its Z planes and whose samples per pixel are its channels.
 */
public class TiffReader implements IFormatReader {

    /** The reader's own sizes of a series, kept apart from the store, which Main rewrites. */
    private static final class Series {
        int sizeX, sizeY, sizeZ, sizeC, sizeT, samples, firstPage;
        String order;
        PixelType type;

        int planes() { return sizeZ * sizeT * (sizeC / samples); }
    }

    private final List<Series> series = new ArrayList<>();
    private int current;
    private MetadataStore store;
    private ImageReader tiff;
    /** Whether the file, and so each plane that openBytes returns, is low byte first. */
    private boolean little;

    public boolean isThisType(String id) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(id, "r")) {
            int magic = in.length() < 4 ? 0 : in.readInt();
            return magic == 0x49492A00 || magic == 0x4D4D002A;
        }
    }

    /**
     * These bodies are empty, so the options, original-metadata and filtering settings are
     * dropped. Bio-Formats' readers keep these settings.
     */
    public void setMetadataOptions(DefaultMetadataOptions options) {}
    public void setOriginalMetadataPopulated(boolean populate) {}
    public void setMetadataFiltered(boolean filter) {}
    public void setMetadataStore(MetadataStore store) { this.store = store; }
    public MetadataStore getMetadataStore() { return store; }

    public void setId(String id) throws FormatException, IOException {
        ImageInputStream in = ImageIO.createImageInputStream(new File(id));
        if (in == null) throw new IOException("Cannot open " + id);
        in.mark();
        little = in.read() == 'I';
        in.reset();
        tiff = ImageIO.getImageReadersByFormatName("tiff").next();
        tiff.setInput(in);
        series.clear();
        current = 0;
        TIFFField description = TIFFDirectory.createFromMetadata(tiff.getImageMetadata(0))
            .getTIFFField(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
        String xml = description == null ? "" : description.getAsString(0);
        if (xml.contains("<OME")) readOME(xml);
        else readPlain();
    }

    private void readPlain() throws FormatException, IOException {
        SampleModel model = tiff.getRawImageType(0).getSampleModel();
        Series s = new Series();
        s.sizeX = tiff.getWidth(0);
        s.sizeY = tiff.getHeight(0);
        s.sizeZ = tiff.getNumImages(true);
        s.sizeC = s.samples = model.getNumBands();
        s.sizeT = 1;
        s.order = "XYCZT";
        switch (model.getDataType()) {
            case DataBuffer.TYPE_BYTE: s.type = PixelType.UINT8; break;
            case DataBuffer.TYPE_USHORT: s.type = PixelType.UINT16; break;
            case DataBuffer.TYPE_SHORT: s.type = PixelType.INT16; break;
            default: throw new FormatException("Unsupported TIFF sample type " + model.getDataType());
        }
        add(s);
    }

    private void readOME(String xml) throws FormatException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            NodeList images = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getElementsByTagNameNS("*", "Image");
            int page = 0;
            for (int i = 0; i < images.getLength(); i++) {
                Element image = (Element) images.item(i);
                Element pixels = (Element) image.getElementsByTagNameNS("*", "Pixels").item(0);
                Element channel = (Element) pixels.getElementsByTagNameNS("*", "Channel").item(0);
                Node date = image.getElementsByTagNameNS("*", "AcquisitionDate").item(0);
                Series s = new Series();
                s.sizeX = Integer.parseInt(pixels.getAttribute("SizeX"));
                s.sizeY = Integer.parseInt(pixels.getAttribute("SizeY"));
                s.sizeZ = Integer.parseInt(pixels.getAttribute("SizeZ"));
                s.sizeC = Integer.parseInt(pixels.getAttribute("SizeC"));
                s.sizeT = Integer.parseInt(pixels.getAttribute("SizeT"));
                String samples = channel == null ? "" : channel.getAttribute("SamplesPerPixel");
                s.samples = samples.isEmpty() ? 1 : Integer.parseInt(samples);
                s.order = pixels.getAttribute("DimensionOrder");
                s.type = PixelType.fromString(pixels.getAttribute("Type"));
                s.firstPage = page;
                page += s.planes();
                add(s);
                store.setPixelsPhysicalSizeX(positiveFloat(pixels, "PhysicalSizeX"), i);
                store.setPixelsPhysicalSizeY(positiveFloat(pixels, "PhysicalSizeY"), i);
                store.setPixelsPhysicalSizeZ(positiveFloat(pixels, "PhysicalSizeZ"), i);
                String increment = pixels.getAttribute("TimeIncrement");
                store.setPixelsTimeIncrement(increment.isEmpty() ? null : Double.valueOf(increment), i);
                store.setImageAcquiredDate(date == null ? null : date.getTextContent(), i);
            }
        } catch (Exception e) {
            throw new FormatException(e);
        }
    }

    private static PositiveFloat positiveFloat(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : new PositiveFloat(Double.valueOf(value));
    }

    /** Adds the series and fills the store with its values. */
    private void add(Series s) {
        int i = series.size();
        series.add(s);
        store.setPixelsSizeX(new PositiveInteger(s.sizeX), i);
        store.setPixelsSizeY(new PositiveInteger(s.sizeY), i);
        store.setPixelsSizeZ(new PositiveInteger(s.sizeZ), i);
        store.setPixelsSizeC(new PositiveInteger(s.sizeC), i);
        store.setPixelsSizeT(new PositiveInteger(s.sizeT), i);
        store.setPixelsDimensionOrder(s.order, i);
        store.setPixelsType(s.type, i);
        store.setPixelsBigEndian(!little, i);
        store.setChannelSamplesPerPixel(new PositiveInteger(s.samples), i, 0);
    }

    public int getSeriesCount() {
        if (tiff == null) throw new IllegalStateException("No file is open");
        return series.size();
    }
    /**
     * No range check is done here. Bio-Formats throws IllegalArgumentException for a series
     * outside 0 to getSeriesCount() - 1, while this stub fails only at the next call that looks
     * the series up.
     */
    public void setSeries(int series) { current = series; }
    public int getImageCount() { return series.get(current).planes(); }
    public int getRGBChannelCount() { return series.get(current).samples; }
    public String getDimensionOrder() { return series.get(current).order; }
    public boolean isLittleEndian() { return little; }

    public int getIndex(int z, int c, int t) {
        Series s = series.get(current);
        return FormatTools.getIndex(s.order, s.sizeZ, s.sizeC / s.samples, s.sizeT, s.planes(), z, c, t);
    }

    /**
     * The plane number is not checked against the series. Bio-Formats throws FormatException for a
     * plane outside it, while this stub reads whatever page firstPage + no names.
     */
    public byte[] openBytes(int no) throws FormatException, IOException {
        Series s = series.get(current);
        Raster raster = tiff.read(s.firstPage + no).getRaster();
        int pixels = s.sizeX * s.sizeY;
        int bytes = FormatTools.getBytesPerPixel(s.type);
        byte[] plane = new byte[pixels * bytes * s.samples];
        int[] samples = new int[pixels];
        for (int b = 0; b < s.samples; b++) {
            raster.getSamples(raster.getMinX(), raster.getMinY(), s.sizeX, s.sizeY, b, samples);
            for (int p = 0; p < pixels; p++) {
                for (int k = 0; k < bytes; k++) {
                    plane[(b * pixels + p) * bytes + k] = (byte) (samples[p] >> (8 * (little ? k : bytes - 1 - k)));
                }
            }
        }
        return plane;
    }

    public void close() throws IOException {
        if (tiff == null) return;
        ((ImageInputStream) tiff.getInput()).close();
        tiff.dispose();
        tiff = null;
    }
}
