// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats.ome;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;
import ome.xml.model.enums.PixelType;
import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/** A store of OME values, each kept under its name and indices (image, then channel or plane). */
public class OMEXMLMetadata implements MetadataStore, MetadataRetrieve {
    private final Map<String, Object> values = new HashMap<>();

    private void set(String name, Object value, int... index) {
        values.put(name + Arrays.toString(index), value);
    }

    /**
     * Each value sits under its name plus its index list, such as SizeX[0] or SamplesPerPixel[0,
     * 0], so any index never set reads back as null; the real store's getters walk the OME model
     * and throw for an image that was never made.
     */
    @SuppressWarnings("unchecked")
    private <T> T get(String name, int... index) {
        return (T) values.get(name + Arrays.toString(index));
    }

    public void setPixelsSizeX(PositiveInteger sizeX, int image) { set("SizeX", sizeX, image); }
    public void setPixelsSizeY(PositiveInteger sizeY, int image) { set("SizeY", sizeY, image); }
    public void setPixelsSizeZ(PositiveInteger sizeZ, int image) { set("SizeZ", sizeZ, image); }
    public void setPixelsSizeC(PositiveInteger sizeC, int image) { set("SizeC", sizeC, image); }
    public void setPixelsSizeT(PositiveInteger sizeT, int image) { set("SizeT", sizeT, image); }
    public void setPixelsPhysicalSizeX(PositiveFloat size, int image) { set("PhysicalSizeX", size, image); }
    public void setPixelsPhysicalSizeY(PositiveFloat size, int image) { set("PhysicalSizeY", size, image); }
    public void setPixelsPhysicalSizeZ(PositiveFloat size, int image) { set("PhysicalSizeZ", size, image); }
    public void setPixelsType(PixelType type, int image) { set("Type", type, image); }
    public void setPixelsDimensionOrder(String order, int image) { set("DimensionOrder", order, image); }
    public void setPixelsBigEndian(Boolean bigEndian, int image) { set("BigEndian", bigEndian, image); }
    public void setPixelsTimeIncrement(Double increment, int image) { set("TimeIncrement", increment, image); }
    public void setImageAcquiredDate(String date, int image) { set("AcquiredDate", date, image); }
    public void setChannelSamplesPerPixel(PositiveInteger samples, int image, int channel) {
        set("SamplesPerPixel", samples, image, channel);
    }
    /**
     * The real plane setters take NonNegativeInteger, so a first plane index of 0 fits there but
     * not in a PositiveInteger; this stub has no getters for these values.
     */
    public void setPlaneTheZ(PositiveInteger theZ, int image, int plane) { set("TheZ", theZ, image, plane); }
    public void setPlaneTheC(PositiveInteger theC, int image, int plane) { set("TheC", theC, image, plane); }
    public void setPlaneTheT(PositiveInteger theT, int image, int plane) { set("TheT", theT, image, plane); }

    public PositiveInteger getPixelsSizeX(int image) { return get("SizeX", image); }
    public PositiveInteger getPixelsSizeY(int image) { return get("SizeY", image); }
    public PositiveInteger getPixelsSizeZ(int image) { return get("SizeZ", image); }
    public PositiveInteger getPixelsSizeC(int image) { return get("SizeC", image); }
    public PositiveInteger getPixelsSizeT(int image) { return get("SizeT", image); }
    public PositiveFloat getPixelsPhysicalSizeX(int image) { return get("PhysicalSizeX", image); }
    public PositiveFloat getPixelsPhysicalSizeY(int image) { return get("PhysicalSizeY", image); }
    public PositiveFloat getPixelsPhysicalSizeZ(int image) { return get("PhysicalSizeZ", image); }
    public PixelType getPixelsType(int image) { return get("Type", image); }
    public String getPixelsDimensionOrder(int image) { return get("DimensionOrder", image); }
    public Boolean getPixelsBigEndian(int image) { return get("BigEndian", image); }
    public Double getPixelsTimeIncrement(int image) { return get("TimeIncrement", image); }
    public String getImageAcquiredDate(int image) { return get("AcquiredDate", image); }
    public PositiveInteger getChannelSamplesPerPixel(int image, int channel) {
        return get("SamplesPerPixel", image, channel);
    }
}
