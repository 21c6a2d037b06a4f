/*
 * Runs aldevan.Main end to end. Each test builds TIFF or OME-TIFF inputs under IN/ with tiff() and
 * omeTiff(), starts Main as a separate JVM in the temporary folder through run(), then reads the
 * outputs back with pixels(), rgb() and read() and checks file names, page counts and sample
 * values. Every sample encodes the page and band it came from, so a value read from an output
 * shows which source plane was copied there. byteOrder is state shared by the helpers, so a test
 * must set it before the tiff() call it is meant to affect. The last test calls Main's static
 * Round and progress directly and captures System.out.
 */
package aldevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program as a user does: java in a folder holding settings.txt, IN/ and OUT/. */
class MainTest {
    /**
     * JUnit gives each test a fresh folder, and run() makes it Main's working directory, so
     * settings.txt, IN/ and OUT/ of one test never meet another's.
     */
    @TempDir Path dir;
    /** The byte order of the TIFFs that tiff() writes. */
    private ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    /** Starts Main in dir with these settings (none when null) and returns what it printed. */
    private String run(String settings) throws Exception {
        // With null, no settings.txt is written, which is how the first test gets the
        // missing-settings errors.
        if (settings != null) Files.writeString(dir.resolve("settings.txt"), settings);
        // OUT/ exists before every run, including runs that have no inputs at all.
        Files.createDirectories(dir.resolve("OUT"));
        // The child uses the test JVM's own java binary and class path, so it finds Main and the
        // stub reader classes. Setting the directory makes Main's relative paths resolve into dir.
        // Merging stderr means stack traces, such as a FormatException, show up in the returned
        // text.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "aldevan.Main")
            .directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // test waits for it to exit.
        String out = new String(process.getInputStream().readAllBytes());
        // A nonzero exit fails the test and shows Main's output as the message. Even the error
        // cases, such as missing settings or an unreadable input, must therefore exit with 0.
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    /** Pixel (x, y) of page p holds p*step + x + 2y, so every plane differs from the others. */
    private static BufferedImage page(int type, int p, int step, int bands) {
        // i runs over the four pixels with x = i % 2 and y = i / 2. Band b is offset as if it were
        // page p + b. For example, p = 1, step = 1000, band 0 at (1,1) gives 1000 + 1 + 2 = 1003.
        // pixels() and rgb() always read (1,1), so they see (p + b) * step + 3.
        BufferedImage image = new BufferedImage(2, 2, type);
        for (int b = 0; b < bands; b++)
            for (int i = 0; i < 4; i++) image.getRaster().setSample(i % 2, i / 2, b, (p + b) * step + i % 2 + 2 * (i / 2));
        return image;
    }

    /** Writes pages of 2×2 to IN/name, with description (when not null) in the first page. */
    private void tiff(String name, String description, BufferedImage... pages) throws IOException {
        Files.createDirectories(dir.resolve("IN"));
        // The first TIFF writer that ImageIO offers is used, the JDK's own plug-in.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(dir.resolve("IN/" + name).toFile())) {
            writer.setOutput(out);
            IIOMetadata stream = writer.getDefaultStreamMetadata(null);
            // The ByteOrder node is merged into the default stream metadata, so the whole file is
            // written in byteOrder.
            IIOMetadataNode tree = new IIOMetadataNode("javax_imageio_tiff_stream_1.0"), order = new IIOMetadataNode("ByteOrder");
            order.setAttribute("value", byteOrder.toString());
            tree.appendChild(order);
            stream.mergeTree("javax_imageio_tiff_stream_1.0", tree);
            // A write sequence puts every page into one multi-page file, in array order.
            writer.prepareWriteSequence(stream);
            for (int i = 0; i < pages.length; i++) {
                IIOMetadata meta = null;
                // Only page 0 gets metadata of its own. The other pages pass null and take the
                // writer's defaults.
                if (i == 0 && description != null) {
                    // The directory starts from the writer's defaults for page 0's image type, so
                    // only the ImageDescription field is added. The stub TiffReader looks for
                    // OME-XML in that field.
                    TIFFDirectory d = TIFFDirectory.createFromMetadata(
                        writer.getDefaultImageMetadata(new ImageTypeSpecifier(pages[0]), writer.getDefaultWriteParam()));
                    d.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(
                        BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION), TIFFTag.TIFF_ASCII, 1, new String[] {description}));
                    meta = d.getAsMetadata();
                }
                writer.writeToSequence(new IIOImage(pages[i], null, meta), null);
            }
            writer.endWriteSequence();
        }
    }

    /** An OME-TIFF of two series of Z×C×T planes in XYZCT order; page p of the file is page(p). */
    private void omeTiff(String name, String type, int sizeZ, int sizeC, int sizeT) throws IOException {
        // The %d in the ID is filled with 0 and 1 below, giving two identical Image elements and
        // so two series. With SamplesPerPixel 1, each page holds exactly one plane. The physical
        // sizes 0.5, 0.5 and 2.0 are what the voxelscale.txt checks expect.
        String image = "<Image ID=\"Image:%d\"><AcquisitionDate>2020-01-02T03:04:05</AcquisitionDate>"
            + "<Pixels DimensionOrder=\"XYZCT\" Type=\"" + type + "\" SizeX=\"2\" SizeY=\"2\" SizeZ=\"" + sizeZ
            + "\" SizeC=\"" + sizeC + "\" SizeT=\"" + sizeT + "\" PhysicalSizeX=\"0.5\" PhysicalSizeY=\"0.5\""
            + " PhysicalSizeZ=\"2.0\" TimeIncrement=\"1.5\"><Channel SamplesPerPixel=\"1\"/></Pixels></Image>";
        // Two series of Z×C×T pages each. For 3×2×2 that is 24 pages, and series 1 starts at page
        // 12.
        BufferedImage[] pages = new BufferedImage[2 * sizeZ * sizeC * sizeT];
        // Step 4 keeps 8-bit values below 256: the last of 24 pages peaks at 23 * 4 + 3 = 95.
        // 16-bit files use step 1000 instead.
        for (int p = 0; p < pages.length; p++)
            pages[p] = type.equals("uint8") ? page(BufferedImage.TYPE_BYTE_GRAY, p, 4, 1)
                : page(BufferedImage.TYPE_USHORT_GRAY, p, 1000, 1);
        tiff(name, "<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\">"
            + String.format(image, 0) + String.format(image, 1) + "</OME>", pages);
    }

    /** Page count of OUT/path, and pixel (1,1) of each page. */
    private int[] pixels(String path) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(dir.resolve("OUT/" + path).toFile())) {
            reader.setInput(in);
            // getNumImages(true) scans the whole file, so the array length is the real page count
            // of the output.
            int[] values = new int[reader.getNumImages(true)];
            // Only band 0 is read, which is enough for the grey outputs that these tests check.
            for (int p = 0; p < values.length; p++) values[p] = reader.read(p).getRaster().getSample(1, 1, 0);
            return values;
        }
    }

    private String read(String path) throws IOException {
        return Files.readString(dir.resolve("OUT/" + path));
    }

    @Test
    void settingsAndInFolderAreReportedWhenMissing() throws Exception {
        // No settings file and no IN/ folder. Both settings errors must be printed and the run
        // must still exit with 0.
        String out = run(null);
        assertTrue(out.contains("ERROR: Settings.txt file could not be found!"), out);
        assertTrue(out.contains("ERROR: Reading the Setting.txt file"), out);
        // Settings are given, but IN/ is never created because no tiff() call runs. The stack mode
        // is echoed first and then the IN/ error is printed.
        out = run("stackmode: Z_STACK_TIFFS\nsavemode: TIFF\n");
        assertTrue(out.contains("tiffmode: Z_STACK tiffs"), out);
        assertTrue(out.contains("ERROR: Could not find the IN/ directory!"), out);
    }

    @Test
    void singleTiffsWriteOnePlanePerFile() throws Exception {
        omeTiff("cell.ome.tif", "uint8", 3, 2, 2);
        tiff("rgb.tif", null, page(BufferedImage.TYPE_3BYTE_BGR, 0, 20, 3));
        // Both keys are on one line, with no newline between them. The assertions below show they
        // still select TIFF output and single planes.
        run("savemode: TIFF stackmode: SINGLE_TIFFS");
        // series 1 starts at page 12; z=2, c=1, t=1 is page 12 + 2 + 3*(1 + 2*1) = 23
        assertEquals(95, pixels("cell_ome_tif/S001_T001/C001/cell_ome_tif_T001_Z002_C001.tif")[0]);
        assertEquals("x 0.5\ny 0.5\nz 2.0\n", read("cell_ome_tif/S001_T001/C001/voxelscale.txt"));
        // voxelspacing.txt must hold exactly the same text as voxelscale.txt.
        assertEquals(read("cell_ome_tif/S001_T001/C001/voxelscale.txt"), read("cell_ome_tif/S001_T001/C001/voxelspacing.txt"));
        // A plain RGB page becomes channels C000 to C002. Band 2 of page 0 holds (0 + 2) * 20 + 3
        // = 43.
        assertEquals(43, pixels("rgb_tif/S000_T000/C002/rgb_tif_T000_Z000_C002.tif")[0]);
        // A plain TIFF has no physical sizes, so each axis is written as null.
        assertEquals("x null\ny null\nz null\n", read("rgb_tif/S000_T000/C000/voxelscale.txt"));
    }

    @Test
    void zStackTiffsWriteOneStackPerChannelAndSkipUnreadableFiles() throws Exception {
        omeTiff("cell.ome.tif", "uint8", 3, 2, 2);
        tiff("gray.tif", null, page(BufferedImage.TYPE_USHORT_GRAY, 0, 1000, 1),
            page(BufferedImage.TYPE_USHORT_GRAY, 1, 1000, 1), page(BufferedImage.TYPE_USHORT_GRAY, 2, 1000, 1));
        // notes.txt is not a TIFF. The run must report a FormatException for it, still exit with
        // 0, and convert the other two files.
        Files.writeString(dir.resolve("IN/notes.txt"), "not an image");
        String out = run("savemode: TIFF\nstackmode: Z_STACK_TIFFS\n");
        assertTrue(out.contains("FormatException"), out);
        // series 1, t=1, c=0 holds pages 12 + z + 6 for z = 0..2
        assertEquals(75, pixels("cell_ome_tif/S001_T001_C000_cell_ome_tif.tiff")[0]);
        // One output page per z of the stack, and SizeZ is 3.
        assertEquals(3, pixels("cell_ome_tif/S001_T001_C000_cell_ome_tif.tiff").length);
        // The pages of a plain TIFF are its Z planes, so page 2 of the stack is source page 2: 2 *
        // 1000 + 3 = 2003.
        assertEquals(2003, pixels("gray_tif/S000_T000_C000_gray_tif.tiff")[2]);
    }

    @Test
    void zStackNamesKeepTheirTFrom100On() throws Exception {
        omeTiff("long.tif", "uint8", 1, 1, 101);
        run("savemode: TIFF\nstackmode: Z_STACK_TIFFS\n");
        // With SizeT 101 the indices run from 0 to 100. T099 and T100 show that the index is
        // zero-padded to three digits and that 100 keeps all its digits.
        assertTrue(Files.exists(dir.resolve("OUT/long_tif/S000_T099_C000_long_tif.tiff")));
        assertTrue(Files.exists(dir.resolve("OUT/long_tif/S000_T100_C000_long_tif.tiff")));
    }

    @Test
    void zcStackTiffsWriteEveryZAndCOfATimepoint() throws Exception {
        omeTiff("cell.ome.tif", "uint8", 3, 2, 2);
        omeTiff("deep.tif", "uint16", 3, 2, 2);
        run("savemode: TIFF\nstackmode: ZC_STACK_TIFFS\n");
        int[] pages = pixels("cell_ome_tif/S001_T001_cell_ome_tif.tiff");
        // in the recorded XYZCT order page 4 is z=1, c=1, read from page 12 + 1 + 3*(1 + 2*1) = 22
        assertEquals(6, pages.length);
        assertEquals(91, pages[4]);
        // The same source page in a 16-bit file gives 22 * 1000 + 3 = 22003, so both bytes of each
        // sample are carried over.
        assertEquals(22003, pixels("deep_tif/S001_T001_deep_tif.tiff")[4]);
    }

    @Test
    void zctStackTiffsWriteTheWholeSeries() throws Exception {
        omeTiff("cell.ome.tif", "uint8", 3, 2, 2);
        omeTiff("deep.tif", "uint16", 3, 2, 2);
        run("savemode: TIFF\nstackmode: ZCT_STACK_TIFFS\n");
        int[] pages = pixels("cell_ome_tif/S001_cell_ome_tif.tiff");
        // in the recorded XYZCT order page 4 is z=1, c=1, t=0, read from page 12 + 1 + 3 = 16
        assertEquals(12, pages.length);
        assertEquals(67, pages[4]);
        // The 16-bit counterpart of the page above: 16 * 1000 + 3 = 16003.
        assertEquals(16003, pixels("deep_tif/S001_deep_tif.tiff")[4]);
    }

    /** The colour of pixel (1,1) of the PNG OUT/path, as 0xRRGGBB. */
    private int rgb(String path) throws IOException {
        // Masking with 0xFFFFFF drops the alpha byte that getRGB returns in its top eight bits.
        return ImageIO.read(dir.resolve("OUT/" + path).toFile()).getRGB(1, 1) & 0xFFFFFF;
    }

    @Test
    void singlePngsHoldEachChannelAsGreyInEverySeries() throws Exception {
        omeTiff("cell.tif", "uint16", 1, 1, 1);
        // byteOrder is switched after omeTiff, so cell.tif stays big-endian and only bright.tif is
        // little-endian. Each PNG check therefore covers one byte order.
        byteOrder = ByteOrder.LITTLE_ENDIAN;
        // Page index 1 with step 40000 puts 40003 at (1,1), high enough that a byte-order mistake
        // would change the scaled grey.
        tiff("bright.tif", null, page(BufferedImage.TYPE_USHORT_GRAY, 1, 40000, 1));
        run("savemode: PNG\nstackmode: SINGLE_PNG\n");
        // series 1 is page 1, 1003 at (1,1): 1003 / 65535 * 255 gives 3
        assertEquals(0x030303, rgb("cell_tif/cell_tif_S001_T000_C000/cell_tif_S001_T000_C000_Z000.png"));
        // 40003, stored low byte first, gives 155
        assertEquals(0x9B9B9B, rgb("bright_tif/bright_tif_S000_T000_C000/bright_tif_S000_T000_C000_Z000.png"));
        // The physical sizes of series 1 are carried into the PNG folder as well.
        assertEquals("x 0.5\ny 0.5\nz 2.0\n", read("cell_tif/cell_tif_S001_T000_C000/voxelscale.txt"));
    }

    @Test
    void multichannelPngsPutChannelCInColourC() throws Exception {
        omeTiff("cell.ome.tif", "uint8", 3, 2, 2);
        omeTiff("four.tif", "uint8", 1, 4, 1);
        // As in the PNG test above, only bright.tif, written after this line, is little-endian.
        byteOrder = ByteOrder.LITTLE_ENDIAN;
        tiff("bright.tif", null, page(BufferedImage.TYPE_USHORT_GRAY, 1, 40000, 1));
        run("savemode: PNG\nstackmode: MULTICHANNEL_PNG\n");
        // series 1, t=1, z=2: channel 0 from page 20 in red, channel 1 from page 23 in green
        assertEquals(0x535F00, rgb("cell_ome_tif/cell_ome_tif_S001_T001/cell_ome_tif_S001_T001_Z002.png"));
        // channels 0 to 2 of four, from pages 0 to 2; channel 3 is left out
        assertEquals(0x03070B, rgb("four_tif/four_tif_S000_T000/four_tif_S000_T000_Z000.png"));
        // A single-channel file goes to red alone: 40003 scales to 155, and green and blue stay 0.
        assertEquals(0x9B0000, rgb("bright_tif/bright_tif_S000_T000/bright_tif_S000_T000_Z000.png"));
        // voxelscale.txt sits in the per-timepoint folder of the multichannel output.
        assertEquals("x 0.5\ny 0.5\nz 2.0\n", read("cell_ome_tif/cell_ome_tif_S001_T001/voxelscale.txt"));
    }

    @Test
    void progressShowsTheRoundedShareDone() {
        // 66.6667 rounded to 2 decimals must give exactly 66.67 as a float.
        assertEquals(66.67f, Main.Round(66.6667f, 2));
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so everything Main prints reaches the buffer before it is compared.
        System.setOut(new PrintStream(printed, true));
        try {
            // The expected text shows the share is (index + 1) / total: (4 + 1) / 8 gives 62.5 %
            // and (2 + 1) / 3 gives 100.0 %. Only the last index adds the trailing newlines.
            Main.progress(4, 8);
            Main.progress(2, 3);
        } finally {
            // stdout is restored in finally, so a failing call does not leave later output
            // captured.
            System.setOut(stdout);
        }
        // Platform line separators are turned into \n, so the expected string holds on systems
        // that print \r\n.
        assertEquals("\r\r      Progress = 62.5 %\r\r      Progress = 100.0 %\n\n", printed.toString().replace(System.lineSeparator(), "\n"));
    }
}
