/*
 * Routes many unrelated callbacks and helper jobs through one class, whose behaviour depends on
 * the kind fixed at construction and on the object stored in target. The AFM parser pulls tokens
 * and lines from a BufferedInputStream target. The ASN.1 writers put tags, lengths and elements
 * into an OutputStream target. The ad listener methods turn SDK notices into SparseArray events
 * for the callback of the loader or handle in target, and the Flutter methods forward to a
 * DartMessenger, a surface holder or a system channel. inspect builds the kind of CompressionImage
 * that compress takes, and both poll a cancellation function between costly steps.
 */
package app.bridge

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.SparseArray
import android.view.SoundEffectConstants
import android.view.View
import android.window.BackEvent

import androidx.activity.OnBackPressedDispatcherOwner

import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener
import com.qq.e.ads.nativ.NativeADEventListener
import com.qq.e.ads.nativ.NativeADMediaListener
import com.qq.e.ads.nativ.NativeADUnifiedListener
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.ads.nativ.NativeExpressMediaListener
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError

import io.flutter.embedding.android.SurfaceHolderCallbackCompat
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.embedding.engine.systemchannels.LocalizationChannel
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.embedding.engine.systemchannels.PlatformChannel.ClipboardContentFormat
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel2.PlatformViewTouch
import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel2
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler
import io.flutter.plugin.common.BinaryMessenger.BinaryReply
import io.flutter.plugin.common.BinaryMessenger.TaskQueueOptions
import io.flutter.plugin.common.JSONMessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import io.flutter.plugin.platform.PlatformPlugin
import io.flutter.plugin.platform.PlatformViewsController2

import app.task.CompressedImage
import app.task.CompressionImage
import app.task.ImageCompressionOptions
import archive.rar5.CipherFactory
import boxing.ObjectBox
import com.github.junrar.Archive
import com.github.junrar.volume.FileVolume
import com.google.crypto.tink.subtle.EngineWrapper
import com.tom_roush.fontbox.afm.CharMetric
import com.tom_roush.fontbox.afm.FontMetrics
import com.tom_roush.fontbox.afm.Ligature
import com.tom_roush.fontbox.util.BoundingBox
import database.OperationResult
import engine.TableEntry
import engine.TableReader
import gdt.AdErrorInfo
import gdt.ExpressAdHandle
import gdt.InterstitialAdHandle
import gdt.InterstitialAdLoader
import gdt.NativeAdHandle
import gdt.NativeAdLoader
import gdt.NativeMediaHandle
import gdt.RewardAdLoader
import gdt.UnifiedMediaHandle
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1OutputStream
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.cms.EnvelopedData
import org.bouncycastle.cms.CMSEnvelopedData
import org.bouncycastle.cms.CMSException
import org.bouncycastle.cms.CMSProcessableByteArray
import tables.TableSource
import util.BitmapUtils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.io.Serializable
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.util.BitSet
import java.util.StringTokenizer

import javax.crypto.NoSuchPaddingException

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance plays one role, picked by kind, and target holds that role's state. Examples: a
 * BitSet for kind 3, the () -> Unit check for kind 9, the RecipientInformationStore for
 * kind 10, a list for kind 12 and a channel for kind 25. Every method casts target to the type its
 * role needs, so calling one meant for another role throws ClassCastException.
 */
