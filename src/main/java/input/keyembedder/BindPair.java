/*
 * Immutable holder of an input and an output long tagged with an int kind; toString describes the
 * binding only for kind 2.
 */
package input.keyembedder;

public final class BindPair {
    public final int kind;
    public final long input;
    public final long output;

    public BindPair(long input, long output, int kind, byte marker) {
        this.kind = kind;
        this.input = input;
        this.output = output;
    }

    @Override
    public String toString() {
        // Any other kind, including 1 from the three-argument constructor, falls back to
        // Object.toString.
        switch (kind) {
            case 2:
                return "BindPair binding input " + input + " to output " + output;
            default:
                return super.toString();
        }
    }

    // The last argument is ignored; this form always uses kind 1.
    public BindPair(long input, long output, int unused) {
        kind = 1;
        this.input = input;
        this.output = output;
    }
}
