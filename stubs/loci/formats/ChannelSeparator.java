// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats;

import java.io.IOException;
import java.util.Arrays;

/** Hands out each channel of the wrapped reader's planes as a plane of its own. */
public class ChannelSeparator extends ReaderWrapper {
    public ChannelSeparator(IFormatReader reader) { super(reader); }

    @Override
    public int getImageCount() { return reader.getImageCount() * reader.getRGBChannelCount(); }

    @Override
    public int getRGBChannelCount() { return 1; }

    @Override
    public int getIndex(int z, int c, int t) {
        int channels = reader.getRGBChannelCount();
        return reader.getIndex(z, c / channels, t) * channels + c % channels;
    }

    @Override
    public byte[] openBytes(int no) throws FormatException, IOException {
        int channels = reader.getRGBChannelCount();
        byte[] plane = reader.openBytes(no / channels);
        int length = plane.length / channels;
        return Arrays.copyOfRange(plane, no % channels * length, (no % channels + 1) * length);
    }
}
