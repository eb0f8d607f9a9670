// Stand-in for the unidentified library class that R8 left as app.bridge.TokenParser (ViewUtils only
// outlines library code): the called members only. It parses and keeps nothing.
package app.bridge;

public class TokenParser {
    public TokenParser(String text) {
    }

    public TokenParser parse() {
        return this;
    }

    public void add(String token) {
    }
}
