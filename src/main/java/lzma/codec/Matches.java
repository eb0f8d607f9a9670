/*
 * Both arrays have countMax slots; only the first count entries hold matches.
 */
package lzma.codec;

/** Lengths and distances of the matches found at one position. */
public final class Matches {
    public final int[] len;
    public final int[] dist;
    public int count = 0;

    public Matches(int countMax) {
        len = new int[countMax];
        dist = new int[countMax];
    }
}
