// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats.meta;

import ome.xml.model.enums.PixelType;
import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/** Gives back the per-image values; a value never set is null. */
public interface MetadataRetrieve {
    PositiveInteger getPixelsSizeX(int image);
    PositiveInteger getPixelsSizeY(int image);
    PositiveInteger getPixelsSizeZ(int image);
    PositiveInteger getPixelsSizeC(int image);
    PositiveInteger getPixelsSizeT(int image);
    PositiveFloat getPixelsPhysicalSizeX(int image);
    PositiveFloat getPixelsPhysicalSizeY(int image);
    PositiveFloat getPixelsPhysicalSizeZ(int image);
    PixelType getPixelsType(int image);
    String getPixelsDimensionOrder(int image);
    Boolean getPixelsBigEndian(int image);
    Double getPixelsTimeIncrement(int image);
    String getImageAcquiredDate(int image);
    PositiveInteger getChannelSamplesPerPixel(int image, int channel);
}
