/*
 * Builds a copy of a parsed BaseHeader and decodes what follows its common fields, dispatching on
 * headerType. The copy keeps bodyOffset, headerSize and dataSize, which fix where each branch
 * reads in the raw bytes; a type not handled returns the copy unchanged. Every vint is read 7 bits
 * at a time, low group first, with at most 10 bytes. Out-of-range sizes inside the extra area end
 * the scan quietly, while truncated or overlong vints and bad encryption fields raise
 * CorruptHeaderException, which leaves parse without being declared.
 */
package archive.rar5;

import app.archive.TimeUtils;

import app.crypto.KeyDerivation;

import com.github.junrar.exception.CorruptHeaderException;
import com.github.junrar.io.Raw;
import com.github.junrar.io.VInt;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

import util.FlagUtils;

/**
 * Reads the type-specific part of a RAR5 header: the extra records of type 2
 * headers, the encryption parameters of type 5 headers and the leading vint
 * of type 6 headers.
 */
public final class EncryptionHeader extends BaseHeader {

    /**
     * Decodes the fields that follow the common header.
     *
     * @param header common header
     * @param data   raw header bytes
     */
    public static EncryptionHeader parse(
            BaseHeader header,
            byte[] data) {
        try {
            EncryptionHeader result = new EncryptionHeader(header);
            int headerType = header.headerType;
            if (headerType == 2) {
                VInt reader = new VInt(data, result.bodyOffset);
                // Bit 1 of the first vint, value 2, means a second vint follows; both values are
                // only stepped over.
                if ((reader.read() & 2L) != 0L) {
                    reader.read();
                }
                // dataSize is taken as the length of the extra area, which fills the last dataSize
                // bytes of the header, from next up to end.
                long extraSize = result.dataSize;
                if (extraSize != 0L) {
                    int end = result.headerSize;
                    // With headerSize 40 and dataSize 12, the area runs from index 28 up to 40.
                    int next = end - (int) extraSize;
                    // Each record: size vint, type vint, then the record's fields.
                    records:
                    while (end - next >= 2) {
                        long recordSize = 0L;
                        int sizeShift = 0;
                        while (sizeShift < 10) {
                            if (next >= data.length) {
                                throw new CorruptHeaderException("Truncated variable-length integer");
                            }
                            int cursor = next + 1;
                            byte sizeByte = data[next];
                            recordSize |= (long) (sizeByte & 0x7f) << sizeShift * 7;
                            if ((sizeByte & 0x80) == 0) {
                                // A zero size or one running past end stops parsing and returns
                                // the result; otherwise next jumps to the record's end, so each
                                // continue records resumes at the following record however far its
                                // fields were read.
                                if (recordSize > 0L && recordSize <= end - cursor) {
                                    next = (int) (cursor + recordSize);
                                    long recordTypeCode = 0L;
                                    int typeShift = 0;
                                    while (typeShift < 10) {
                                        if (cursor >= data.length) {
                                            throw new CorruptHeaderException("Truncated variable-length integer");
                                        }
                                        int fieldPos = cursor + 1;
                                        byte typeByte = data[cursor];
                                        recordTypeCode |= (long) (typeByte & 0x7f) << typeShift * 7;
                                        if ((typeByte & 0x80) == 0) {
                                            // A type vint that reaches past its record's end ends
                                            // the whole scan.
                                            if (fieldPos > next) {
                                                return result;
                                            }
                                            // Matches the type code against FlagUtils.values(2):
                                            // entry 1 matches code 1, entry 2 matches code 2, and
                                            // any other entry raises a NullPointerException; no
                                            // match leaves recordType at 0.
                                            int[] types = FlagUtils.values(2);
                                            int count = types.length;
                                            int index = 0;
                                            int recordType;
                                            while (true) {
                                                if (index >= count) {
                                                    recordType = 0;
                                                    break;
                                                }
                                                recordType = types[index];
                                                long code;
                                                if (recordType != 1) {
                                                    if (recordType != 2) {
                                                        throw null;
                                                    }
                                                    code = 2L;
                                                } else {
                                                    code = 1L;
                                                }
                                                if (code == recordTypeCode) {
                                                    break;
                                                }
                                                index++;
                                            }
                                            // Only a type-2 record with bytes after its type is
                                            // decoded further; type 1, unmatched codes and records
                                            // with nothing after the type are skipped.
                                            if (recordType == 1 || recordType != 2 || fieldPos >= next) {
                                                continue records;
                                            }
                                            long flags = 0L;
                                            int flagsShift = 0;
                                            while (flagsShift < 10) {
                                                if (fieldPos >= data.length) {
                                                    throw new CorruptHeaderException("Truncated variable-length integer");
                                                }
                                                int position = fieldPos + 1;
                                                byte flagsByte = data[fieldPos];
                                                flags |= (long) (flagsByte & 0x7f) << flagsShift * 7;
                                                if ((flagsByte & 0x80) == 0) {
                                                    // Flag bit 0, value 1, means a length-prefixed name
                                                    // follows; it is read only when bytes remain in the
                                                    // record.
                                                    if ((flags & 1L) != 0L && position < next) {
                                                        long nameLength = 0L;
                                                        int nameShift = 0;
                                                        while (true) {
                                                            if (nameShift >= 10) {
                                                                throw new CorruptHeaderException("Variable-length integer exceeds 10 bytes");
                                                            }
                                                            if (position >= data.length) {
                                                                throw new CorruptHeaderException("Truncated variable-length integer");
                                                            }
                                                            int nameStart = position + 1;
                                                            byte lengthByte = data[position];
                                                            nameLength |= (long) (lengthByte & 0x7f) << nameShift * 7;
                                                            if ((lengthByte & 0x80) == 0) {
                                                                // Only a length from 1 to 65535 that fits in the
                                                                // record is taken; otherwise position just moves
                                                                // past the length vint. A length of 5 at nameStart
                                                                // 30 needs next >= 35 and leaves position at 35.
                                                                if (nameLength > 0L && nameLength < 65536L && nameStart + nameLength <= next) {
                                                                    int nameSize = (int) nameLength;
                                                                    // A name whose first byte is zero is not decoded,
                                                                    // but position still moves past it.
                                                                    if (data[nameStart] != 0) {
                                                                        new String(data, nameStart, nameSize, StandardCharsets.UTF_8);
                                                                    }
                                                                    position = nameStart + nameSize;
                                                                    break;
                                                                }
                                                                position = nameStart;
                                                                break;
                                                            }
                                                            nameShift++;
                                                            position = nameStart;
                                                        }
                                                    }
                                                    // Flag bit 1, value 2, means a timestamp follows;
                                                    // bit 2, value 4, selects a Unix format, and bit 3,
                                                    // value 8, together with it selects nanoseconds.
                                                    if ((flags & 2L) != 0L) {
                                                        long unixFormat = 4L & flags;
                                                        if (unixFormat != 0L && (flags & 8L) != 0L) {
                                                            // Nanoseconds since the Unix epoch.
                                                            if (position + 8 <= next) {
                                                                long nanos = Raw.readLongLittleEndian(data, position);
                                                                // floorDiv and floorMod keep the nano part in
                                                                // 0..999999999 for times before 1970, so nanos = -1
                                                                // gives second -1 and nano 999999999.
                                                                TimeUtils.toFileTime(Instant.ofEpochSecond(Math.floorDiv(nanos, 1000000000L),
                                                                        Math.floorMod(nanos, 1000000000L)));
                                                            }
                                                        } else if (unixFormat != 0L) {
                                                            // Seconds since the Unix epoch.
                                                            if (position + 4 <= next) {
                                                                // Each format is read only when its 4 or 8 bytes fit
                                                                // before next, so a short record skips the timestamp
                                                                // without an error.
                                                                TimeUtils.toFileTime(Instant.ofEpochSecond(Raw.readIntLittleEndian(data, position)));
                                                            }
                                                        } else if (position + 8 <= next) {
                                                            // 100 ns ticks since 1601-01-01.
                                                            long fileTime = Raw.readLongLittleEndian(data, position);
                                                            // 11644473600 is the number of seconds from
                                                            // 1601-01-01 to 1970-01-01; fileTime
                                                            // 116444736000000000 gives 11644473600 - 11644473600
                                                            // = 0, the Unix epoch, and the remaining ticks times
                                                            // 100 give the nanoseconds.
                                                            TimeUtils.toFileTime(Instant.ofEpochSecond(Math.floorDiv(fileTime, 10000000L)
                                                                    - 11644473600L, Math.floorMod(fileTime, 10000000L) * 100L));
                                                        }
                                                    }
                                                    // Scanning resumes at next, the end of this record,
                                                    // whatever was read.
                                                    continue records;
                                                }
                                                flagsShift++;
                                                fieldPos = position;
                                            }
                                            throw new CorruptHeaderException("Variable-length integer exceeds 10 bytes");
                                        }
                                        typeShift++;
                                        cursor = fieldPos;
                                    }
                                    throw new CorruptHeaderException("Variable-length integer exceeds 10 bytes");
                                }
                                return result;
                            }
                            sizeShift++;
                            next = cursor;
                        }
                        // Reached when a vint's 10 bytes all carry the continuation bit.
                        throw new CorruptHeaderException("Variable-length integer exceeds 10 bytes");
                    }
                }
            } else if (headerType == 5) {
                VInt reader = new VInt(data, result.bodyOffset);
                // Only version 0 is accepted; the value is stored before the check so the message
                // can report it.
                if ((result.encryptionVersion = reader.read()) != 0L) {
                    throw new CorruptHeaderException(
                            "Unsupported RAR5 encryption version "
                                    + result.encryptionVersion);
                }
                // Bit 0: a password check value follows the salt.
                result.hasPasswordCheck = (reader.read() & 1L) != 0L;
                // The KDF count byte sits right after the flags vint, followed by the 16-byte salt
                // and, when flagged, the check data.
                int offset = reader.position();
                if (offset >= data.length) {
                    throw new CorruptHeaderException("Truncated RAR5 CRYPT header");
                }
                int saltStart = offset + 1;
                // Masking to 0..255 before the comparison means a byte such as 0xFF is rejected as
                // 255 rather than passing as -1.
                if ((result.kdfLog2Count = data[offset] & 0xff) > 24) {
                    throw new CorruptHeaderException(
                            "RAR5 KDF Lg2Count exceeds 24");
                }
                // With the count byte at index 10, the salt is bytes 11 to 26 and saltEnd is 27.
                int saltEnd = offset + 17;
                if (saltEnd > data.length) {
                    throw new CorruptHeaderException("Truncated RAR5 CRYPT header");
                }
                result.salt = Arrays.copyOfRange(data, saltStart, saltEnd);
                if (result.hasPasswordCheck) {
                    // 8-byte check value followed by a 4-byte digest of it.
                    int checkEnd = offset + 25;
                    // Continuing the example, the check value is bytes 27 to 34 and its digest
                    // bytes 35 to 38, so offset becomes 39 and data must hold at least 39 bytes.
                    offset += 29;
                    if (offset > data.length) {
                        // Missing check bytes clear the flag instead of failing the parse.
                        result.hasPasswordCheck = false;
                    } else {
                        byte[] checkValue = Arrays.copyOfRange(data, saltEnd, checkEnd);
                        // checkValue is set only when KeyDerivation.verifyCheck accepts the 4-byte
                        // digest; otherwise it stays null and the flag is cleared.
                        if (KeyDerivation.verifyCheck(checkValue, Arrays.copyOfRange(data, checkEnd, offset))) {
                            result.checkValue = checkValue;
                        } else {
                            result.hasPasswordCheck = false;
                        }
                    }
                }
            } else if (headerType == 6) {
                // This only confirms that one vint starting at bodyOffset ends within the data and
                // within 10 bytes; its value is not computed.
                int position = result.bodyOffset;
                int index = 0;
                while (index < 10) {
                    if (position >= data.length) {
                        throw new CorruptHeaderException("Truncated variable-length integer");
                    }
                    int nextPosition = position + 1;
                    if ((data[position] & 0x80) == 0) {
                        return result;
                    }
                    index++;
                    position = nextPosition;
                }
                throw new CorruptHeaderException("Variable-length integer exceeds 10 bytes");
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 0 after a successful type-5 parse, since any other version throws, and left at 0 for other
     * header types.
     */
    public long encryptionVersion;
    /** Password-check value present? */
    public boolean hasPasswordCheck;
    /**
     * 0 to 24 after a successful type-5 parse.
     */
    public int kdfLog2Count;
    /**
     * 16 bytes copied from the header data; null for other header types.
     */
    public byte[] salt;
    /**
     * 8 bytes, set only when the check digest verifies.
     */
    public byte[] checkValue;

    /**
     * Takes the common fields through BaseHeader's copy constructor; the encryption fields start
     * at their defaults.
     */
    public EncryptionHeader(BaseHeader h) {
        super(h);
    }

    /** Rethrows any exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time and the
        // original Throwable propagates; the RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
