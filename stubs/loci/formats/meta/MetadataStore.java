// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats.meta;

import ome.xml.model.enums.PixelType;
import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/** Takes the per-image values that a reader finds and that Main rewrites. */
public interface MetadataStore {
    void setPixelsSizeX(PositiveInteger sizeX, int image);
    void setPixelsSizeY(PositiveInteger sizeY, int image);
    void setPixelsSizeZ(PositiveInteger sizeZ, int image);
    void setPixelsSizeC(PositiveInteger sizeC, int image);
    void setPixelsSizeT(PositiveInteger sizeT, int image);
    void setPixelsPhysicalSizeX(PositiveFloat physicalSizeX, int image);
    void setPixelsPhysicalSizeY(PositiveFloat physicalSizeY, int image);
    void setPixelsPhysicalSizeZ(PositiveFloat physicalSizeZ, int image);
    void setPixelsType(PixelType type, int image);
    void setPixelsDimensionOrder(String dimensionOrder, int image);
    void setPixelsBigEndian(Boolean bigEndian, int image);
    void setPixelsTimeIncrement(Double timeIncrement, int image);
    void setImageAcquiredDate(String date, int image);
    void setChannelSamplesPerPixel(PositiveInteger samples, int image, int channel);
    void setPlaneTheZ(PositiveInteger theZ, int image, int plane);
    void setPlaneTheC(PositiveInteger theC, int image, int plane);
    void setPlaneTheT(PositiveInteger theT, int image, int plane);
}
