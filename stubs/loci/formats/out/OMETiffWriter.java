// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
// Writes OME-TIFF through the JDK's javax.imageio TIFF plug-in.
package loci.formats.out;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import loci.formats.FormatException;
import loci.formats.FormatTools;
import loci.formats.FormatWriter;
import ome.xml.model.enums.PixelType;

/**
 * Writes the planes handed to saveBytes as the pages of one TIFF, in the order of their plane
 * numbers, with OME-XML describing image 0 of the metadata in the first page's ImageDescription.
 * A plane number saved again replaces the plane.
 */
public class OMETiffWriter extends FormatWriter {
    private ImageWriter tiff;
    private ImageOutputStream stream;
    /**
     * Planes wait here, sorted by number, until close writes them all; the real writer puts each
     * plane into the file during saveBytes.
     */
    private final Map<Integer, BufferedImage> planes = new TreeMap<>();

    @Override
    public void setId(String id) throws FormatException, IOException {
        super.setId(id);
        stream = ImageIO.createImageOutputStream(out);
        tiff = ImageIO.getImageWritersByFormatName("tiff").next();
        tiff.setOutput(stream);
        tiff.prepareWriteSequence(null);
    }

    /**
     * Plane no is the start of buf: SizeX by SizeY samples of the Type, low byte first where
     * BigEndian is false.
     */
    @Override
    public void saveBytes(int no, byte[] buf) throws FormatException, IOException {
        int bytes = FormatTools.getBytesPerPixel(metadataRetrieve.getPixelsType(0));
        boolean little = Boolean.FALSE.equals(metadataRetrieve.getPixelsBigEndian(0));
        int sizeX = getSizeX(), sizeY = getSizeY(), pixels = sizeX * sizeY;
        BufferedImage image = new BufferedImage(sizeX, sizeY,
            bytes == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster raster = image.getRaster();
        for (int p = 0; p < pixels; p++) {
            int value = 0;
            for (int k = 0; k < bytes; k++) value = value << 8 | buf[p * bytes + (little ? bytes - 1 - k : k)] & 0xFF;
            raster.setSample(p % sizeX, p / sizeX, 0, value);
        }
        planes.put(no, image);
    }

    private IIOMetadata describe(BufferedImage image) throws IOException {
        IIOMetadata metadata = tiff.getDefaultImageMetadata(new ImageTypeSpecifier(image), tiff.getDefaultWriteParam());
        TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
        TIFFTag tag = BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
        directory.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_ASCII, 1, new String[] {omeXML()}));
        return directory.getAsMetadata();
    }

    private String omeXML() {
        String order = metadataRetrieve.getPixelsDimensionOrder(0);
        PixelType type = metadataRetrieve.getPixelsType(0);
        // The XML has only Image and Pixels, without the TiffData elements the real writer adds to
        // tie pages to planes.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\">"
            + "<Image ID=\"Image:0\"><Pixels ID=\"Pixels:0\""
            + " DimensionOrder=\"" + (order == null ? "XYZCT" : order) + "\" Type=\"" + type.getValue() + "\""
            + " SizeX=\"" + getSizeX() + "\" SizeY=\"" + getSizeY() + "\""
            + " SizeZ=\"" + metadataRetrieve.getPixelsSizeZ(0) + "\""
            + " SizeC=\"" + metadataRetrieve.getPixelsSizeC(0) + "\""
            + " SizeT=\"" + metadataRetrieve.getPixelsSizeT(0) + "\""
            + attribute("PhysicalSizeX", metadataRetrieve.getPixelsPhysicalSizeX(0))
            + attribute("PhysicalSizeY", metadataRetrieve.getPixelsPhysicalSizeY(0))
            + attribute("PhysicalSizeZ", metadataRetrieve.getPixelsPhysicalSizeZ(0))
            + "/></Image></OME>";
    }

    private static String attribute(String name, Object value) {
        return value == null ? "" : " " + name + "=\"" + value + "\"";
    }

    @Override
    public void close() throws IOException {
        boolean first = true;
        for (BufferedImage image : planes.values()) {
            tiff.writeToSequence(new IIOImage(image, null, first ? describe(image) : null), null);
            first = false;
        }
        tiff.endWriteSequence();
        stream.close();
        tiff.dispose();
    }
}
