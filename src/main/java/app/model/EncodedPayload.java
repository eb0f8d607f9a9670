/*
 * Parses encoded bytes into a BouncyCastle X.509 Certificate and keeps the extensions from its TBS
 * part. Instances are compared by certificate alone. Parse failures leave the constructor as
 * checked exceptions even though none is declared. Unchecked errors inside the parse become
 * CertIOException, and sneakyThrow rethrows whatever reaches the outer catch without wrapping it.
 */
package app.model;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.CertIOException;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public final class EncodedPayload implements Serializable {
    /**
     * Because the field is transient, default serialization writes neither this field nor
     * extensions.
     */
    public final transient Certificate certificate;


    /**
     * Equality and hashCode use certificate only; extensions is ignored.
     */
    public final boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof EncodedPayload))
            return false;
        EncodedPayload other = (EncodedPayload) obj;
        if (!certificate.equals(other.certificate))
            return false;
        return true;
    }


    public final int hashCode() {
        int hash = 0;
        // With hash starting at 0, this equals certificate.hashCode().
        hash = (53 * hash) + (this.certificate.hashCode());
        return hash;
    }

    /**
     * This value is derived from certificate, so it is assigned only after certificate is set.
     */
    public final transient Extensions extensions;

    public EncodedPayload(byte[] bytes) {
        try {
            Certificate parsed;
            try {
                // Reading the field forces EmptyLists to initialise.
                List emptyList = EmptyLists.emptyList;
                ASN1Primitive content = ASN1Primitive.fromByteArray(bytes);
                // The IOException thrown here is not a RuntimeException, so it skips the handler
                // below and reaches the outer catch unwrapped.
                if (content == null) {
                    throw new IOException("no content found");
                }
                parsed = Certificate.getInstance(content);
            } catch (RuntimeException e) {
                // Only unchecked parse errors are wrapped here; the message gets a prefix and the
                // original stays as the cause.
                throw new CertIOException("malformed data: " + e.getMessage(), e);
            }
            this.certificate = parsed;
            extensions = this.certificate.getTBSCertificate().getExtensions();
        } catch (Throwable thrown) {
            // Any throwable, including CertIOException and errors, comes back out unchanged. The
            // throw keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so no ClassCastException occurs at runtime.
        throw (T) thrown;
    }
}
