package app.model;

import app.bridge.ContentReader;
import app.bridge.ParseException;

import structure.Document;
import structure.Metadata;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public final class EncodedPayload implements Serializable {
    /**
     * Transient, so default serialization writes neither field.
     */
    public final transient Document data;


    /**
     * Equality and hashCode use data only; metadata is ignored.
     */
    public final boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof EncodedPayload))
            return false;
        EncodedPayload msg = (EncodedPayload) obj;
        if (!data.equals(msg.data))
            return false;
        return true;
    }


    public final int hashCode() {
        int hash = 0;
        // With hash starting at 0, this equals data.hashCode().
        hash = (53 * hash) + (this.data.hashCode());
        return hash;
    }

    public final transient Metadata metadata;

    public EncodedPayload(byte[] bytes) {
        try {
            Document parsed;
            try {
                // Reading the field forces EmptyLists to initialise.
                List emptyList = EmptyLists.emptyList;
                ContentReader content = ContentReader.read(bytes);
                // IOException is not a RuntimeException, so it skips the ParseException wrapping
                // and is rethrown as is.
                if (content == null) {
                    throw new IOException("no content found");
                }
                parsed = Document.parse(content);
            } catch (RuntimeException e) {
                ParseException ex = new ParseException("malformed data: " + e.getMessage(), 1);
                ex.underlying = e;
                throw ex;
            }
            this.data = parsed;
            metadata = this.data.body.metadata;
        } catch (Throwable thrown) {
            // Checked exceptions leave this constructor undeclared, so callers must catch
            // Exception to see an IOException.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
