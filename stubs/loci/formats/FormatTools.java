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

    /** The number of plane (z, c, t) among num planes of these sizes in order (XYZCT, ...). */
    public static int getIndex(String order, int zSize, int cSize, int tSize, int num, int z, int c, int t) {
        int[] position = {z, c, t};
        int[] size = {zSize, cSize, tSize};
        int index = 0;
        for (int k = 4; k >= 2; k--) {
            int d = "ZCT".indexOf(order.charAt(k));
            index = index * size[d] + position[d];
        }
        return index;
    }
}
