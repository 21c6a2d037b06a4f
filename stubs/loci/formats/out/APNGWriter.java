// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
// Writes PNG through the JDK's javax.imageio PNG plug-in.
package loci.formats.out;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import loci.formats.FormatException;
import loci.formats.FormatWriter;

/**
 * Writes one PNG from an 8-bit planar buffer: each of the SamplesPerPixel colour planes of image 0
 * (red, then green, then blue) is SizeX by SizeY bytes.
 */
public class APNGWriter extends FormatWriter {
    private ColorModel colorModel;

    public void setColorModel(ColorModel model) { colorModel = model; }

    @Override
    public void saveBytes(int no, byte[] buf) throws FormatException, IOException {
        int sizeX = getSizeX(), sizeY = getSizeY(), pixels = sizeX * sizeY;
        int samples = metadataRetrieve.getChannelSamplesPerPixel(0, 0).getValue();
        WritableRaster raster = colorModel.createCompatibleWritableRaster(sizeX, sizeY);
        int[] pixel = new int[raster.getNumBands()];
        Arrays.fill(pixel, 255); // an alpha band, where the colour model has one, stays opaque
        for (int p = 0; p < pixels; p++) {
            for (int b = 0; b < samples; b++) pixel[b] = buf[b * pixels + p] & 0xFF;
            raster.setPixel(p % sizeX, p / sizeX, pixel);
        }
        BufferedImage image = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
        if (!ImageIO.write(image, "png", out)) throw new FormatException("No PNG writer for " + colorModel);
    }

    @Override
    public void close() {}
}
