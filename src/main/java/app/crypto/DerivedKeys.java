package app.crypto;

/** What the RAR5 key derivation gives for one password and salt. */
public final class DerivedKeys {
    public final byte[] aesKey;
    public final byte[] hashKey;
    public final byte[] passwordCheck;

    public DerivedKeys(byte[] aesKey, byte[] hashKey, byte[] passwordCheck) {
        this.aesKey = aesKey;
        this.hashKey = hashKey;
        this.passwordCheck = passwordCheck;
    }
}
