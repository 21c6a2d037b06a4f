// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats;

/** Thrown when a file cannot be read or written in a format the stand-in knows. */
public class FormatException extends Exception {
    public FormatException(String message) { super(message); }
    public FormatException(Throwable cause) { super(cause); }
}
