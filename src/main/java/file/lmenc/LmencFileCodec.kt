/*
 * Encrypts one file of up to 100 MB under a password and decrypts it back, using a
 * PBKDF2-HMAC-SHA256 key and Tink's AES-GCM-HKDF streaming cipher. encryptFile writes a plain
 * 44-byte header, then an encrypted stream carrying the name, the declared size and the content.
 * decryptFile checks that header with readHeader, takes the salt from it, derives the same key
 * with deriveKey and parses the payload in readDecrypted. Both directions bind the header as
 * associated data, hash the plaintext with SHA-256, call cancelCheck between steps and report
 * progress as bytes done over the declared size.
 */
package file.lmenc

import com.google.crypto.tink.subtle.AesGcmHkdfStreaming
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.Strings
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * cancelCheck can stop work only by throwing, since every call site continues when it returns;
 * progressListener receives bytes processed so far and the declared total.
 */
class LmencFileCodec(
    val cancelCheck: () -> Unit,
    val progressListener: (Long, Long) -> Unit
) {
    /**
     * The input must be positioned at the start of the header; with a null output the content is
     * only counted and hashed, which checks the password and the file without writing anything.
     */
    fun decryptFile(input: FilterInputStream, output: BufferedOutputStream?, password: CharArray): DecryptedFileInfo {
        val header: ByteArray = readHeader(input)
        // Bytes 12 to 43 are the 32-byte salt, after the 8-byte magic and 4-byte iteration count.
        val salt: ByteArray = header.copyOfRange(12, 44)
        val key = deriveKey(password, salt)
        try {
            cancelCheck.invoke()
            // These parameters must match encryptFile exactly (32-byte derived keys, 1048576-byte
            // ciphertext segments, offset 0), or every segment fails authentication.
            val streaming = AesGcmHkdfStreaming(key, "HmacSha256", 32, 1048576, 0)
            try {
                // The whole header is the associated data, so any change to its bytes fails
                // authentication.
                val decrypting = streaming.newDecryptingStream(input, header)
                return readDecrypted(decrypting, output)
            } catch (e: CryptoException) {
                throw e
            } catch (e: IOException) {
                // Gives cancelCheck the chance to throw first, so a cancellation is not reported
                // as a wrong password or a damaged file.
                cancelCheck.invoke()
                throw CryptoException("密码不匹配或加密文件已损坏，未生成可用解密结果")
            } catch (e: GeneralSecurityException) {
                throw CryptoException("密码不匹配或加密文件认证失败")
            }
        } finally {
            // Runs on every exit, so the key and the salt copy are wiped after success, failure or
            // cancellation.
            key.fill(0)
            salt.fill(0)
        }
    }

    /**
     * The decrypting stream is closed when this returns or throws.
     */
    private fun readDecrypted(decrypting: InputStream, output: BufferedOutputStream?): DecryptedFileInfo {
        return decrypting.use {
            val input: DataInputStream = DataInputStream(decrypting)
            val nameLength = input.readInt()
            // Accepts name lengths 1 through 1024, the same range encryptFile enforces on the
            // UTF-8 name bytes.
            if (1 > nameLength || nameLength >= 1025) {
                throw CryptoException("加密文件的名称信息无效")
            } else {
                val nameBytes = ByteArray(nameLength)
                input.readFully(nameBytes)
                val name: String
                try {
                    // The strict decoder throws CharacterCodingException on invalid UTF-8; as an
                    // IOException it reaches decryptFile's generic damaged-file error.
                    name = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(nameBytes)).toString()
                } finally {
                    nameBytes.fill(0)
                }
                val size = input.readLong()
                // At most 100 MB of content
                if (0 > size || size >= 104857601) {
                    throw CryptoException("解密文件超过大小限制")
                } else {
                    val digest = MessageDigest.getInstance("SHA-256")
                    val buf = ByteArray(65536)
                    try {
                        var total: Long = 0
                        while (true) {
                            cancelCheck.invoke()
                            // Reading the decrypting stream directly is fine because
                            // DataInputStream keeps no buffer of its own, so no bytes were
                            // consumed ahead.
                            val read = decrypting.read(buf, 0, 65536)
                            if (read < 0) {
                                break
                            }
                            total += read.toLong()
                            // Example: declared size 10 and one read of 12 bytes gives total 12,
                            // which throws before those bytes reach output.
                            if (total > size) {
                                throw CryptoException("解密内容长度不一致")
                            }
                            output?.write(buf, 0, read)
                            digest.update(buf, 0, read)
                            progressListener.invoke(total, size)
                        }
                        // A payload shorter than declared, such as 8 of 10 bytes, leaves the loop
                        // and is rejected here.
                        if (total != size) {
                            throw CryptoException("加密文件被截断或内容不完整")
                        }
                        val hash = digest.digest()
                        return DecryptedFileInfo(name, size, hash)
                    } finally {
                        buf.fill(0)
                    }
                }
            }
        }
    }

    // Derives the key from the password and salt with 600000 iterations; the password bytes are wiped afterwards
    fun deriveKey(password: CharArray, salt: ByteArray): ByteArray {
        // Checked before and after the 600000-iteration derivation, because no check runs during
        // it.
        cancelCheck.invoke()
        // The limit counts UTF-16 chars, so a surrogate pair uses two of the 256.
        if (password.isEmpty() || password.size > 256) {
            throw CryptoException("请输入有效密码，最多 256 个字符")
        }
        val length: Int = password.size
        val encoded = ByteArrayOutputStream()
        try {
            // Encodes the chars to UTF-8 without creating an immutable String.
            Strings.toUTF8ByteArray(password, 0, length, encoded)
        } catch (e: IOException) {
            throw IllegalStateException("cannot encode string to byte array!", e)
        }
        val passwordBytes = encoded.toByteArray()
        try {
            val digest: SHA256Digest = SHA256Digest()
            val generator = PKCS5S2ParametersGenerator(digest)
            generator.init(passwordBytes, salt, 600000)
            // 256 bits gives the 32-byte key that Tink uses as input keying material.
            val key = (generator.generateDerivedParameters(256) as KeyParameter).key
            try {
                cancelCheck.invoke()
            } catch (e: Exception) {
                key.fill(0)
                throw e
            }
            return key
        } finally {
            passwordBytes.fill(0)
        }
    }

    /**
     * size is the caller's declared length, and the input must yield exactly that many bytes; the
     * returned SHA-256 of the plaintext equals the hash decryptFile reports for the same file.
     */
    fun encryptFile(input: BufferedInputStream, output: BufferedOutputStream, password: CharArray, name: String, size: Long): ByteArray {
        var done = 0L
        // Accepts 0 to 104857600 bytes, 100 MiB inclusive.
        if (0 > size || size >= 104857601) {
            throw CryptoException("单个原文件不能超过 100 MB")
        } else {
            val nameBytes = name.toByteArray(Charsets.UTF_8)
            // Counts UTF-8 bytes, not characters: 400 three-byte characters make 1200 bytes and
            // are rejected.
            if (nameBytes.isEmpty() || nameBytes.size > 1024) {
                throw CryptoException("文件名过长或无效")
            } else {
                val salt = ByteArray(32)
                // A fresh salt per file gives each file its own key even under the same password.
                SecureRandom().nextBytes(salt)
                val headerBuffer = ByteArrayOutputStream()
                DataOutputStream(headerBuffer).use { headerData ->
                    headerData.write(HEADER_MAGIC)
                    headerData.writeInt(600000)
                    headerData.write(salt)
                }
                val header = headerBuffer.toByteArray()
                val key: ByteArray = deriveKey(password, salt)
                try {
                    cancelCheck.invoke()
                    val streaming = AesGcmHkdfStreaming(key, "HmacSha256", 32, 1048576, 0)
                    // The header goes out unencrypted before the ciphertext because decryptFile
                    // needs its salt to derive the key.
                    output.write(header)
                    val digest = MessageDigest.getInstance("SHA-256")
                    val encrypting = streaming.newEncryptingStream(output, header)

                    encrypting.use {
                        // Encrypted payload: name length, name bytes, content size, then the content
                        val out = DataOutputStream(encrypting)
                        out.writeInt(nameBytes.size)
                        out.write(nameBytes)
                        out.writeLong(size)
                        val buf = ByteArray(65536)

                        try {
                            while (true) {
                                cancelCheck.invoke()
                                val read = input.read(buf)
                                if (read < 0) {
                                    break
                                }

                                done += read.toLong()
                                // The file grew after its size was measured, e.g. declared 10 but
                                // 12 bytes read.
                                if (done > size) {
                                    throw CryptoException("原文件在读取过程中发生变化，请重新选择")
                                }

                                encrypting.write(buf, 0, read)
                                digest.update(buf, 0, read)
                                progressListener.invoke(done, size)
                            }
                        } finally {
                            buf.fill(0)
                        }

                        // The file shrank, e.g. declared 10 but only 8 bytes before end of stream.
                        if (done != size) {
                            throw CryptoException("原文件长度发生变化，请重新选择")
                        } else {
                            return digest.digest()
                        }
                    }
                } finally {
                    // Wiped on every exit, including the size-mismatch throws.
                    key.fill(0)
                    salt.fill(0)
                    nameBytes.fill(0)
                }
            }
        }
    }

    companion object {
        @JvmField
        val HEADER_MAGIC: ByteArray = "LMENC001".toByteArray(Charsets.US_ASCII)

        // Header layout: 8-byte magic, 4-byte iteration count, 32-byte salt
        @JvmStatic
        fun readHeader(stream: InputStream): ByteArray {
            // A stream shorter than 44 bytes raises EOFException, an IOException, and so gives the
            // incomplete-header error.
            var header = ByteArray(44)
            try {
                DataInputStream(stream).readFully(header)
            } catch (e: IOException) {
                throw CryptoException("加密文件头不完整，或不是本 App 的加密文件")
            }
            if (!header.copyOfRange(0, 8).contentEquals(HEADER_MAGIC)) {
                throw CryptoException("不支持此加密文件格式或版本，请使用本 App 生成的 .lmenc 文件")
            }
            // Only 600000 is accepted, because deriveKey always uses that count rather than the
            // stored value.
            if (ByteBuffer.wrap(header, 8, 4).getInt() != 600000) {
                throw CryptoException("加密文件参数不受支持或已损坏")
            }
            // The whole header is returned because decryptFile passes all of it to Tink as
            // associated data.
            return header
        }
    }
}
