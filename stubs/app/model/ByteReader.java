// Stand-in for the unidentified SDK class that R8 left as app.model.ByteReader (its byte-reading members
// are junrar's Raw, its others Bouncy Castle's and PDFBox's, which the callers use by their real names).
// buildUrl decodes the SDK's hidden text; it has no decoder here and hands its argument back unchanged.
package app.model;

public class ByteReader {
    public static String buildUrl(String text) {
        return text;
    }
}
