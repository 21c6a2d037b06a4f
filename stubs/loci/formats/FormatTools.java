// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats;

import ome.xml.model.enums.PixelType;

public final class FormatTools {
    private FormatTools() {}

    /** The stand-in reads and writes 8- and 16-bit samples only. */
    public static int getBytesPerPixel(PixelType type) throws FormatException {
        switch (type) {
            case UINT8: case INT8: return 1;
            case UINT16: case INT16: return 2;
            default: throw new FormatException("Unsupported pixel type " + type);
        }
    }
}
