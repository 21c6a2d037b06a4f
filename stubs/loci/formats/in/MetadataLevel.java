// Stand-in, written for this project from Main.java's calls: not Bio-Formats' own code.
package loci.formats.in;

/** How much metadata a reader gathers; the stand-in's reader gathers the same at every level. */
public enum MetadataLevel { ALL }
