// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The classes named in a resource beside this class, one a line, that are assignable to base. */
public class ClassList<T> {
    private final List<Class<? extends T>> classes = new ArrayList<>();

    public ClassList(String file, Class<T> base) throws IOException, ClassNotFoundException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ClassList.class.getResourceAsStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.replaceFirst("#.*", "").trim();
                if (line.isEmpty()) continue;
                Class<?> c = Class.forName(line);
                if (base.isAssignableFrom(c)) classes.add(c.asSubclass(base));
            }
        }
    }

    public List<Class<? extends T>> getClasses() { return classes; }
}
