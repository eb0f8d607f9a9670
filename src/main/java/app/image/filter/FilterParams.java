/*
 * A thin wrapper over the dictionary a decode returns; parameters and getParameters give the same
 * mutable object, not a copy.
 */
package app.image.filter;

import com.tom_roush.pdfbox.cos.COSDictionary;

/** What a decode gives back: the stream's parameters, with what decoding learned written in. */
public final class FilterParams {
    public final COSDictionary parameters;

    public FilterParams(COSDictionary parameters) {
        this.parameters = parameters;
    }

    public COSDictionary getParameters() {
        return parameters;
    }
}
