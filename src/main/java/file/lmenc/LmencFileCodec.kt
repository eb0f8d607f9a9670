package file.lmenc

import stream.DecryptingStream
import stream.EncryptingStream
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

class LmencFileCodec(
    val cancelCheck: () -> Unit,
    val progressListener: (Long, Long) -> Unit
) {
    fun decryptFile(input: FilterInputStream, output: BufferedOutputStream?, cs: CharArray): DecryptedFileInfo {
        val header: ByteArray = readHeader(input)
        // Offsets 12 to 44 hold the 32-byte salt, after the 8-byte magic and the 4-byte iteration
        // count.
        val salt: ByteArray = s2.g.k(12, 44, header)
        val key = deriveKey(cs, salt)
        try {
            cancelCheck.invoke()
            val keyParameter = D4.c(key)
            try {
                val decrypting = DecryptingStream(keyParameter, input, header)
                return readDecrypted(decrypting, output)
            } catch (e: CryptoException) {
                throw e
            } catch (e: IOException) {
                // A cancellation throws here, so it is not reported as a wrong password.
                cancelCheck.invoke()
                throw CryptoException("密码不匹配或加密文件已损坏，未生成可用解密结果", 0)
            } catch (e: GeneralSecurityException) {
                throw CryptoException("密码不匹配或加密文件认证失败", 0)
            }
        } finally {
            s2.g.l(key)
            s2.g.l(salt)
        }
    }

    private fun readDecrypted(decrypting: DecryptingStream, output: BufferedOutputStream?): DecryptedFileInfo {
        return decrypting.use {
            val input: DataInputStream = DataInputStream(decrypting)
            val nameLength = input.readInt()
            // Accepts 1 to 1024 bytes, the same range encryptFile allows, and rejects other
            // lengths before allocating.
            if (1 > nameLength || nameLength >= 1025) {
                throw CryptoException("加密文件的名称信息无效", 0)
            } else {
                val nameBytes = ByteArray(nameLength)
                input.readFully(nameBytes)
                val name: String
                try {
                    // REPORT makes invalid UTF bytes throw a CharacterCodingException, an
                    // IOException, instead of being replaced.
                    name = M2.a_2.a.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(nameBytes)).toString()
                } finally {
                    s2.g.l(nameBytes)
                }
                val size = input.readLong()
                // At most 100 MB of content
                if (0 > size || size >= 104857601) {
                    throw CryptoException("解密文件超过大小限制", 0)
                } else {
                    val digest = MessageDigest.getInstance("SHA-256")
                    val buf = ByteArray(65536)
                    try {
                        var total: Long = 0
                        while (true) {
                            cancelCheck.invoke()
                            val read = decrypting.read(buf, 0, 65536)
                            if (read < 0) {
                                break
                            }
                            total += read.toLong()
                            // Checked before writing, so output never receives bytes beyond the
                            // declared size.
                            if (total > size) {
                                throw CryptoException("解密内容长度不一致", 0)
                            }
                            // With a null output the content is only checked and hashed.
                            output?.write(buf, 0, read)
                            digest.update(buf, 0, read)
                            progressListener.invoke(total, size)
                        }
                        // A shorter stream means the file was cut off.
                        if (total != size) {
                            throw CryptoException("加密文件被截断或内容不完整", 0)
                        }
                        val hash = digest.digest()
                        return DecryptedFileInfo(name, size, hash)
                    } finally {
                        s2.g.l(buf)
                    }
                }
            }
        }
    }

    // Derives the key from the password and salt with 600000 iterations; the password bytes are wiped afterwards
    fun deriveKey(cs: CharArray, salt: ByteArray): ByteArray {
        cancelCheck.invoke()
        // Accepts 1 to 256 characters, checked before any encoding work.
        if (cs.isEmpty() || cs.size > 256) {
            throw CryptoException("请输入有效密码，最多 256 个字符", 0)
        }
        val length: Int = cs.size
        val encoded = ByteArrayOutputStream()
        try {
            u4.f.d(cs, length, encoded)
        } catch (e1: IOException) {
            throw s2.v.j("cannot encode string to byte array!", e1)
        }
        val password = encoded.toByteArray()
        try {
            val digest: g4.a_2 = g4.a_2()
            val generator: i4.b = i4.b()
            val prf: k4.a_2 = k4.a_2(digest)
            generator.e = prf
            generator.d = ByteArray(prf.b)
            generator.b = password
            generator.c = salt
            // Must equal the count written by encryptFile and required by readHeader.
            generator.a = 600000
            val key = generator.a().b
            try {
                // Checked after the slow derivation; on cancellation the key is wiped because the
                // caller never receives it.
                cancelCheck.invoke()
            } catch (e: Exception) {
                s2.g.l(key)
                throw e
            }
            return key
        } finally {
            s2.g.l(password)
        }
    }

    fun encryptFile(stream: BufferedInputStream, stream1: BufferedOutputStream, cs: CharArray, name: String, size: Long): ByteArray {
        var done: Long
        done = 0
        // Same 104857600-byte limit that readDecrypted enforces.
        if (0 > size || size >= 104857601) {
            throw CryptoException("单个原文件不能超过 100 MB", 0)
        } else {
            val bytes = name.toByteArray(M2.a_2.a)
            if (bytes.isEmpty() || bytes.size > 1024) {
                throw CryptoException("文件名过长或无效", 0)
            } else {
                // A fresh random salt per file gives each file its own key.
                val salt = ByteArray(32)
                SecureRandom().nextBytes(salt)
                val headerBuffer = ByteArrayOutputStream()
                DataOutputStream(headerBuffer).use { output ->
                    output.write(HEADER_MAGIC)
                    output.writeInt(600000)
                    output.write(salt)
                }
                val header = headerBuffer.toByteArray()
                val key: ByteArray = deriveKey(cs, salt)
                try {
                    cancelCheck.invoke()
                    val keyMaterial = D4.c(key)
                    // The header is stored unencrypted; decryptFile passes the same 44 bytes to
                    // DecryptingStream.
                    stream1.write(header)
                    val digest = MessageDigest.getInstance("SHA-256")
                    val encrypting = EncryptingStream(keyMaterial, stream1, header)

                    encrypting.use {
                        // Encrypted payload: name length, name bytes, content size, then the content
                        val out = DataOutputStream(encrypting)
                        out.writeInt(bytes.size)
                        out.write(bytes)
                        out.writeLong(size)
                        val buf = ByteArray(65536)

                        try {
                            while (true) {
                                cancelCheck.invoke()
                                val read = stream.read(buf)
                                if (read < 0) {
                                    break
                                }

                                done += read.toLong()
                                // The source grew while it was being read.
                                if (done > size) {
                                    throw CryptoException("原文件在读取过程中发生变化，请重新选择", 0)
                                }

                                encrypting.write(buf, 0, read)
                                digest.update(buf, 0, read)
                                progressListener.invoke(done, size)
                            }
                        } finally {
                            s2.g.l(buf)
                        }

                        // The source shrank; the declared size no longer matches.
                        if (done != size) {
                            throw CryptoException("原文件长度发生变化，请重新选择", 0)
                        } else {
                            // Covers only the content, so it equals the hash in DecryptedFileInfo
                            // for the same file.
                            return digest.digest()
                        }
                    }
                } finally {
                    s2.g.l(key)
                    s2.g.l(salt)
                    s2.g.l(bytes)
                }
            }
        }
    }

    companion object {
        @JvmField
        val HEADER_MAGIC: ByteArray = "LMENC001".toByteArray(M2.a_2.d)

        // Header layout: 8-byte magic, 4-byte iteration count, 32-byte salt
        @JvmStatic
        fun readHeader(stream: InputStream): ByteArray {
            // 8 magic + 4 count + 32 salt = 44 bytes.
            var bs = ByteArray(44)
            try {
                DataInputStream(stream).readFully(bs)
            } catch (e2: IOException) {
                // A stream shorter than 44 bytes ends up here.
                throw CryptoException("加密文件头不完整，或不是本 App 的加密文件", 0)
            }
            if (!s2.g.k(0, 8, bs).contentEquals(HEADER_MAGIC)) {
                throw CryptoException("不支持此加密文件格式或版本，请使用本 App 生成的 .lmenc 文件", 0)
            }
            // Only the fixed count of 600000 is accepted; any other value is rejected rather than
            // used.
            if (ByteBuffer.wrap(bs, 8, 4).getInt() != 600000) {
                throw CryptoException("加密文件参数不受支持或已损坏", 0)
            }
            return bs
        }
    }
}
