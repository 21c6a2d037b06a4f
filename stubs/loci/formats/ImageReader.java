// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Opens a file with the first listed reader that recognises its content. */
public class ImageReader extends ReaderWrapper {
    private final List<IFormatReader> readers = new ArrayList<>();

    public ImageReader(ClassList<IFormatReader> classes) throws ReflectiveOperationException {
        super(null);
        for (Class<? extends IFormatReader> c : classes.getClasses()) {
            readers.add(c.getDeclaredConstructor().newInstance());
        }
        reader = readers.get(0);
    }

    @Override
    public void setId(String id) throws FormatException, IOException {
        for (IFormatReader r : readers) {
            if (r.isThisType(id)) {
                r.setMetadataStore(reader.getMetadataStore());
                reader = r;
                reader.setId(id);
                return;
            }
        }
        throw new FormatException("No reader recognises " + id);
    }
}