open class CallbackRouter : SurfaceHolderCallbackCompat.FlutterRendererLifecycleCallback, BinaryMessenger,
    OperationResult, NativeADUnifiedListener, NativeADEventListener, NativeADMediaListener,
    UnifiedInterstitialMediaListener, UnifiedInterstitialADListener, NativeExpressMediaListener,
    RewardVideoADListener, TableSource, MethodCallHandler {

    /**
     * Selects the role and never changes after construction. Some listener methods branch on it
     * (14, 15, 16, 17, 18), while the rest depend only on the cast of target succeeding.
     */
    @JvmField
    val kind: Int

    /**
     * Public and mutable, so a caller can fill it in after the kind-only constructor. Methods cast
     * it on every call, so a null or mismatched value only fails, with an exception, when a method
     * that needs it runs.
     */
    @JvmField
    var target: Any? = null

    /**
     * Leaves target null, so target must be assigned before any method that casts it is called.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * Pairs an existing object with the role that uses it, as onADLoaded does when it wraps a new
     * NativeAdHandle with kind 15.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Reads a ContentInfo whose content is EnvelopedData. Every parse failure surfaces as
     * CMSException: IOException, ClassCastException and IllegalArgumentException are wrapped, and
     * a null ContentInfo or content is reported directly.
     */
    @Throws(CMSException::class)
    constructor(bytes: ByteArray) {
        // Always kind 10. When construction succeeds, target holds the recipient information read
        // from the envelope.
        kind = 10
        val contentInfo = try {
            // The bytes are first parsed as a generic ASN.1 primitive and only then viewed as
            // ContentInfo. A null from getInstance is treated like missing content.
            ContentInfo.getInstance(ASN1Primitive.fromByteArray(bytes))
                ?: throw CMSException("No content found.")
        } catch (exception: IOException) {
            // An I/O failure while reading the ASN.1 structure is rethrown as CMSException with
            // the original cause attached.
            throw CMSException("IOException reading content.", exception)
        } catch (exception: ClassCastException) {
            // A structure of the wrong shape shows up as ClassCastException or
            // IllegalArgumentException from getInstance, and both become the same
            // malformed-content error.
            throw CMSException("Malformed content.", exception)
        } catch (exception: IllegalArgumentException) {
            throw CMSException("Malformed content.", exception)
        }
        // A ContentInfo that carries no content is rejected before any EnvelopedData parsing is
        // tried.
        val content = contentInfo.content ?: throw CMSException("Missing content.")
        this.target = try {
            // EnvelopedData.getInstance rejects a structure of the wrong shape by throwing, and
            // those exceptions are caught below.
            val info = EnvelopedData.getInstance(content)
            val originatorInfo = info.originatorInfo
            val recipientInfos = info.recipientInfos
            val encryptedContentInfo = info.encryptedContentInfo
            val algorithm = encryptedContentInfo.contentEncryptionAlgorithm
            val contentType = encryptedContentInfo.contentType
            val encryptedBytes = encryptedContentInfo.encryptedContent.octets
            val data = CMSProcessableByteArray(contentType, encryptedBytes)
            // The recipient store, built by Bouncy Castle from the same content.
            CMSEnvelopedData(contentInfo).recipientInfos
        } catch (exception: ClassCastException) {
            // Cast and argument errors from the EnvelopedData and CMSEnvelopedData steps are
            // reported the same way as those from the outer parse, so callers only ever see
            // CMSException.
            throw CMSException("Malformed content.", exception)
        } catch (exception: IllegalArgumentException) {
            throw CMSException("Malformed content.", exception)
        }
    }

    /**
     * holder.value must be a BitSet, or the cast throws ClassCastException here. The cast keeps
     * the same BitSet object, so a change made through either holder is seen by both. Use copy for
     * an independent set.
     */
    constructor(holder: ObjectBox) {
        kind = 3
        target = holder.value as BitSet
    }

    /**
     * Kind 12 starts out with a new empty list in target.
     */
    constructor() {
        kind = 12
        target = ArrayList<Any?>()
    }

    /**
     * Kind 9. compress and inspect call this function before work starts and between costly steps.
     * It returns Unit, so the only way it can stop the work is by throwing.
     */
    constructor(checkCancelled: () -> Unit) {
        kind = 9
        target = checkCancelled
    }

    constructor(engineMessenger: DartExecutor, kind: Int) {
        this.kind = kind
        // Kind 27 registers a handler for the mouse cursor channel and leaves target null. Any
        // other kind registers a handler on the back gesture channel and keeps that channel in
        // target.
        when (kind) {
            27 -> {
                // The handler for the mouse cursor channel wraps this router with kind 29.
                val handler = ObjectBox(this, 29)
                MethodChannel(engineMessenger, "flutter/mousecursor", StandardMethodCodec.INSTANCE, null)
                    .setMethodCallHandler(handler)
            }
            else -> {
                val handler = CipherFactory(24)
                // Both channels use the standard method codec and pass null as the task queue
                // argument.
                val channel = MethodChannel(engineMessenger, "flutter/backgesture", StandardMethodCodec.INSTANCE, null)
                target = channel
                channel.setMethodCallHandler(handler)
            }
        }
    }

    /**
     * Kind 25 keeps a JSON message channel on the key event channel in target. Nothing in this
     * class sends on that channel or sets a handler for it.
     */
    constructor(messenger: BinaryMessenger) {
        kind = 25
        target = BasicMessageChannel(messenger, "flutter/keyevent", JSONMessageCodec.INSTANCE)
    }

    /**
     * Reads an AFM stream from target key by key until EndFontMetrics. Keys that are known but not
     * stored are still read, so their values are never mistaken for the next key. An unknown key
     * before the StartCharMetrics section throws, but after that section it stops parsing and
     * returns what has been read so far.
     */
    @Throws(IOException::class)
    fun parseFontMetrics(): FontMetrics {
        val metrics = FontMetrics()
        // The first token must be exactly StartFontMetrics, or the method throws before reading
        // anything else.
        val header = readToken()
        if ("StartFontMetrics" != header) {
            throw IOException("Error: The AFM file should start with StartFontMetrics and not '$header'")
        }
        // Reads and drops the format version number that follows StartFontMetrics.
        readFloat()
        var charMetricsRead = false
        var key: String
        while (true) {
            key = readToken()
            if ("EndFontMetrics" == key) {
                return metrics
            }
            when (key) {
                "FontName" -> metrics.fontName = readLine()
                "FullName" -> readLine()
                "FamilyName" -> metrics.familyName = readLine()
                "Weight" -> readLine()
                "FontBBox" -> {
                    // FontBBox carries four numbers, read in the order lower-left x, lower-left y,
                    // upper-right x, upper-right y.
                    val box = BoundingBox()
                    box.lowerLeftX = readFloat()
                    box.lowerLeftY = readFloat()
                    box.upperRightX = readFloat()
                    box.upperRightY = readFloat()
                    metrics.fontBBox = box
                }
                "Version" -> readLine()
                "Notice" -> readLine()
                "EncodingScheme" -> metrics.encodingScheme = readLine()
                "MappingScheme" -> readInt()
                "EscChar" -> readInt()
                "CharacterSet" -> metrics.characterSet = readLine()
                "Characters" -> readInt()
                "IsBaseFont" -> readToken().toBoolean()
                "VVector" -> {
                    // VVector has two numbers, and both are read and dropped.
                    readFloat()
                    readFloat()
                }
                "IsFixedV" -> readToken().toBoolean()
                "CapHeight" -> metrics.capHeight = readFloat()
                "XHeight" -> metrics.xHeight = readFloat()
                "Ascender" -> metrics.ascender = readFloat()
                "Descender" -> metrics.descender = readFloat()
                "StdHW" -> readFloat()
                "StdVW" -> readFloat()
                "Comment" -> {
                    // The comment text runs to the end of the line, and each one is appended to
                    // the metrics, so repeated Comment keys are all kept.
                    val comment = readLine()
                    metrics.addComment(comment)
                }
                "UnderlinePosition" -> readFloat()
                "UnderlineThickness" -> readFloat()
                "ItalicAngle" -> metrics.italicAngle = readFloat()
                "CharWidth" -> {
                    readFloat()
                    readFloat()
                }
                "IsFixedPitch" -> readToken().toBoolean()
                "StartCharMetrics" -> {
                    // The count given after StartCharMetrics fixes how many lines are read, and
                    // each line describes one glyph as commands that end in semicolons. Example:
                    // 'C 65 ; WX 722 ; N A ;' gives character code 65, width 722 and name A.
                    val count = readInt()
                    // A negative count makes the ArrayList constructor throw
                    // IllegalArgumentException before any line is read.
                    val charMetrics = ArrayList<CharMetric>(count)
                    for (index in 0 until count) {
                        val charMetric = CharMetric()
                        // Each metric starts with an empty ligature list, so that L commands can
                        // append to it.
                        charMetric.ligatures = ArrayList()
                        val line = readLine()
                        // Tokens are split on whitespace only, so every value needs a space before
                        // its semicolon. In 'C 65;' the token '65;' fails toInt, and that failure
                        // becomes an IOException below.
                        val tokenizer = StringTokenizer(line)
                        try {
                            while (tokenizer.hasMoreTokens()) {
                                val command = tokenizer.nextToken()
                                when (command) {
                                    "C" -> {
                                        charMetric.characterCode = tokenizer.nextToken().toInt()
                                        expectSemicolon(tokenizer)
                                    }
                                    "CH" -> {
                                        // CH reads the code in base 16, so the token 41 gives
                                        // character code 65.
                                        charMetric.characterCode = tokenizer.nextToken().toInt(16)
                                        expectSemicolon(tokenizer)
                                    }
                                    "WX" -> {
                                        charMetric.wx = tokenizer.nextToken().toFloat()
                                        expectSemicolon(tokenizer)
                                    }
                                    "W0X", "W1X", "WY", "W0Y", "W1Y" -> {
                                        // These widths are parsed, which checks that they are
                                        // numbers, and then dropped.
                                        tokenizer.nextToken().toFloat()
                                        expectSemicolon(tokenizer)
                                    }
                                    "W", "W0", "W1", "VV" -> {
                                        // Each of these commands takes a pair of numbers. Both are
                                        // checked as numbers and dropped.
                                        tokenizer.nextToken().toFloat()
                                        tokenizer.nextToken().toFloat()
                                        expectSemicolon(tokenizer)
                                    }
                                    "N" -> {
                                        charMetric.name = tokenizer.nextToken()
                                        expectSemicolon(tokenizer)
                                    }
                                    "B" -> {
                                        // B is the glyph bounding box. All four numbers are parsed
                                        // and dropped.
                                        tokenizer.nextToken().toFloat()
                                        tokenizer.nextToken().toFloat()
                                        tokenizer.nextToken().toFloat()
                                        tokenizer.nextToken().toFloat()
                                        expectSemicolon(tokenizer)
                                    }
                                    "L" -> {
                                        // Successor and ligature names are read but not kept
                                        val ligature = Ligature()
                                        tokenizer.nextToken()
                                        tokenizer.nextToken()
                                        // Each L command still adds one empty Ligature, so the
                                        // length of the list equals the number of L commands on
                                        // the line.
                                        charMetric.ligatures.add(ligature)
                                        expectSemicolon(tokenizer)
                                    }
                                    else -> throw IOException("Unknown CharMetrics command '$command'")
                                }
                            }
                        } catch (exception: NumberFormatException) {
                            // A bad number anywhere in a metrics line is turned into IOException,
                            // so this section fails with the same exception type as its command
                            // errors.
                            throw IOException("Error: Corrupt AFM document:$exception")
                        }
                        charMetrics.add(charMetric)
                    }
                    // The section must be closed by EndCharMetrics right after the declared number
                    // of lines. If the count is larger than the lines present, the closing line is
                    // read as a metrics line and fails there as an unknown command.
                    val end = readToken()
                    if (end != "EndCharMetrics") {
                        throw IOException("Error: Expected 'EndCharMetrics' actual '$end'")
                    }
                    metrics.charMetrics = charMetrics
                    // Keyed by name, so when two metrics share a name the later one wins.
                    // From here on, an unknown key ends parsing normally instead of failing.
                    charMetricsRead = true
                }
                else -> break
            }
        }
        // This point is reached only through an unknown key. That key is an error unless the
        // character metrics have already been read.
        if (!charMetricsRead) {
            throw IOException("Unknown AFM key '$key'")
        }
        return metrics
    }

    @Throws(IOException::class)
    fun readFloat(): Float {
        // A token that is not a number throws NumberFormatException here, not the IOException that
        // readInt throws.
        return readToken().toFloat()
    }

    @Throws(IOException::class)
    fun readInt(): Int {
        // readInt wraps NumberFormatException, so its callers only see IOException.
        val token = readToken()
        try {
            return token.toInt()
        } catch (exception: NumberFormatException) {
            throw IOException("Error parsing AFM document:$exception")
        }
    }

    /** Reads the rest of the current line after skipping leading whitespace. */
    @Throws(IOException::class)
    fun readLine(): String {
        // Skips spaces, tabs, CR and LF, then takes every byte up to CR, LF or end of stream. The
        // line ending is consumed but not included. Each byte value maps directly to the char with
        // the same code, so the text is read as Latin-1.
        val builder = StringBuilder(60)
        val input = target as BufferedInputStream
        var read = input.read()
        while (isWhitespace(read)) {
            read = input.read()
        }
        builder.append(read.toChar())
        var next = input.read()
        // Stops at the first CR or LF, so a CRLF ending leaves its LF in the stream. The next read
        // skips that LF as leading whitespace.
        while (next != -1 && next != 13 && next != 10) {
            builder.append(next.toChar())
            next = input.read()
        }
        return builder.toString()
    }

    /** Reads the next whitespace-delimited token. */
    @Throws(IOException::class)
    fun readToken(): String {
        // Uses the same leading skip as readLine but stops at any whitespace byte. That byte is
        // consumed and is not part of the token.
        val builder = StringBuilder(24)
        val input = target as BufferedInputStream
        var read = input.read()
        while (isWhitespace(read)) {
            read = input.read()
        }
        builder.append(read.toChar())
        var next = input.read()
        // End of stream (-1) also ends the token, so the last token of a file needs no trailing
        // whitespace.
        while (next != -1 && !isWhitespace(next)) {
            builder.append(next.toChar())
            next = input.read()
        }
        return builder.toString()
    }

    @Throws(IOException::class)
    fun writeByte(value: Int) {
        (target as OutputStream).write(value)
    }

    @Throws(IOException::class)
    fun writeBytes(bytes: ByteArray, offset: Int, length: Int) {
        (target as OutputStream).write(bytes, offset, length)
    }

    /** Writes a length in short form, or in long form for values of 128 and above. */
    @Throws(IOException::class)
    fun writeLength(length: Int) {
        // Values from 0 to 127 take one byte. Larger values are stored big-endian at the end of a
        // 5-byte buffer, preceded by 0x80 or'd with the number of length bytes. Example: 300
        // (0x012C) puts 0x2C at index 4 and 0x01 at index 3, then 0x82 at index 2, and writes the
        // three bytes 82 01 2C. Likewise 128 gives 81 80.
        val output = target as OutputStream
        var remaining = length
        if (remaining >= 128) {
            var position = 5
            val buffer = ByteArray(5)
            while (true) {
                val index = position - 1
                buffer[index] = remaining.toByte()
                // ushr shifts in zeros, so the loop ends after at most four value bytes and the
                // 5-byte buffer is always large enough.
                remaining = remaining ushr 8
                if (remaining == 0) {
                    position -= 2
                    buffer[position] = ((5 - index) or 0x80).toByte()
                    output.write(buffer, position, 6 - index)
                    return
                }
                position = index
            }
        }
        // Short form: the length itself is the only byte written.
        output.write(remaining)
    }

    @Throws(IOException::class)
    fun writeElements(elements: Array<ASN1Encodable>) {
        for (element in elements) {
            // Each element encodes itself through its own encodeTo into the same stream, in array
            // order.
            element.toASN1Primitive().encodeTo(target as OutputStream)
        }
    }

    @Throws(IOException::class)
    fun writeEncoded(tag: Int, withTag: Boolean, bytes: ByteArray) {
        // The layout is identifier (when withTag is true), then definite length, then the bytes.
        // encodedLength gives the total size of this layout.
        writeIdentifier(tag, withTag)
        writeLength(bytes.size)
        writeBytes(bytes, 0, bytes.size)
    }

    /** Writes the elements with an indefinite length followed by the end-of-contents octets. */
    @Throws(IOException::class)
    fun writeIndefinite(withTag: Boolean, tag: Int, elements: Array<ASN1Encodable>) {
        writeIdentifier(tag, withTag)
        // A length byte of 128 (0x80) on its own marks an indefinite length, so the size of the
        // contents does not have to be known before they are written.
        writeByte(128)
        writeElements(elements)
        writeByte(0)
        writeByte(0)
    }

    /** Writes an identifier, using the high tag number form for tag numbers of 31 and above. */
    @Throws(IOException::class)
    fun writeTag(flags: Int, tagNumber: Int) {
        val output = target as OutputStream
        if (tagNumber < 31) {
            output.write(flags or tagNumber)
        } else {
            val buffer = ByteArray(6)
            var position = 5
            var remaining = tagNumber
            buffer[5] = (remaining and 0x7f).toByte()
            while (remaining > 127) {
                remaining = remaining ushr 7
                position--
                buffer[position] = ((remaining and 0x7f) or 0x80).toByte()
            }
            position--
            buffer[position] = (flags or 0x1f).toByte()
            output.write(buffer, position, 6 - position)
        }
    }

    /**
     * Every BinaryMessenger call is passed unchanged to the DartMessenger held in target.
     */
    override fun setMessageHandler(channel: String?, handler: BinaryMessageHandler?, taskQueue: BinaryMessenger.TaskQueue?) {
        (target as DartMessenger).setMessageHandler(channel, handler, taskQueue)
    }

    /**
     * The tag is written as a single byte, so only values that fit in one identifier byte come out
     * whole; writeTag is the method that handles high tag numbers. When withTag is false nothing
     * is written, and the length that follows starts the output.
     */
    @Throws(IOException::class)
    fun writeIdentifier(tag: Int, withTag: Boolean) {
        if (withTag) {
            writeByte(tag)
        }
    }

    /**
     * OperationResult role: target must be a MethodChannel.Result, which receives the value
     * unchanged.
     */
    override fun success(serializable: Serializable?) {
        (target as MethodChannel.Result).success(serializable)
    }

    @Throws(IOException::class)
    fun writePrimitive(primitive: ASN1Primitive) {
        primitive.encodeTo(target as OutputStream)
    }

    /**
     * Sends without a reply callback, passing null as the reply.
     */
    override fun send(channel: String?, message: ByteBuffer?) {
        (target as DartMessenger).send(channel, message, null)
    }

    @Throws(IOException::class)
    fun writePrimitives(primitives: Array<ASN1Primitive>) {
        for (primitive in primitives) {
            primitive.encodeTo(target as OutputStream)
        }
    }

    @Throws(EOFException::class)
    override fun getTable(name: String?): TableEntry? {
        return (target as TableReader).readTable(name)
    }

    /**
     * Removes the alpha listener from the previous renderer before replacing it, so the old
     * renderer stops driving the surface view. The new renderer gets no listener here; onResume is
     * the method that adds it.
     */
    override fun onAttachToRenderer(renderer: FlutterRenderer?) {
        val surfaceHolder = target as SurfaceHolderCallbackCompat
        val previous = surfaceHolder.flutterRenderer
        if (previous != null) {
            previous.removeIsDisplayingFlutterUiListener(surfaceHolder.alphaCallback)
        }
        surfaceHolder.flutterRenderer = renderer
    }

    override fun makeBackgroundTaskQueue(options: TaskQueueOptions?): BinaryMessenger.TaskQueue? {
        // Background task queues come from the DartMessenger in target.
        return (target as DartMessenger).makeBackgroundTaskQueue(options)
    }

    override fun setMessageHandler(channel: String?, handler: BinaryMessageHandler?) {
        (target as DartMessenger).setMessageHandler(channel, handler, null)
    }

    /**
     * Hides the surface view by making it fully transparent, removes the alpha listener and clears
     * the renderer. After this, onResume finds no renderer and registers nothing.
     */
    override fun onDetachFromRenderer() {
        val surfaceHolder = target as SurfaceHolderCallbackCompat
        surfaceHolder.flutterSurfaceView.alpha = 0.0f
        val renderer = surfaceHolder.flutterRenderer
        if (renderer != null) {
            renderer.removeIsDisplayingFlutterUiListener(surfaceHolder.alphaCallback)
        }
        surfaceHolder.flutterRenderer = null
    }

    /**
     * Every error reported through this path carries the code sqlite_error, and the details map is
     * passed on unchanged.
     */
    override fun error(message: String?, details: HashMap<*, *>?) {
        (target as MethodChannel.Result).error("sqlite_error", message, details)
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun getInstance(name: String?): Any? {
        return (target as EngineWrapper<*>).getInstance(name, null)
    }

    override fun send(channel: String?, message: ByteBuffer?, reply: BinaryReply?) {
        (target as DartMessenger).send(channel, message, reply)
    }

    /** Queries one of the vendor identifier providers; returns null when nothing could be read. */
    fun queryIdentifier(type: Int, suffix: String?): String? {
        var value: String? = null
        var cursor: Cursor? = null
        val uri = when (type) {
            0 -> Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID")
            1 -> Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/VAID_$suffix")
            2 -> Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/AAID_$suffix")
            3 -> Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/UDID")
            4 -> Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAIDSTATUS_$suffix")
            5 -> Uri.parse("content://com.vivo.abe.exidentifier/guid")
            else -> null
        } ?: return null
        // Reads the value column of the first row only. A null cursor, an empty cursor, a missing
        // column or any exception leaves the result null, and the cursor is closed in every case.
        try {
            cursor = (target as Context).contentResolver.query(uri, null, null, null, null)
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    value = cursor.getString(cursor.getColumnIndex("value"))
                }
            } else {
                Log.d("VMS_SDK_DB", "return cursor is null,return")
            }
        } catch (exception: Exception) {
            Log.e("VMS_SDK_DB", "return cursor is error")
        } finally {
            cursor?.close()
        }
        return value
    }

    @Suppress("UNCHECKED_CAST")
    fun compress(source: CompressionImage, options: ImageCompressionOptions, file: File): CompressedImage {
        // target must be the kind 9 cancellation function. It runs once before any validation and
        // again between decoding, transforming, encoding and verifying.
        val checkCancelled = target as () -> Unit
        checkCancelled()
        val requestedFormat = options.format
        // original keeps the format that was detected for the source. Any other value must be jpg,
        // png or webp, or the method throws IOException.
        val format = if (requestedFormat == "original") source.format else requestedFormat
        if (!listOf("jpg", "png", "webp").contains(format)) {
            throw IOException("\u4e0d\u652f\u6301\u6b64\u8f93\u51fa\u683c\u5f0f")
        }
        val quality = options.quality
        // Quality must lie between 1 and 100. A value outside that range, like a negative
        // longestEdge, falls through to the IOException at the end of the method.
        if (1 <= quality && quality < 101) {
            val maxDimension = options.longestEdge
            if (maxDimension >= 0) {
                var scale = 1.0
                val sourceWidth = source.width
                val sourceHeight = source.height
                // A longestEdge of 0 keeps the original size. Otherwise the scale is longestEdge
                // divided by the longer side, and ratios above 1 are ignored so the image is never
                // enlarged. Example: 4000x3000 with longestEdge 1000 gives scale 0.25 and a target
                // of 1000x750. A larger side of 0 gives an infinite ratio, so the scale stays 1.
                if (maxDimension != 0) {
                    val ratio = maxDimension.toDouble() / maxOf(sourceWidth, sourceHeight)
                    if (!(ratio > 1.0)) {
                        scale = ratio
                    }
                }
                var targetWidth = (sourceWidth * scale).roundToInt()
                // Each side is rounded and held to at least 1 pixel. Example: 10000x3 at scale 0.1
                // rounds the height from 0.3 to 0, which is then raised to 1.
                if (targetWidth < 1) {
                    targetWidth = 1
                }
                var targetHeight = (sourceHeight * scale).roundToInt()
                if (targetHeight < 1) {
                    targetHeight = 1
                }
                // The pixel count is computed as a Long, so the product cannot overflow. Targets
                // over 12000000 pixels, or over 16000 on either side, are refused before anything
                // is decoded.
                val pixelCount = targetWidth.toLong() * targetHeight
                if (pixelCount > 12000000L || targetWidth > 16000 || targetHeight > 16000) {
                    throw IOException("\u6240\u9009\u5c3a\u5bf8\u8fc7\u5927\uff0c\u8bf7\u9009\u62e9\u66f4\u5c0f\u5c3a\u5bf8\u540e\u538b\u7f29\uff1b\u4fdd\u6301\u539f\u5c3a\u5bf8\u4e0d\u4f1a\u81ea\u52a8\u964d\u4f4e\u5206\u8fa8\u7387")
                }
                // Largest power-of-two sample size that still decodes at least the target size
                var sampleSize = 1
                // Example: a 4000x3000 source with a 1000x750 target. A factor of 2 gives
                // 2000x1500 and 4 gives 1000x750, both large enough, while 8 gives a width of 500,
                // which is below 1000, so the loop stops with 4.
                while (true) {
                    val next = sampleSize * 2
                    if (sourceWidth / next < targetWidth || sourceHeight / next < targetHeight) {
                        break
                    }
                    sampleSize = next
                }
                val sample = sampleSize.toLong()
                val decodedWidth = sourceWidth / sample
                // Estimates the memory need as 8 bytes per target pixel, plus 4 bytes per pixel of
                // the subsampled decode, plus a fixed 16777216 bytes. For the example above:
                // 750000*8 + 750*1000*4 + 16777216 = 25777216 bytes.
                val requiredBytes = pixelCount * 8 + sourceHeight / sample * decodedWidth * 4 + 16777216L
                val runtime = Runtime.getRuntime()
                // The budget is 75% of how far the heap can still grow, that is maxMemory minus
                // the memory currently in use (totalMemory minus freeMemory).
                if (requiredBytes > (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) * 0.75) {
                    throw IOException("\u5f53\u524d\u5185\u5b58\u4e0d\u8db3\uff0c\u8bf7\u9009\u62e9\u66f4\u5c0f\u56fe\u7247\u5c3a\u5bf8\u540e\u91cd\u8bd5")
                }
                val sourceFile = source.file
                val path = sourceFile.path
                val decodeOptions = BitmapFactory.Options()
                // inSampleSize makes the decoder shrink the image by that factor while reading, so
                // only the subsampled bitmap is ever allocated.
                decodeOptions.inSampleSize = sampleSize
                val config = Bitmap.Config.ARGB_8888
                decodeOptions.inPreferredConfig = config
                val sdkInt = Build.VERSION.SDK_INT
                // From API level O on, the decode is asked to produce sRGB. Earlier levels get no
                // color space hint.
                if (sdkInt >= Build.VERSION_CODES.O) {
                    decodeOptions.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
                }
                // decodeFile returns null when it cannot decode the file. That case throws before
                // the try block, so no output file is deleted and no bitmap is recycled.
                val bitmap = BitmapFactory.decodeFile(path, decodeOptions)
                    ?: throw IOException("\u65e0\u6cd5\u89e3\u7801\u56fe\u7247")
                // Each intermediate bitmap is kept in its own variable so the finally block can
                // recycle it. A variable stays null when its step is skipped.
                var rotated: Bitmap? = null
                var scaled: Bitmap? = null
                var flattened: Bitmap? = null
                try {
                    checkCancelled()
                    // Orientation is read from the EXIF data of the source file, because
                    // BitmapFactory decodes the pixels without applying it.
                    val exif = ExifInterface(sourceFile)
                    val matrix = Matrix()
                    // The mirror is applied before the rotation, since postScale followed by
                    // postRotate applies in that order. Example: TRANSPOSE becomes a horizontal
                    // flip followed by a 270-degree turn.
                    if (exif.isFlipped) {
                        matrix.postScale(-1.0f, 1.0f)
                    }
                    matrix.postRotate(exif.rotationDegrees.toFloat())
                    var current: Bitmap
                    // When no orientation change is needed, the decoded bitmap is used directly
                    // and rotated stays null.
                    if (matrix.isIdentity) {
                        current = bitmap
                    } else {
                        // Filtering smooths the transformed pixels. A 90 or 270 degree turn swaps
                        // width and height, which matches the swapped dimensions that inspect
                        // reports.
                        current = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        rotated = current
                    }
                    // Scaling comes after orientation, so the target width and height apply to the
                    // upright image. A subsampled decode larger than the target is brought down to
                    // exactly the target size.
                    if (current.width != targetWidth || current.height != targetHeight) {
                        current = Bitmap.createScaledBitmap(current, targetWidth, targetHeight, true)
                        scaled = current
                    }
                    checkCancelled()
                    // JPEG has no alpha channel, so transparent pixels are drawn over white
                    if (format == "jpg" && current.hasAlpha()) {
                        // The opaque copy has the target size, which current already has at this
                        // point.
                        val opaque = Bitmap.createBitmap(targetWidth, targetHeight, config)
                        flattened = opaque
                        val canvas = Canvas(opaque)
                        canvas.drawColor(Color.WHITE)
                        canvas.drawBitmap(current, 0.0f, 0.0f, Paint(Paint.FILTER_BITMAP_FLAG))
                        current = opaque
                    }
                    // For webp, API level R and later use WEBP_LOSSY, and earlier levels use the
                    // older WEBP value.
                    val compressFormat = when {
                        format == "jpg" -> Bitmap.CompressFormat.JPEG
                        format == "png" -> Bitmap.CompressFormat.PNG
                        sdkInt >= Build.VERSION_CODES.R -> Bitmap.CompressFormat.WEBP_LOSSY
                        else -> Bitmap.CompressFormat.WEBP
                    }
                    // Only on API level Q, webp quality is capped at 99, so a request for 100 is
                    // encoded at 99. Every other format and level uses the requested quality
                    // unchanged.
                    val encodeQuality = if (format == "webp" && sdkInt == Build.VERSION_CODES.Q) {
                        if (quality <= 99) quality else 99
                    } else {
                        quality
                    }
                    // use closes the stream even when compress returns false or throws. A false
                    // return becomes an IOException.
                    BufferedOutputStream(FileOutputStream(file), 8192).use { stream ->
                        if (!current.compress(compressFormat, encodeQuality, stream)) {
                            throw IOException("\u56fe\u7247\u7f16\u7801\u5931\u8d25")
                        }
                    }
                    checkCancelled()
                    // Decodes only the header of the written file to check that the file is
                    // non-empty and has exactly the target size. A mismatch throws, and the catch
                    // block below deletes the file.
                    val bounds = BitmapFactory.Options()
                    bounds.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(file.path, bounds)
                    if (file.length() <= 0L || bounds.outWidth != targetWidth || bounds.outHeight != targetHeight) {
                        throw IOException("\u538b\u7f29\u7ed3\u679c\u6821\u9a8c\u5931\u8d25\uff0c\u672a\u751f\u6210\u6709\u6548\u56fe\u7247")
                    }
                    // The last value is the length of the source file in bytes, read at this point
                    // after encoding.
                    return CompressedImage(file, format, targetWidth, targetHeight, sourceFile.length())
                } catch (error: Throwable) {
                    // Any failure from the decode onward removes the partial output and rethrows
                    // the same error. This includes an exception thrown by the cancellation check.
                    file.delete()
                    throw error
                } finally {
                    // Runs on success too, since only the file is returned. distinct keeps a
                    // bitmap that appears twice from being handled twice, and the isRecycled check
                    // skips any bitmap already recycled.
                    for (each in listOfNotNull(flattened, scaled, rotated, bitmap).distinct()) {
                        if (!each.isRecycled) {
                            each.recycle()
                        }
                    }
                }
            }
        }
        // Reached when quality is outside 1 to 100 or longestEdge is negative.
        throw IOException("\u56fe\u7247\u538b\u7f29\u53c2\u6570\u65e0\u6548")
    }

    /**
     * Reward ad click. The event goes to the callback of the loader's current handle, and nothing
     * is sent when there is no handle or no callback. As in the other handle events, key -99999987
     * holds the event number (60004 here) and key -99999985 holds Void::class.java.
     */
    override fun onADClick() {
        BitmapUtils.log("adn onADClick")
        val handle = (target as RewardAdLoader).handle
        val callback = handle?.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60004)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    /**
     * Kind 15 is the per-ad router that onADLoaded attaches to each NativeAdHandle, so the click
     * goes straight to that handle. Any other kind treats target as an InterstitialAdLoader and
     * sends the same 60004 entry as onADClick.
     */
    override fun onADClicked() {
        if (kind == 15) {
            BitmapUtils.log("onADClicked")
            (target as NativeAdHandle).notifyClicked()
            return
        }
        BitmapUtils.log("onADClicked")
        val handle = (target as InterstitialAdLoader).handle
        val callback = handle?.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60004)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    /**
     * Reward ad close: sends 60006 to the callback of the current handle.
     */
    override fun onADClose() {
        BitmapUtils.log("adn onADClose")
        val handle = (target as RewardAdLoader).handle
        val callback = handle?.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60006)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    /**
     * Interstitial counterpart of onADClose. It reads the handle from an InterstitialAdLoader and
     * sends the same 60006 entry.
     */
    override fun onADClosed() {
        BitmapUtils.log("onADClose")
        val handle = (target as InterstitialAdLoader).handle
        val callback = handle?.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60006)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    /**
     * SDK errors, exposure and left-application notices reaching these three methods are ignored.
     */
    override fun onADError(adError: AdError) {}

    override fun onADExpose() {}

    /**
     * Here target is the NativeAdHandle itself, not a loader, so the handle's own callback
     * receives 60009.
     */
    override fun onADExposed() {
        BitmapUtils.log("onADExposed")
        val handle = target as NativeAdHandle
        val callback = handle.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60009)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    /**
     * Interstitial exposure goes through the loader's current handle and sends the same 60009
     * entry.
     */
    override fun onADExposure() {
        BitmapUtils.log("onADExposure")
        val handle = (target as InterstitialAdLoader).handle
        val callback = handle?.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60009)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    override fun onADLeftApplication() {}

    /**
     * Reward ad loaded. The loader prepares its handle before the event is built, so key 50005
     * carries the prepared handle. Without a callback the method returns before prepareHandle is
     * called. Unlike the handle events, key -99999985 holds null here.
     */
    override fun onADLoad() {
        BitmapUtils.log("adn onADLoad")
        val loader = target as RewardAdLoader
        val callback = loader.callback ?: return
        loader.prepareHandle()
        val event = SparseArray<Any?>()
        event.put(-99999987, 60000)
        event.put(-99999985, null)
        event.put(50005, loader.handle)
        callback.apply(event)
    }

    /**
     * Only the first ad in the list is used. A null or empty list, or a missing callback, sends
     * nothing.
     */
    override fun onADLoaded(ads: List<NativeUnifiedADData>?) {
        BitmapUtils.log("onADLoaded native list = " + ads + " list.size = " + (ads?.size ?: 0))
        val loader = target as NativeAdLoader
        val callback = loader.callback
        if (callback == null) {
            return
        }
        if (ads == null) {
            return
        }
        if (ads.size <= 0) {
            return
        }
        val event = SparseArray<Any?>()
        event.put(-99999987, 60000)
        event.put(-99999985, null)
        val adData = ads[0]
        // Each loaded ad gets a new handle, with active set to false and its own kind 15 router as
        // event listener, so clicks and exposures for that ad reach this handle.
        val adHandle = NativeAdHandle()
        adHandle.active = false
        adHandle.eventListener = CallbackRouter(adHandle, 15)
        adHandle.adData = adData
        event.put(50005, adHandle)
        callback.apply(event)
    }

    override fun onADOpened() {}

    /**
     * Interstitial received. Like onADLoad, it prepares the handle first and then sends it under
     * 50005, here with 60008.
     */
    override fun onADReceive() {
        BitmapUtils.log("adn onADReceive")
        val loader = target as InterstitialAdLoader
        val callback = loader.callback ?: return
        loader.prepareHandle()
        val event = SparseArray<Any?>()
        event.put(-99999987, 60008)
        event.put(-99999985, null)
        event.put(50005, loader.handle)
        callback.apply(event)
    }

    /**
     * Reward ad shown: sends 60002 to the callback of the current handle.
     */
    override fun onADShow() {
        BitmapUtils.log("adn onADShow")
        val handle = (target as RewardAdLoader).handle
        val callback = handle?.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60002)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    override fun onADStatusChanged() {}

    /**
     * Reward load error. The loader's own callback, not a handle's, receives 60001 with null under
     * -99999985 and the SDK error wrapped in AdErrorInfo under 50006.
     */
    override fun onError(adError: AdError) {
        BitmapUtils.log("adnOnError adError = $adError")
        val loader = target as RewardAdLoader
        val callback = loader.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60001)
        event.put(-99999985, null)
        event.put(50006, AdErrorInfo(adError))
        callback.apply(event)
    }

    /**
     * Kind 26 serves localization, kind 28 the system channel and any other kind the platform
     * views channel. In each case target must be that channel: LocalizationChannel, PlatformChannel or
     * PlatformViewsChannel2.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            26 -> {
                val localizationChannel = target as LocalizationChannel
                // When no localization handler is registered, the call is dropped and result is
                // never answered.
                val localizationController = localizationChannel.localizationMessageHandler ?: return
                if (call.method != "Localization.getStringResource") {
                    result.notImplemented()
                    return
                }
                // The cast requires this channel to deliver a JSONObject. The locale entry is
                // optional and becomes null when it is absent.
                val arguments = call.arguments as JSONObject
                try {
                    val messageKey = arguments.getString("key")
                    val localeTag = if (!arguments.has("locale")) null else arguments.getString("locale")
                    result.success(localizationController.getStringResource(messageKey, localeTag))
                } catch (exception: JSONException) {
                    result.error("error", exception.message, null)
                }
                return
            }
            28 -> {
                // Every method name of the system channel is handled by handleSystemMethod.
                handleSystemMethod(call, result)
                return
            }
            else -> {
                val platformViewsChannel = target as PlatformViewsChannel2
                // As with localization, a missing handler drops the call without any answer.
                val platformViewsController = platformViewsChannel.handler ?: return
                val method = call.method
                val arguments = call.arguments
                when (method) {
                    "create" -> {
                        // create takes a map with id, viewType, direction and an optional params
                        // byte array.
                        val args = arguments as Map<*, *>
                        var params: ByteBuffer? = null
                        if (args.containsKey("params")) {
                            val paramsBytes = args["params"] as ByteArray
                            params = ByteBuffer.wrap(paramsBytes)
                        }
                        // Only IllegalStateException becomes an error result, including the two
                        // thrown below. Other exceptions, such as a ClassCastException from an
                        // argument of the wrong type, propagate out of onMethodCall.
                        try {
                            val viewId = args["id"] as Int
                            val viewType = args["viewType"] as String?
                            val direction = args["direction"] as Int
                            // The handler is cast to PlatformViewsController2 to reach its
                            // registry, its context and its map of views.
                            val viewsController = platformViewsController as PlatformViewsController2
                            val registry = viewsController.registry
                            val factory = registry.getFactory(viewType)
                            if (factory == null) {
                                throw IllegalStateException(
                                    "Trying to create a platform view of unregistered type: $viewType"
                                )
                            }
                            // params are decoded with the standard message codec only when
                            // present; otherwise the factory receives null.
                            val message = if (params != null) StandardMessageCodec.INSTANCE.decodeMessage(params) else null
                            val platformView = factory.create(viewsController.context, viewId, message)
                            val view = platformView.view
                                ?: throw IllegalStateException(
                                    "PlatformView#getView() returned null, but an Android view reference was expected."
                                )
                            // The direction from the framework is set as the view's layout
                            // direction before the view is stored under its id.
                            view.layoutDirection = direction
                            viewsController.platformViews.put(viewId, platformView)
                            result.success(null)
                        } catch (exception: IllegalStateException) {
                            val stackTrace = Log.getStackTraceString(exception)
                            result.error("error", stackTrace, null)
                        }
                    }
                    "dispose" -> {
                        val args = arguments as Map<*, *>
                        val viewId = args["id"] as Int
                        try {
                            platformViewsController.dispose(viewId)
                            result.success(null)
                        } catch (exception: IllegalStateException) {
                            val stackTrace = Log.getStackTraceString(exception)
                            result.error("error", stackTrace, null)
                        }
                    }
                    "clearFocus" -> {
                        // clearFocus receives the view id itself as the argument, not a map.
                        val viewId = arguments as Int
                        try {
                            platformViewsController.clearFocus(viewId)
                            result.success(null)
                        } catch (exception: IllegalStateException) {
                            val stackTrace = Log.getStackTraceString(exception)
                            result.error("error", stackTrace, null)
                        }
                    }
                    "touch" -> {
                        // touch arrives as a 16-element list in a fixed order. Elements 5 and 6
                        // are passed on unconverted, 9 and 10 are narrowed from Double to Float,
                        // and 15 is widened to Long from any Number.
                        val args = arguments as List<*>
                        val touch = PlatformViewTouch(
                            args[0] as Int,
                            args[1] as Number,
                            args[2] as Number,
                            args[3] as Int,
                            args[4] as Int,
                            args[5],
                            args[6],
                            args[7] as Int,
                            args[8] as Int,
                            (args[9] as Double).toFloat(),
                            (args[10] as Double).toFloat(),
                            args[11] as Int,
                            args[12] as Int,
                            args[13] as Int,
                            args[14] as Int,
                            (args[15] as Number).toLong()
                        )
                        try {
                            platformViewsController.onTouch(touch)
                            result.success(null)
                        } catch (exception: IllegalStateException) {
                            val stackTrace = Log.getStackTraceString(exception)
                            result.error("error", stackTrace, null)
                        }
                    }
                    "setDirection" -> {
                        val args = arguments as Map<*, *>
                        // setDirection takes a map with the view id and the new direction.
                        val viewId = args["id"] as Int
                        val direction = args["direction"] as Int
                        try {
                            platformViewsController.setDirection(viewId, direction)
                            result.success(null)
                        } catch (exception: IllegalStateException) {
                            val stackTrace = Log.getStackTraceString(exception)
                            result.error("error", stackTrace, null)
                        }
                    }
                    "isSurfaceControlEnabled" -> {
                        // This is the one create-free branch that never answers with an error.
                        val viewsController = platformViewsController as PlatformViewsController2
                        val flutterJni = viewsController.flutterJNI
                        // Answers false when viewsController.flutterJNI is null.
                        val value = if (flutterJni != null) flutterJni.IsSurfaceControlEnabled() else false
                        result.success(value)
                    }
                    else -> result.notImplemented()
                }
                return
            }
        }
    }

    /**
     * Kind 14 hands the failure to NativeAdLoader.notifyLoadFailed. Any other kind treats target
     * as an InterstitialAdLoader and sends the same 60001 error event as onError.
     */
    override fun onNoAD(adError: AdError) {
        if (kind == 14) {
            BitmapUtils.log("onNoAD adError = $adError")
            NativeAdLoader.notifyLoadFailed(target as NativeAdLoader, adError)
            return
        }
        BitmapUtils.log("adnOnError adError = $adError")
        val loader = target as InterstitialAdLoader
        val callback = loader.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60001)
        event.put(-99999985, null)
        event.put(50006, AdErrorInfo(adError))
        callback.apply(event)
    }

    /**
     * Render results of express ads are ignored.
     */
    override fun onRenderFail() {}

    override fun onRenderSuccess() {}

    /**
     * Registers the alpha listener with the current renderer, if there is one. It pairs with the
     * removals in onAttachToRenderer and onDetachFromRenderer.
     */
    override fun onResume() {
        val surfaceHolder = target as SurfaceHolderCallbackCompat
        surfaceHolder.flutterRenderer?.addIsDisplayingFlutterUiListener(surfaceHolder.alphaCallback)
    }

    /**
     * The SDK's reward map is forwarded as it is under key 50010, together with 60007.
     */
    override fun onReward(map: Map<String?, Any?>?) {
        BitmapUtils.log("adn onReward map = $map")
        val handle = (target as RewardAdLoader).handle
        val callback = handle?.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60007)
        event.put(-99999985, Void::class.java)
        event.put(50010, map)
        callback.apply(event)
    }

    /**
     * Kind 18 treats target as an InterstitialAdLoader and every other kind as a RewardAdLoader.
     * Both paths prepare the handle and send 60003 with it under 50005.
     */
    override fun onVideoCached() {
        if (kind == 18) {
            BitmapUtils.log("adn onVideoCached")
            val loader = target as InterstitialAdLoader
            val callback = loader.callback ?: return
            loader.prepareHandle()
            val event = SparseArray<Any?>()
            event.put(-99999987, 60003)
            event.put(-99999985, null)
            event.put(50005, loader.handle)
            callback.apply(event)
            return
        }
        BitmapUtils.log("adn onVideoCached")
        val loader = target as RewardAdLoader
        val callback = loader.callback ?: return
        loader.prepareHandle()
        val event = SparseArray<Any?>()
        event.put(-99999987, 60003)
        event.put(-99999985, null)
        event.put(50005, loader.handle)
        callback.apply(event)
    }

    override fun onVideoCached(nativeExpressADView: NativeExpressADView) {}

    /**
     * Kind 16 expects a NativeMediaHandle and any other kind a UnifiedMediaHandle. Both paths only
     * notify the handle and build no event array.
     */
    override fun onVideoClicked() {
        if (kind == 16) {
            BitmapUtils.log("onVideoCompleted")
            (target as NativeMediaHandle).notifyClicked()
            return
        }
        BitmapUtils.log("onVideoCompleted")
        (target as UnifiedMediaHandle).notifyClicked()
    }

    /**
     * Kind 17 uses an InterstitialAdHandle in target directly. Other kinds use the current handle
     * of a RewardAdLoader. Both send 60005.
     */
    override fun onVideoComplete() {
        if (kind == 17) {
            BitmapUtils.log("onVideoComplete")
            val handle = target as InterstitialAdHandle
            val callback = handle.callback ?: return
            val event = SparseArray<Any?>()
            event.put(-99999987, 60005)
            event.put(-99999985, Void::class.java)
            callback.apply(event)
            return
        }
        BitmapUtils.log("adn onVideoComplete")
        val handle = (target as RewardAdLoader).handle
        val callback = handle?.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60005)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    /**
     * Express ad video end: the ExpressAdHandle in target gets 60005.
     */
    override fun onVideoComplete(nativeExpressADView: NativeExpressADView) {
        BitmapUtils.log("onVideoComplete nativeExpressADView = $nativeExpressADView")
        val handle = target as ExpressAdHandle
        val callback = handle.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60005)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    /**
     * Sends 60005 to a NativeMediaHandle for kind 16, and otherwise to a UnifiedMediaHandle.
     */
    override fun onVideoCompleted() {
        if (kind == 16) {
            BitmapUtils.log("onVideoCompleted")
            val callback = (target as NativeMediaHandle).callback ?: return
            val event = SparseArray<Any?>()
            event.put(-99999987, 60005)
            event.put(-99999985, Void::class.java)
            callback.apply(event)
            return
        }
        BitmapUtils.log("onVideoCompleted")
        val callback = (target as UnifiedMediaHandle).callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60005)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    /**
     * Express ad video error: 60010 goes to the ExpressAdHandle, with the SDK error wrapped in
     * AdErrorInfo under 50006.
     */
    override fun onVideoError(nativeExpressADView: NativeExpressADView, adError: AdError) {
        BitmapUtils.log("onVideoError nativeExpressADView = $nativeExpressADView adError = $adError")
        val handle = target as ExpressAdHandle
        val callback = handle.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60010)
        event.put(-99999985, Void::class.java)
        event.put(50006, AdErrorInfo(adError))
        callback.apply(event)
    }

    /**
     * Three targets by kind: 16 is a NativeMediaHandle, 17 an InterstitialAdHandle, and any other
     * kind a UnifiedMediaHandle. Each sends 60010 with the wrapped error under 50006.
     */
    override fun onVideoError(adError: AdError) {
        if (kind == 16) {
            BitmapUtils.log("onVideoError adError = $adError")
            val handle = target as NativeMediaHandle
            val callback = handle.callback ?: return
            val event = SparseArray<Any?>()
            event.put(-99999987, 60010)
            event.put(-99999985, Void::class.java)
            event.put(50006, AdErrorInfo(adError))
            callback.apply(event)
            return
        }
        if (kind == 17) {
            BitmapUtils.log("onVideoError adError = $adError")
            val handle = target as InterstitialAdHandle
            val callback = handle.callback ?: return
            val event = SparseArray<Any?>()
            event.put(-99999987, 60010)
            event.put(-99999985, Void::class.java)
            event.put(50006, AdErrorInfo(adError))
            callback.apply(event)
            return
        }
        BitmapUtils.log("onVideoError adError = $adError")
        val handle = target as UnifiedMediaHandle
        val callback = handle.callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60010)
        event.put(-99999985, Void::class.java)
        event.put(50006, AdErrorInfo(adError))
        callback.apply(event)
    }

    /**
     * These video lifecycle notices, with and without an express view, have empty bodies and send
     * nothing.
     */
    override fun onVideoInit() {}

    override fun onVideoInit(nativeExpressADView: NativeExpressADView) {}

    override fun onVideoLoaded(videoDuration: Int) {}

    override fun onVideoLoading() {}

    override fun onVideoLoading(nativeExpressADView: NativeExpressADView) {}

    override fun onVideoPageClose() {}

    override fun onVideoPageClose(nativeExpressADView: NativeExpressADView) {}

    override fun onVideoPageOpen() {}

    override fun onVideoPageOpen(nativeExpressADView: NativeExpressADView) {}

    /**
     * Kind 17 ignores pause. Kind 16 and every other kind send 60019 to the callback of the media
     * handle.
     */
    override fun onVideoPause() {
        if (kind == 17) {
            return
        }
        if (kind == 16) {
            BitmapUtils.log("onVideoPause")
            val callback = (target as NativeMediaHandle).callback ?: return
            val event = SparseArray<Any?>()
            event.put(-99999987, 60019)
            event.put(-99999985, Void::class.java)
            callback.apply(event)
            return
        }
        BitmapUtils.log("onVideoPause")
        val callback = (target as UnifiedMediaHandle).callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60019)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    override fun onVideoPause(nativeExpressADView: NativeExpressADView) {}

    override fun onVideoReady() {}

    override fun onVideoReady(remainDuration: Long) {}

    override fun onVideoReady(nativeExpressADView: NativeExpressADView, remainDuration: Long) {}

    /**
     * Sends 60020 to a NativeMediaHandle for kind 16, and otherwise to a UnifiedMediaHandle.
     */
    override fun onVideoResume() {
        if (kind == 16) {
            BitmapUtils.log("onVideoResume")
            val callback = (target as NativeMediaHandle).callback ?: return
            val event = SparseArray<Any?>()
            event.put(-99999987, 60020)
            event.put(-99999985, Void::class.java)
            callback.apply(event)
            return
        }
        BitmapUtils.log("onVideoResume")
        val callback = (target as UnifiedMediaHandle).callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60020)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    /**
     * Kind 17 ignores start. The other kinds send 60018 to the callback of the media handle.
     */
    override fun onVideoStart() {
        if (kind == 17) {
            return
        }
        if (kind == 16) {
            BitmapUtils.log("onVideoStart")
            val callback = (target as NativeMediaHandle).callback ?: return
            val event = SparseArray<Any?>()
            event.put(-99999987, 60018)
            event.put(-99999985, Void::class.java)
            callback.apply(event)
            return
        }
        BitmapUtils.log("onVideoStart")
        val callback = (target as UnifiedMediaHandle).callback ?: return
        val event = SparseArray<Any?>()
        event.put(-99999987, 60018)
        event.put(-99999985, Void::class.java)
        callback.apply(event)
    }

    override fun onVideoStart(nativeExpressADView: NativeExpressADView) {}

    override fun onVideoStop() {}

    fun derStream(): ASN1OutputStream {
        // Wraps target in an ASN1OutputStream that writes DER, the canonical form with definite
        // lengths.
        return ASN1OutputStream.create(target as OutputStream, ASN1Encoding.DER)
    }

    fun dlStream(): ASN1OutputStream {
        // DL writes definite lengths like DER but without DER's canonical rules, such as the
        // sorting of set elements.
        return ASN1OutputStream.create(target as OutputStream, ASN1Encoding.DL)
    }

    /** Checks size, type and animation of a JPG, PNG or WebP file and reads its oriented dimensions. */
    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class)
    fun inspect(file: File): CompressionImage {
        // Must be the kind 9 cancellation function, checked before the file is opened and once per
        // chunk while scanning.
        val checkCancelled = target as () -> Unit
        checkCancelled()
        val length = file.length()
        // Sizes from 1 to 52428800 bytes pass. An empty file or any larger file throws.
        if (1L > length || length >= 52428801L) {
            throw IOException("\u5355\u5f20\u56fe\u7247\u5927\u5c0f\u5fc5\u987b\u5728 50 MB \u4ee5\u5185")
        }
        // The format is chosen from the leading bytes, never from the file name: 255 216 255 for
        // JPEG, the eight-byte signature in the array for PNG, and RIFF....WEBP for WebP. At least
        // 8 header bytes must be readable.
        val format = RandomAccessFile(file, "r").use { input ->
            val header = ByteArray(12)
            // read may return fewer than 12 bytes. With 8 to 11 bytes the unread tail stays zero,
            // so the WebP test fails and the file is refused.
            if (input.read(header) < 8) {
                throw IOException("\u56fe\u7247\u6587\u4ef6\u4e0d\u5b8c\u6574")
            }
            if ((header[0].toInt() and 0xff) == 255 && (header[1].toInt() and 0xff) == 216 && (header[2].toInt() and 0xff) == 255) {
                "jpg"
            } else if (header.take(8).toByteArray().contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))) {
                // Walks the PNG chunks (4-byte length, 4-byte type, data, 4-byte CRC) until IEND
                // or until fewer than 12 bytes remain. An acTL chunk marks an animated PNG and is
                // refused.
                input.seek(8L)
                while (input.filePointer + 12 <= input.length()) {
                    checkCancelled()
                    // readInt is big-endian, and masking makes the length unsigned, so a length
                    // with the top bit set is not read as negative.
                    val chunkLength = input.readInt().toLong() and 0xffffffffL
                    val typeBytes = ByteArray(4)
                    input.readFully(typeBytes)
                    val chunkType = String(typeBytes, Charsets.US_ASCII)
                    val remaining = input.length() - input.filePointer
                    // The data plus its CRC must fit in what is left after the type. Example: with
                    // 100 bytes remaining, lengths up to 96 are accepted.
                    if (chunkLength > remaining - 4) {
                        throw IOException("PNG \u6570\u636e\u4e0d\u5b8c\u6574")
                    }
                    if (chunkType == "acTL") {
                        throw IOException("\u6682\u4e0d\u652f\u6301 APNG \u52a8\u753b\uff0c\u8bf7\u9009\u62e9\u9759\u6001\u56fe\u7247")
                    }
                    // Skip the chunk data and its CRC
                    input.seek(input.filePointer + chunkLength + 4)
                    if (chunkType == "IEND") {
                        break
                    }
                }
                "png"
            } else {
                // WebP needs RIFF at offset 0 and WEBP at offset 8. Any other file is refused.
                if (String(header, 0, 4, Charsets.US_ASCII) != "RIFF" || String(header, 8, 4, Charsets.US_ASCII) != "WEBP") {
                    throw IOException("\u8bf7\u9009\u62e9 JPG\u3001PNG \u6216\u9759\u6001 WebP \u56fe\u7247")
                }
                // Walks the RIFF chunks from offset 12: a 4-byte type, a 4-byte little-endian
                // size, then data padded to an even length.
                input.seek(12L)
                while (input.filePointer + 8 <= input.length()) {
                    checkCancelled()
                    val typeBytes = ByteArray(4)
                    input.readFully(typeBytes)
                    val chunkType = String(typeBytes, Charsets.US_ASCII)
                    // RandomAccessFile.readInt is big-endian, so reverseBytes gives the
                    // little-endian RIFF size, and masking keeps it unsigned.
                    val rawSize = Integer.reverseBytes(input.readInt()).toLong()
                    val chunkSize = rawSize and 0xffffffffL
                    val dataStart = input.filePointer
                    if (chunkSize > input.length() - dataStart) {
                        throw IOException("WebP \u6570\u636e\u4e0d\u5b8c\u6574")
                    }
                    // ANIM or ANMF chunks, or a VP8X chunk whose first flags byte has the
                    // animation bit (0x02) set, refuse the file. Reading that byte moves the file
                    // pointer, but the next seek is computed from dataStart, so the walk stays
                    // aligned.
                    if (chunkType == "ANIM" || chunkType == "ANMF"
                        || chunkType == "VP8X" && chunkSize > 0L && (input.readUnsignedByte() and 2) != 0
                    ) {
                        throw IOException("\u6682\u4e0d\u652f\u6301\u52a8\u753b WebP\uff0c\u8bf7\u9009\u62e9\u9759\u6001\u56fe\u7247")
                    }
                    // Chunks are padded to an even size
                    input.seek(dataStart + chunkSize + (rawSize and 1L))
                }
                "webp"
            }
        }
        // Only the header is decoded to get the size. A width or height of zero or less means the
        // decoder could not read the image.
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("\u56fe\u7247\u635f\u574f\u6216\u65e0\u6cd5\u89e3\u7801")
        }
        // For 90 or 270 degrees, which includes the transposed orientations, width and height are
        // swapped so they describe the upright image that compress produces.
        val rotationDegrees = ExifInterface(file).rotationDegrees
        val swapped = rotationDegrees == 90 || rotationDegrees == 270
        return CompressionImage(
            file,
            format,
            if (swapped) bounds.outHeight else bounds.outWidth,
            if (swapped) bounds.outWidth else bounds.outHeight
        )
    }

    fun copy(): ObjectBox {
        // Clones the BitSet, so the new kind 3 holder does not share bits with this one.
        return ObjectBox((target as BitSet).clone() as BitSet, 3)
    }

    /** Builds the holder for the next volume file of a multi-volume archive. */
    fun nextVolume(archive: Archive, current: FileVolume?): FileVolume {
        // With no current volume, the first volume is the File held in target.
        if (current == null) {
            return FileVolume(archive, target as File)
        }
        val mainHeader = archive.mainHeader
        // Old naming is used when the main header's 0x10 flag is clear or the archive reports the
        // old format. Without a main header, the part-number naming below is tried.
        val oldNaming = mainHeader != null && ((mainHeader.flags.toInt() and 0x10) == 0 || archive.isOldFormat())
        val absolutePath = current.file.absolutePath
        var nextPath: String? = null
        if (!oldNaming) {
            // Increments the last run of digits in the path, e.g. name.part1.rar -> name.part2.rar
            val length = absolutePath.length
            // Finds the last digit in the path and the start of its run. If no non-digit comes
            // before that run, including when the path has no digits at all, nextPath stays null.
            var lastDigit = length - 1
            while (lastDigit >= 0 && !BitmapUtils.isDigit(absolutePath[lastDigit])) {
                lastDigit--
            }
            val digitsEnd = lastDigit + 1
            var beforeDigits = lastDigit - 1
            while (beforeDigits >= 0 && BitmapUtils.isDigit(absolutePath[beforeDigits])) {
                beforeDigits--
            }
            if (beforeDigits >= 0) {
                val digitsStart = beforeDigits + 1
                val builder = StringBuilder(length)
                builder.append(absolutePath, 0, digitsStart)
                var position = lastDigit - digitsStart
                val digits = CharArray(position + 1)
                absolutePath.toCharArray(digits, 0, digitsStart, digitsEnd)
                // Adds one with carry: a digit that passes '9' becomes ':', the next char code,
                // and is reset to '0'. Example: part09 becomes part10, and in part99 every digit
                // rolls over, so a '1' is put in front to give part100.
                while (position >= 0 && ++digits[position] == ':') {
                    digits[position] = '0'
                    position--
                }
                if (position < 0) {
                    builder.append('1')
                }
                nextPath = builder.append(digits).append(absolutePath, digitsEnd, length).toString()
            }
        } else {
            // Old naming: name.rar -> name.r00 -> name.r01 ...
            val length = absolutePath.length
            // Needs a dot four characters from the end, as in name.rar. Otherwise nextPath stays
            // null.
            if (length > 4 && absolutePath[length - 4] == '.') {
                val builder = StringBuilder()
                val extensionStart = length - 3
                builder.append(absolutePath, 0, extensionStart)
                // When the last two characters are digits, the three-character extension is
                // incremented with carry: r00 to r01, r09 to r10, r99 to s00. A first character
                // that overflows from '9' becomes 'a', so 999 gives a00. Without two trailing
                // digits, as for name.rar, the next name is name.r00.
                if (BitmapUtils.isDigit(absolutePath[length - 2]) && BitmapUtils.isDigit(absolutePath[length - 1])) {
                    val extension = CharArray(3)
                    absolutePath.toCharArray(extension, 0, extensionStart, length)
                    var position = 2
                    while (++extension[position] == ':') {
                        if (position == 0) {
                            extension[position] = 'a'
                            break
                        }
                        extension[position] = '0'
                        position--
                    }
                    builder.append(extension)
                } else {
                    builder.append("r00")
                }
                nextPath = builder.toString()
            }
        }
        return FileVolume(archive, File(nextPath))
    }

    /**
     * Maps the method name to an index and runs that case. A JSONException from any case is caught
     * once at the end and answered as JSON error. With no platform message handler, the call is
     * dropped unanswered. Most cases cast the handler to PlatformPlugin to reach its activity.
     */
    private fun handleSystemMethod(call: MethodCall, result: MethodChannel.Result) {
        val platformChannel = target as PlatformChannel
        if (platformChannel.platformMessageHandler == null) {
            return
        }
        val method = call.method
        var exception: JSONException? = null
        val methodIndex = when (method) {
            "SystemSound.play" -> 0
            "HapticFeedback.vibrate" -> 1
            "SystemChrome.setPreferredOrientations" -> 2
            "SystemChrome.setApplicationSwitcherDescription" -> 3
            "SystemChrome.setEnabledSystemUIOverlays" -> 4
            "SystemChrome.setEnabledSystemUIMode" -> 5
            "SystemChrome.setSystemUIChangeListener" -> 6
            "SystemChrome.restoreSystemUIOverlays" -> 7
            "SystemChrome.setSystemUIOverlayStyle" -> 8
            "SystemNavigator.setFrameworkHandlesBack" -> 9
            "SystemNavigator.pop" -> 10
            "Clipboard.getData" -> 11
            "Clipboard.setData" -> 12
            "Clipboard.hasStrings" -> 13
            "Share.invoke" -> 14
            else -> -1
        }
        val arguments = call.arguments
        try {
            when (methodIndex) {
                0 -> {
                    try {
                        // fromValue throws NoSuchFieldException for an unknown name. Only CLICK
                        // plays a sound; any other known type just answers success.
                        val soundType = PlatformChannel.SoundType.fromValue(arguments as String?)
                        val platformPlugin = platformChannel.platformMessageHandler as PlatformPlugin
                        if (soundType == PlatformChannel.SoundType.CLICK) {
                            platformPlugin.activity.window.decorView.playSoundEffect(SoundEffectConstants.CLICK)
                        }
                        result.success(null)
                    } catch (exception: NoSuchFieldException) {
                        result.error("error", exception.message, null)
                    }
                }
                1 -> {
                    try {
                        // An unknown feedback name throws NoSuchFieldException, which is answered
                        // as an error before any vibration.
                        val type = PlatformChannel.HapticFeedbackType.fromValue(arguments as String?)
                        val hapticFeedback = platformChannel.platformMessageHandler
                        hapticFeedback.vibrateHapticFeedback(type)
                        result.success(null)
                    } catch (exception: NoSuchFieldException) {
                        result.error("error", exception.message, null)
                    }
                }
                2 -> {
                    try {
                        // decodeOrientations turns the JSON list into the single orientation value
                        // that is set on the activity.
                        val orientations = platformChannel.decodeOrientations(arguments as JSONArray?)
                        val platformPlugin = platformChannel.platformMessageHandler as PlatformPlugin
                        platformPlugin.activity.requestedOrientation = orientations
                        result.success(null)
                    } catch (exception: JSONException) {
                        result.error("error", exception.message, null)
                    } catch (exception: NoSuchFieldException) {
                        result.error("error", exception.message, null)
                    }
                }
                3 -> {
                    try {
                        val description = arguments as JSONObject
                        // A non-zero color gets full alpha by or-ing in the top byte (-16777216 is
                        // 0xFF000000), so 0x336699 becomes 0xFF336699. A color of 0 stays 0.
                        var primaryColor = description.getInt("primaryColor")
                        if (primaryColor != 0) {
                            primaryColor = primaryColor or -16777216
                        }
                        val label = description.getString("label")
                        val platformPlugin = platformChannel.platformMessageHandler as PlatformPlugin
                        val activity = platformPlugin.activity
                        // Below API level P the TaskDescription constructor gets a null icon
                        // bitmap. From P on it gets an icon resource id of 0.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            activity.setTaskDescription(ActivityManager.TaskDescription(label, null, primaryColor))
                        } else {
                            activity.setTaskDescription(ActivityManager.TaskDescription(label, 0, primaryColor))
                        }
                        result.success(null)
                    } catch (exception: JSONException) {
                        result.error("error", exception.message, null)
                    }
                }
                4 -> {
                    try {
                        val overlays = platformChannel.decodeSystemUiOverlays(arguments as JSONArray?)
                        platformChannel.platformMessageHandler.showSystemOverlays(overlays)
                        result.success(null)
                    } catch (exception: JSONException) {
                        result.error("error", exception.message, null)
                    } catch (exception: NoSuchFieldException) {
                        result.error("error", exception.message, null)
                    }
                }
                5 -> {
                    try {
                        val mode = platformChannel.decodeSystemUiMode(arguments as String?)
                        val platformPlugin = platformChannel.platformMessageHandler as PlatformPlugin
                        // View.SYSTEM_UI_FLAG_* combinations for each mode
                        if (mode == PlatformChannel.SystemUiMode.LEAN_BACK) {
                            platformPlugin.mEnabledOverlays = 1798
                            platformPlugin.updateSystemUiOverlays()
                        } else if (mode == PlatformChannel.SystemUiMode.IMMERSIVE) {
                            platformPlugin.mEnabledOverlays = 3846
                            platformPlugin.updateSystemUiOverlays()
                        } else if (mode == PlatformChannel.SystemUiMode.IMMERSIVE_STICKY) {
                            platformPlugin.mEnabledOverlays = 5894
                            platformPlugin.updateSystemUiOverlays()
                        } else if (mode == PlatformChannel.SystemUiMode.EDGE_TO_EDGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            platformPlugin.mEnabledOverlays = 1792
                            platformPlugin.updateSystemUiOverlays()
                        }
                        result.success(null)
                    } catch (exception: JSONException) {
                        result.error("error", exception.message, null)
                    } catch (exception: NoSuchFieldException) {
                        result.error("error", exception.message, null)
                    }
                }
                6 -> {
                    val platformPlugin = platformChannel.platformMessageHandler as PlatformPlugin
                    val decorView = platformPlugin.activity.window.decorView
                    // The framework hears whether the status bar shows after each visibility change.
                    decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                        decorView.post {
                            // post runs the notice on the view's thread after the listener
                            // returns. It reports true when the fullscreen flag is clear.
                            platformPlugin.platformChannel.systemChromeChanged((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        }
                    }
                    result.success(null)
                }
                7 -> {
                    (platformChannel.platformMessageHandler as PlatformPlugin).updateSystemUiOverlays()
                    result.success(null)
                }
                8 -> {
                    try {
                        val style = platformChannel.decodeSystemChromeStyle(arguments as JSONObject?)
                        (platformChannel.platformMessageHandler as PlatformPlugin).setSystemChromeSystemUIOverlayStyle(style)
                        result.success(null)
                    } catch (exception: JSONException) {
                        result.error("error", exception.message, null)
                    } catch (exception: NoSuchFieldException) {
                        result.error("error", exception.message, null)
                    }
                }
                9 -> {
                    // The argument must be a Boolean. Anything else throws ClassCastException,
                    // which is not caught here.
                    val frameworkHandlesBack = arguments as Boolean
                    val platformPlugin = platformChannel.platformMessageHandler as PlatformPlugin
                    val delegate = platformPlugin.platformPluginDelegate
                    delegate.setFrameworkHandlesBack(frameworkHandlesBack)
                    result.success(null)
                }
                10 -> {
                    val platformPlugin = platformChannel.platformMessageHandler as PlatformPlugin
                    // If the delegate does not handle the pop, the back press goes to the
                    // activity's dispatcher when it has one, and otherwise the activity is
                    // finished.
                    if (!platformPlugin.platformPluginDelegate.popSystemNavigator()) {
                        val activity = platformPlugin.activity
                        if (activity is OnBackPressedDispatcherOwner) {
                            activity.onBackPressedDispatcher.onBackPressed()
                        } else {
                            activity.finish()
                        }
                    }
                    result.success(null)
                }
                11 -> {
                    // A null format asks for clipboard data without a format. An unknown format is
                    // answered as an error, and the method returns before reading the clipboard.
                    val contentFormat = arguments as String?
                    var format: ClipboardContentFormat? = null
                    if (contentFormat != null) {
                        try {
                            format = ClipboardContentFormat.fromValue(contentFormat)
                        } catch (exception: NoSuchFieldException) {
                            result.error("error", "No such clipboard content format: $contentFormat", null)
                            return
                        }
                    }
                    val contentText = platformChannel.platformMessageHandler.getClipboardData(format)
                    // Text is answered as an object with a text entry. When there is no text the
                    // answer is null.
                    if (contentText != null) {
                        val response = JSONObject()
                        response.put("text", contentText)
                        result.success(response)
                    } else {
                        result.success(null)
                    }
                }
                12 -> {
                    // A missing text entry makes getString throw JSONException, which is handled
                    // by the outer catch.
                    val contentText = (arguments as JSONObject).getString("text")
                    val platformPlugin = platformChannel.platformMessageHandler as PlatformPlugin
                    val clipboard = platformPlugin.activity.getSystemService(
                        Context.CLIPBOARD_SERVICE
                    ) as ClipboardManager
                    val clip = ClipData.newPlainText("text label?", contentText)
                    clipboard.setPrimaryClip(clip)
                    result.success(null)
                }
                13 -> {
                    val platformPlugin = platformChannel.platformMessageHandler as PlatformPlugin
                    val clipboard = platformPlugin.activity.getSystemService(
                        Context.CLIPBOARD_SERVICE
                    ) as ClipboardManager
                    // The answer is true only when a primary clip exists and its description has a
                    // text MIME type.
                    var hasStrings = false
                    if (clipboard.hasPrimaryClip()) {
                        val description = clipboard.primaryClipDescription
                        if (description != null) {
                            hasStrings = description.hasMimeType("text/*")
                        }
                    }
                    val response = JSONObject()
                    response.put("value", hasStrings)
                    result.success(response)
                }
                14 -> {
                    val text = arguments as String?
                    val platformPlugin = platformChannel.platformMessageHandler as PlatformPlugin
                    // Opens a share chooser for a plain-text SEND intent. A null text is put in
                    // the extra as null.
                    val intent = Intent()
                    intent.action = "android.intent.action.SEND"
                    intent.type = "text/plain"
                    intent.putExtra("android.intent.extra.TEXT", text)
                    val chooserIntent = Intent.createChooser(intent, null)
                    platformPlugin.activity.startActivity(chooserIntent)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (error: JSONException) {
            // The error is kept and answered after the when block, so the handlers inside each
            // case run first and only JSON errors they do not catch reach this point.
            exception = error
        }
        if (exception != null) {
            result.error("error", "JSON error: ${exception.message}", null)
        }
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun expectSemicolon(tokenizer: StringTokenizer) {
            // Consumes the next token, which must be exactly a semicolon. Running out of tokens
            // and finding any other token both throw IOException.
            if (!tokenizer.hasMoreTokens()) {
                throw IOException("CharMetrics is missing a semicolon after a command")
            }
            val token = tokenizer.nextToken()
            if (";" != token) {
                throw IOException("Error: Expected semicolon in stream actual='$token'")
            }
        }

        @JvmStatic
        fun toArgumentMap(event: BackEvent): HashMap<String, Any?> {
            // Builds the arguments for a back gesture event. touchOffset is [x, y], or null when
            // either coordinate is NaN, and progress and swipeEdge are copied as they are.
            val map = HashMap<String, Any?>(3)
            val touchX = event.touchX
            val touchY = event.touchY
            map["touchOffset"] = if (!touchX.isNaN() && !touchY.isNaN()) listOf(touchX, touchY) else null
            map["progress"] = event.progress
            map["swipeEdge"] = event.swipeEdge
            return map
        }

        @JvmStatic
        fun createEmpty(): ObjectBox {
            // Starts a kind 3 holder with an empty BitSet.
            return ObjectBox(BitSet(), 3)
        }

        /** Number of bytes needed to encode the given length. */
        @JvmStatic
        fun lengthFieldSize(length: Int): Int {
            // Matches writeLength: 1 byte below 128, otherwise one count byte plus one byte per
            // significant byte of the length. Examples: 300 gives 3 and 65536 gives 4.
            if (length < 128) {
                return 1
            }
            var remaining = length
            var size = 2
            while (true) {
                remaining = remaining ushr 8
                if (remaining == 0) {
                    return size
                }
                size++
            }
        }

        @JvmStatic
        fun encodedLength(length: Int, withTag: Boolean): Int {
            // Counts the identifier as one byte when withTag is true, so it matches writeEncoded
            // but not high tag numbers (see tagFieldSize). Example: 300 content bytes with a tag
            // give 3 + 1 + 300 = 304.
            return lengthFieldSize(length) + (if (withTag) 1 else 0) + length
        }

        /** Number of bytes needed to encode an identifier with the given tag number. */
        @JvmStatic
        fun tagFieldSize(tagNumber: Int): Int {
            // Matches writeTag: 1 byte below 31, otherwise the leading byte plus one byte per
            // 7-bit group. Example: 200 gives 3 (the flags byte, 0x81 and 0x48).
            if (tagNumber < 31) {
                return 1
            }
            var remaining = tagNumber
            var size = 2
            while (true) {
                remaining = remaining ushr 7
                if (remaining == 0) {
                    return size
                }
                size++
            }
        }

        @JvmStatic
        fun isWhitespace(character: Int): Boolean {
            // Only space, tab, CR and LF count as whitespace. End of stream (-1) does not, which
            // is what ends the skip loops in readLine and readToken at end of input.
            return character == 32 || character == 9 || character == 13 || character == 10
        }
    }
}

/** Whether the EXIF orientation mirrors the image, as AndroidX's ExifInterface.isFlipped reads it. */
private val ExifInterface.isFlipped: Boolean
    get() = when (getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        // The four mirrored orientations count as flipped. Rotation-only values, normal and
        // unknown values do not.
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_FLIP_VERTICAL,
        ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE -> true
        else -> false
    }

/** The clockwise rotation of the EXIF orientation, as AndroidX's ExifInterface.getRotationDegrees reads it. */
private val ExifInterface.rotationDegrees: Int
    get() = when (getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        // Transverse and transpose are a flip combined with 90 or 270 degrees, and flip-vertical
        // is a flip with 180. Together with isFlipped, every orientation value becomes a mirror
        // followed by a rotation.
        ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE -> 90
        ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
        ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSPOSE -> 270
        else -> 0
    }
