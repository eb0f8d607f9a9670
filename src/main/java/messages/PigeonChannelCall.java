/*
 * All five fields are final and set only by the constructor. The four values are untyped, so a
 * reader casts them according to kind.
 */
package messages;

/** Four values kept together; kind tells what they are (11: password, salt, key and IV). */
public final class PigeonChannelCall {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int kind;

    public PigeonChannelCall(Object first, Object second, Object third, Object fourth, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.kind = kind;
    }
}
