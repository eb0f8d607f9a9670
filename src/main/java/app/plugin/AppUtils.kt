package app.plugin

import app.model.ByteReader
import callbacks.TaskCallback
import files.FileSource
import tasks.FetchTask
import util.BitmapUtils
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.hardware.display.DisplayManager
import android.net.http.SslCertificate
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.WindowMetrics
import android.webkit.WebSettings
import com.bytedance.msdk.adapter.gdt.base.config.MediationAdSlotValueSet
import com.bytedance.msdk.adapter.gdt.base.proto.AdnAdapterBaseFunction
import com.bytedance.msdk.adapter.gdt.base.proto.AdnAdapterBridgeWrapper
import com.github.junrar.io.Raw
import com.tom_roush.fontbox.afm.FontMetrics
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.cos.COSString
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.COSArrayList
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDFontDescriptor
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDFieldFactory
import com.umeng.commonsdk.UMConfigure
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonCodec
import io.flutter.plugins.webviewflutter.FlutterAssetManager
import io.flutter.plugins.webviewflutter.MixedContentMode
import io.flutter.plugins.webviewflutter.PigeonApiFlutterAssetManager
import io.flutter.plugins.webviewflutter.PigeonApiSslCertificateDName
import io.flutter.plugins.webviewflutter.PigeonApiWebSettings
import io.flutter.util.ViewUtils
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlinx.coroutines.suspendCancellableCoroutine
import net.lingala.zip4j.util.InternalZipConstants
import org.bouncycastle.asn1.ASN1Set
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.cms.EncryptedContentInfo
import org.bouncycastle.asn1.cms.EnvelopedData
import org.bouncycastle.asn1.x500.AttributeTypeAndValue
import org.bouncycastle.asn1.x500.RDN
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.IETFUtils
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cms.CMSEnvelopedData
import org.bouncycastle.cms.CMSTypedData
import org.bouncycastle.cms.RecipientInformationStore
import org.json.JSONException
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.math.BigInteger
import java.nio.charset.Charset
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.util.Collections
import java.util.function.Function
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resume
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

abstract class AppUtils : FileSource {

    abstract fun candidatePaths(): Array<String>

    override fun existingFiles(): ArrayList<File> {
        val files: MutableList<File> = ArrayList()
        for (s: String in candidatePaths()) {
            val file: File = File(s)
            try {
                if (file.exists() && file.canRead()) {
                    files.add(file)
                }
            } catch (e: SecurityException) {
            }
        }
        return files as ArrayList<File>
    }

    companion object {
        @JvmField
        var preInitDone = false

        @JvmField
        var initDone = false

        /** The GDT adapter loaders' fallback, called when the adapter plugin is not loaded. */
        fun interface OriginLoader {
            fun useOriginLoader()
        }

        /** A pigeon handler: it calls the API with the message's arguments and replies [result], or the error list. */
        private fun pigeonHandler(call: (List<Any?>) -> Any?) = BasicMessageChannel.MessageHandler<Any?> { message, reply ->
            reply.reply(try { listOf(call(message as List<Any?>)) } catch (th: Throwable) { describeThrowable(th) })
        }

        @JvmStatic
        fun rdnSequencesEqual(s1: RDN, s2: RDN): Boolean {
            if (s1.size() != s2.size()) {
                return false
            }
            val rdns1: Array<AttributeTypeAndValue?> = s1.typesAndValues
            val rdns2: Array<AttributeTypeAndValue?> = s2.typesAndValues
            if (rdns1.size != rdns2.size) {
                return false
            }
            for (i in rdns1.indices) {
                val first: AttributeTypeAndValue? = rdns1[i]
                val second: AttributeTypeAndValue? = rdns2[i]
                if (first !== second) {
                    if (first == null || second == null) {
                        return false
                    }
                    if (!first.type.equals(
                            second.type
                        ) || !IETFUtils.canonicalString(first.value).equals(IETFUtils.canonicalString(second.value))
                    ) {
                        return false
                    }
                }
            }
            return true
        }

        @JvmStatic
        fun readFileTime(size: Int, isDosTime: Boolean, buf: ByteArray): FileTime {
            return if (isDosTime) {
                FileTime.from(Instant.ofEpochSecond(Raw.readIntLittleEndian(buf, size).toLong()))
            } else {
                // 100-nanosecond intervals counted from 1601-01-01
                val fileTimeL: Long = Raw.readLongLittleEndian(buf, size)
                FileTime.from(
                    Instant.ofEpochSecond(
                        Math.floorDiv(
                            fileTimeL,
                            10000000L
                        ) - 11644473600L, Math.floorMod(fileTimeL, 10000000L) * 100L
                    )
                )
            }

        }

        @JvmStatic
        fun setUpSslCertificateDName(binaryMessenger: BinaryMessenger, cacheTask: PigeonApiSslCertificateDName?) {
            val codec: MessageCodec<Any?> = cacheTask?.pigeonRegistrar?.codec ?: AndroidWebkitLibraryPigeonCodec()
            val value = if (cacheTask == null) null else pigeonHandler { cacheTask.getCName(it[0] as SslCertificate.DName) }
            BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getCName", codec
            ).setMessageHandler(value)
            val value2 = if (cacheTask == null) null else pigeonHandler { cacheTask.getDName(it[0] as SslCertificate.DName) }
            BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getDName", codec
            ).setMessageHandler(value2)
            val value3 = if (cacheTask == null) null else pigeonHandler { cacheTask.getOName(it[0] as SslCertificate.DName) }
            BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getOName", codec
            ).setMessageHandler(value3)
            val value4 = if (cacheTask == null) null else pigeonHandler { cacheTask.getUName(it[0] as SslCertificate.DName) }
            BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getUName", codec
            ).setMessageHandler(value4)
        }

        @JvmStatic
        fun setUpFlutterAssetManager(
            binaryMessenger: BinaryMessenger,
            api: PigeonApiFlutterAssetManager?
        ) {
            val codec: MessageCodec<Any?> = api?.pigeonRegistrar?.codec ?: AndroidWebkitLibraryPigeonCodec()
            val value = if (api == null) null else pigeonHandler { api.pigeonRegistrar.instanceManager.addDartCreatedInstance(api.instance(), it[0] as Long); null }
            BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.instance", codec
            ).setMessageHandler(value)
            val value2 = if (api == null) null else pigeonHandler { api.list(it[0] as FlutterAssetManager, it[1] as String) }
            BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.list", codec
            ).setMessageHandler(value2)
            val value3 = if (api == null) null else pigeonHandler { api.getAssetFilePathByName(it[0] as FlutterAssetManager, it[1] as String) }
            BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.getAssetFilePathByName",
                codec
            ).setMessageHandler(value3)
        }

        @JvmStatic
        fun setUpWebSettings(binaryMessenger: BinaryMessenger, api: PigeonApiWebSettings?) {
            val codec: MessageCodec<Any?> = api?.pigeonRegistrar?.codec ?: AndroidWebkitLibraryPigeonCodec()
            val message = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDomStorageEnabled",
                codec
            )
            val setDomStorageEnabled = if (api == null) null else pigeonHandler { api.setDomStorageEnabled(it[0] as WebSettings, it[1] as Boolean); null }
            message.setMessageHandler(setDomStorageEnabled)
            val message2 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptCanOpenWindowsAutomatically",
                codec
            )
            val setJavaScriptCanOpenWindowsAutomatically = if (api == null) null else pigeonHandler { api.setJavaScriptCanOpenWindowsAutomatically(it[0] as WebSettings, it[1] as Boolean); null }
            message2.setMessageHandler(setJavaScriptCanOpenWindowsAutomatically)
            val message3 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportMultipleWindows", codec
            )
            val setSupportMultipleWindows = if (api == null) null else pigeonHandler { api.setSupportMultipleWindows(it[0] as WebSettings, it[1] as Boolean); null }
            message3.setMessageHandler(setSupportMultipleWindows)
            val message4 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptEnabled", codec
            )
            val setJavaScriptEnabled = if (api == null) null else pigeonHandler { api.setJavaScriptEnabled(it[0] as WebSettings, it[1] as Boolean); null }
            message4.setMessageHandler(setJavaScriptEnabled)
            val message5 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUserAgentString", codec
            )
            val setUserAgentString = if (api == null) null else pigeonHandler { api.setUserAgentString(it[0] as WebSettings, it[1] as String?); null }
            message5.setMessageHandler(setUserAgentString)
            val message6 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMediaPlaybackRequiresUserGesture",
                codec
            )
            val setMediaPlaybackRequiresUserGesture = if (api == null) null else pigeonHandler { api.setMediaPlaybackRequiresUserGesture(it[0] as WebSettings, it[1] as Boolean); null }
            message6.setMessageHandler(setMediaPlaybackRequiresUserGesture)
            val message7 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportZoom", codec
            )
            val setSupportZoom = if (api == null) null else pigeonHandler { api.setSupportZoom(it[0] as WebSettings, it[1] as Boolean); null }
            message7.setMessageHandler(setSupportZoom)
            val message8 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setLoadWithOverviewMode", codec
            )
            val setLoadWithOverviewMode = if (api == null) null else pigeonHandler { api.setLoadWithOverviewMode(it[0] as WebSettings, it[1] as Boolean); null }
            message8.setMessageHandler(setLoadWithOverviewMode)
            val message9 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUseWideViewPort", codec
            )
            val setUseWideViewPort = if (api == null) null else pigeonHandler { api.setUseWideViewPort(it[0] as WebSettings, it[1] as Boolean); null }
            message9.setMessageHandler(setUseWideViewPort)
            val message10 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDisplayZoomControls", codec
            )
            val setDisplayZoomControls = if (api == null) null else pigeonHandler { api.setDisplayZoomControls(it[0] as WebSettings, it[1] as Boolean); null }
            message10.setMessageHandler(setDisplayZoomControls)
            val message11 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setBuiltInZoomControls", codec
            )
            val setBuiltInZoomControls = if (api == null) null else pigeonHandler { api.setBuiltInZoomControls(it[0] as WebSettings, it[1] as Boolean); null }
            message11.setMessageHandler(setBuiltInZoomControls)
            val message12 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowFileAccess", codec
            )
            val setAllowFileAccess = if (api == null) null else pigeonHandler { api.setAllowFileAccess(it[0] as WebSettings, it[1] as Boolean); null }
            message12.setMessageHandler(setAllowFileAccess)
            val message13 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowContentAccess", codec
            )
            val setAllowContentAccess = if (api == null) null else pigeonHandler { api.setAllowContentAccess(it[0] as WebSettings, it[1] as Boolean); null }
            message13.setMessageHandler(setAllowContentAccess)
            val message14 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setGeolocationEnabled", codec
            )
            val setGeolocationEnabled = if (api == null) null else pigeonHandler { api.setGeolocationEnabled(it[0] as WebSettings, it[1] as Boolean); null }
            message14.setMessageHandler(setGeolocationEnabled)
            val message15 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setTextZoom", codec
            )
            val setTextZoom = if (api == null) null else pigeonHandler { api.setTextZoom(it[0] as WebSettings, it[1] as Long); null }
            message15.setMessageHandler(setTextZoom)
            val message16 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.getUserAgentString", codec
            )
            val userAgentString = if (api == null) null else pigeonHandler { api.getUserAgentString(it[0] as WebSettings) }
            message16.setMessageHandler(userAgentString)
            val message17 = BasicMessageChannel(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMixedContentMode", codec
            )
            val setMixedContentMode = if (api == null) null else pigeonHandler { api.setMixedContentMode(it[0] as WebSettings, it[1] as MixedContentMode); null }
            message17.setMessageHandler(setMixedContentMode)
        }


        @JvmStatic
        @OptIn(InternalCoroutinesApi::class)
        fun runCoroutine(block: suspend Any?.() -> Any?, receiver: Continuation<Any?>, completion: Continuation<Any?>) {
            try {
                block.createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit))
            } catch (th: Throwable) {
                completion.resumeWith(
                    Result.failure(
                        th
                    )
                )
                throw th
            }
        }

        @JvmStatic
        fun findViewRecursive(view: View?, predicate: ViewUtils.ViewVisitor): Boolean {
            if (view == null) {
                return false
            }
            if (predicate.run(view)) {
                return true
            }
            if (view is ViewGroup) {
                for (i in 0 until view.getChildCount()) {
                    if (findViewRecursive(view.getChildAt(i), predicate)
                    ) {
                        return true
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun describeThrowable(th: Throwable): ArrayList<String> {
            val errorFields: MutableList<String> = ArrayList(3)
            errorFields.add(th.toString())
            errorFields.add(th.javaClass.simpleName)
            errorFields.add("Cause: " + th.cause + ", Stacktrace: " + Log.getStackTraceString(th))
            return errorFields as ArrayList<String>
        }

        @JvmStatic
        fun getDisplayListeners(displayManager: DisplayManager): ArrayList<DisplayManager.DisplayListener> {
            val arrayList: ArrayList<DisplayManager.DisplayListener> =
                ArrayList<DisplayManager.DisplayListener>()
            if (Build.VERSION.SDK_INT >= 28) {
                return arrayList
            }
            try {
                val declaredField: Field = DisplayManager::class.java.getDeclaredField("mGlobal")
                declaredField.setAccessible(true)
                val obj: Any = declaredField.get(displayManager)
                val declaredField2: Field = obj.javaClass.getDeclaredField("mDisplayListeners")
                declaredField2.setAccessible(true)
                val list: List<*> = declaredField2.get(obj) as List<*>
                var field2: Field? = null
                for (obj2: Any? in list) {
                    if (field2 == null) {
                        field2 = obj2!!.javaClass.getField("mListener")
                        field2.setAccessible(true)
                    }
                    val listener: DisplayManager.DisplayListener =
                        field2.get(obj2) as DisplayManager.DisplayListener
                    arrayList.add(listener)
                }
                return arrayList
            } catch (e: NoSuchFieldException) {
                Log.w(
                    "DisplayListenerProxy",
                    "Could not extract WebView's display listeners. $e"
                )
                return ArrayList<DisplayManager.DisplayListener>()
            } catch (e: IllegalAccessException) {
                Log.w(
                    "DisplayListenerProxy",
                    "Could not extract WebView's display listeners. $e"
                )
                return ArrayList<DisplayManager.DisplayListener>()
            }
        }

        @JvmField
        var cachedMethod: Method? = null

        @JvmStatic
        fun cancelledResult(): Intent {
            return buildOauthResult(-201, "")
        }

        @JvmStatic
        fun buildOauthResult(code: Int, message: String?): Intent {
            val intent: Intent = Intent()
            val oauthResultJson: JSONObject = JSONObject()
            try {
                oauthResultJson.put("code", code)
                if (!TextUtils.isEmpty(message)) {
                    oauthResultJson.put("msg", message)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            intent.putExtra("extra_oauth_result_json", oauthResultJson.toString())
            return intent
        }

        @JvmStatic
        fun runAsyncTask(reader: ByteReader) {
            val strArr: Array<String> = arrayOf<String>(ByteReader.buildUrl(""))
            val callback: TaskCallback = TaskCallback(reader, 6)

            val handler: FetchTask = FetchTask()
            handler.callback = callback
            handler.execute(*strArr)
        }

        @JvmStatic
        fun loadGdtAdapter(
            context: Context?,
            mediationAdSlotValueSet: MediationAdSlotValueSet?,
            function: Function<SparseArray<Any?>, Any?>?,
            adnAdapterBaseFunction: AdnAdapterBaseFunction?,
            loader: OriginLoader
        ) {
            val timeout = 20000
            val isEnableLoadPlugin =
                mediationAdSlotValueSet != null && mediationAdSlotValueSet.getExtraObject() != null && TextUtils.equals(
                    mediationAdSlotValueSet.getExtraObject()
                        .get("load_type") as String? ?: "", "load_plugin_gdt_adapter_v2"
                ) && function != null
            val canLog =
                mediationAdSlotValueSet != null && mediationAdSlotValueSet.getExtraObject() != null && mediationAdSlotValueSet.getExtraObject()
                    .get("load_can_log") is Boolean && mediationAdSlotValueSet.getExtraObject()
                    .get("load_can_log") as Boolean? == true
            BitmapUtils.loadCanLog = canLog
            var loadedPlugin = false
            if (isEnableLoadPlugin) {
                if (context != null && function != null) {
                    val extraParams = SparseArray<Any?>()
                    extraParams.put(-99999987, timeout)
                    extraParams.put(-99999985, null)
                    extraParams.put(
                        10010,
                        if (adnAdapterBaseFunction is AdnAdapterBridgeWrapper) adnAdapterBaseFunction.getBridge() else adnAdapterBaseFunction
                    )
                    extraParams.put(10011, "gdt")
                    extraParams.put(10000, context)
                    function.apply(extraParams)
                    loadedPlugin = true
                } else {
                    loadedPlugin = false
                }
            }
            if (!isEnableLoadPlugin || !loadedPlugin) {
                loader.useOriginLoader()
            }
        }

        @JvmStatic
        fun withNanos(t: FileTime?, nanos: Long): FileTime? {
            if (t == null) {
                return null
            }
            val nSec = nanos and 1073741823
            return if (nSec >= 1000000000L) {
                t
            } else FileTime.from(t.toInstant().plusNanos(nSec))
        }


        @JvmStatic
        fun pathsMatch(name1: X500Name, name2: X500Name): Boolean {
            if (name1.rdNs.size != name2.rdNs.size) {
                return false
            }
            val p1: Array<RDN?> =
                name1.rdNs.copyOf()
            val p2: Array<RDN?> =
                name2.rdNs.copyOf()
            val dnName1: AttributeTypeAndValue? = p1[0]!!.first
            val dnName2: AttributeTypeAndValue? = p2[0]!!.first
            val noMatchingRDNs =
                dnName1 != null && dnName2 != null && !dnName1.type.equals(
                    dnName2.type
                )
            for (i in p1.indices) {
                val entry: RDN = p1[i]!!
                if (noMatchingRDNs) {
                    var j = p2.size - 1
                    while (true) {
                        if (j < 0) {
                            return false
                        }
                        if (p2[j] != null && rdnSequencesEqual(
                                entry,
                                p2[j]!!
                            )
                        ) {
                            p2[j] = null
                            break
                        }
                        j--
                    }
                } else {
                    var j = 0
                    while (true) {
                        if (j == p2.size) {
                            return false
                        }
                        if (p2[j] != null && rdnSequencesEqual(
                                entry,
                                p2[j]!!
                            )
                        ) {
                            p2[j] = null
                            break
                        }
                        j++
                    }
                }
            }
            return true
        }

        @JvmStatic
        fun regionMatches(a: ByteArray, aOffset: Int, bOffset: Int, b: ByteArray, byteCount: Int): Boolean {
            var j = 0
            while (j < byteCount) {
                if (a[j + aOffset] != b[j + bOffset]) {
                    return false
                }
                j++
            }
            return true
        }

        @JvmStatic
        suspend fun awaitClose2(
            scope: ProducerScope<*>,
            block: () -> Unit
        ) {
            if (coroutineContext[Job] !== scope) {
                throw IllegalStateException("awaitClose() can only be invoked from the producer context")
            }
            try {
                suspendCancellableCoroutine<Unit> { cont ->
                    scope.invokeOnClose { cont.resume(Unit) }
                }
            } finally {
                block()
            }
        }

        @JvmStatic
        fun createFontDictionary(fontMetrics: FontMetrics): PDFontDescriptor {
            val isSymbolicFont = fontMetrics.encodingScheme.equals("FontSpecific")
            val dictionary: PDFontDescriptor = PDFontDescriptor(COSDictionary().apply { setItem(COSName.TYPE, COSName.FONT_DESC) })
            dictionary.cosObject.setItem(
                COSName.FONT_NAME,
                if (fontMetrics.fontName == null) null else COSName.getPDFName(fontMetrics.fontName)
            )
            dictionary.cosObject.setItem(
                COSName.FONT_FAMILY,
                if (fontMetrics.familyName == null) null else COSString(
                    fontMetrics.familyName
                )
            )
            dictionary.setNonSymbolic(!isSymbolicFont)
            dictionary.setSymbolic(isSymbolicFont)
            dictionary.cosObject.setItem(
                COSName.FONT_BBOX,
                PDRectangle(fontMetrics.fontBBox).cosArray
            )
            dictionary.cosObject.setFloat(COSName.ITALIC_ANGLE, fontMetrics.italicAngle)
            dictionary.cosObject.setFloat(COSName.ASCENT, fontMetrics.ascender)
            dictionary.cosObject.setFloat(COSName.DESCENT, fontMetrics.descender)
            dictionary.cosObject.setFloat(COSName.CAP_HEIGHT, fontMetrics.capHeight)
            dictionary.capHeight = fontMetrics.capHeight
            dictionary.cosObject.setFloat(COSName.XHEIGHT, fontMetrics.xHeight)
            var widthSum: Float = 0f
            var widthCount: Float = 0f
            for (glyph in fontMetrics.charMetrics) {
                if (glyph.wx > 0f) {
                    widthSum += glyph.wx
                    widthCount += 1f
                }
            }
            dictionary.cosObject.setFloat(
                COSName.AVG_WIDTH,
                if (widthSum > 0f) widthSum / widthCount else 0f
            )
            dictionary.cosObject.setItem(
                COSName.CHAR_SET,
                if (fontMetrics.characterSet == null) null else COSString(fontMetrics.characterSet)
            )
            dictionary.cosObject.setFloat(COSName.STEM_V, 0f)
            return dictionary
        }

        @JvmStatic
        fun parseRecipients(
            recipientInfos: ASN1Set,
            methodFactory: AlgorithmIdentifier,
            permissionChecker: CMSTypedData
        ): RecipientInformationStore {
            // Bouncy Castle builds each RecipientInformation only through package-private
            // constructors, so the set is read through its public CMSEnvelopedData, which parses
            // every recipient kind the same way.
            val encryptedContent = EncryptedContentInfo(
                permissionChecker.contentType, methodFactory, DEROctetString(permissionChecker.content as ByteArray)
            )
            return CMSEnvelopedData(
                ContentInfo(
                    CMSObjectIdentifiers.envelopedData,
                    EnvelopedData(null, recipientInfos, encryptedContent, null as ASN1Set?)
                )
            ).recipientInfos
        }

        @JvmStatic
        fun updateDisplayMetrics(context: Context, updater: ViewUtils.DisplayUpdater) {
            val activity: Activity? = findActivity(context)
            if (activity != null) {
                val metrics: WindowMetrics =
                    activity.windowManager.maximumWindowMetrics
                updater.updateDisplayMetrics(
                    metrics.getBounds().width().toFloat(),
                    metrics.getBounds().height().toFloat(),
                    context.getResources().getDisplayMetrics().density
                )
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun checkLength(length: Long, limit: Long) {
            if (length > limit) {
                throw IOException(
                    "corrupted stream - out of bounds length found: " + length
                            + " > " + limit
                )
            }
        }

        @JvmStatic
        fun checkOffsetCount(size: Long, offset: Long, byteCount: Long) {
            if (offset or byteCount < 0 || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        @JvmStatic
        fun closeAndAddSuppressed(closeable: Closeable?, th: Throwable?) {
            if (closeable != null) {
                if (th == null) {
                    closeable.close()
                } else {
                    try {
                        closeable.close()
                    } catch (th2: Throwable) {
                        th.addSuppressed(th2)
                    }
                }
            }
        }

        @JvmStatic
        fun coerceIn(i: Int, minimumValue: Int, maximumValue: Int): Int {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            }
            return when {
                i < minimumValue -> minimumValue
                i > maximumValue -> maximumValue
                else -> i
            }
        }

        @JvmStatic
        fun getDefaultUrls(): ArrayList<String> {
            val defaultAppUrls: MutableList<String> = ArrayList<String>(3)
            val defaultViewUrls: String = ByteReader.buildUrl("")
            defaultAppUrls.add(defaultViewUrls.replace("https://", ""))
            val str: String = ByteReader.buildUrl("")
            defaultAppUrls.add(str.replace("https://", ""))
            defaultAppUrls.add(ByteReader.buildUrl("").replace("https://", ""))
            return defaultAppUrls as ArrayList<String>
        }

        @JvmStatic
        fun decodeBytes(data: ByteArray, utf8: Boolean, defaultCharset: Charset?): String {
            if (defaultCharset != null) {
                return String(data, defaultCharset)
            }
            if (utf8) {
                return String(data, InternalZipConstants.CHARSET_UTF_8)
            }
            return try {
                java.lang.String(data, "Cp437").toString()
            } catch (unused: UnsupportedEncodingException) {
                String(data)
            }
        }

        @JvmStatic
        fun findActivity(context: Context?): Activity? {
            if (context == null) {
                return null
            }
            if (context is Activity) {
                return context
            }
            return if (context is ContextWrapper) {
                findActivity((context as ContextWrapper).baseContext)
            } else null
        }

        @JvmStatic
        fun encodeString(str: String, defaultCharset: Charset?): ByteArray {
            return if (defaultCharset == null) {
                str.toByteArray(InternalZipConstants.ZIP4J_DEFAULT_CHARSET)
            } else {
                str.toByteArray(defaultCharset)
            }
        }

        @JvmStatic
        fun getJavaClass(kClass: KClass<*>): Class<*> {
            val javaClass: Class<*> = (kClass as ClassBasedDeclarationContainer).jClass
            if (!javaClass.isPrimitive()) {
                return javaClass
            }
            val name: String = javaClass.name
            return when (name) {
                "boolean" -> java.lang.Boolean::class.java
                "char" -> Character::class.java
                "byte" -> java.lang.Byte::class.java
                "short" -> java.lang.Short::class.java
                "int" -> Integer::class.java
                "float" -> java.lang.Float::class.java
                "long" -> java.lang.Long::class.java
                "double" -> java.lang.Double::class.java
                "void" -> Void::class.java
                else -> javaClass
            }
        }

        @JvmStatic
        fun commonPrefixLength(buf: ByteArray, offset: Int, distance: Int, start: Int, length: Int): Int {
            val end: Int = length + offset
            var index: Int = start + offset
            while (index < end && buf[index] == buf[index - distance]) {
                index++
            }
            return index - offset
        }

        @JvmStatic
        fun addFontResources(
            form: PDAcroForm,
            formResources: PDResources,
            arrayList: ArrayList<PDField?>,
            operatorName: COSArrayList<PDAnnotation>,
            map: HashMap<Any?, Any?>
        ) {

            for (annotation in operatorName) {
                if (annotation is PDAnnotationWidget) {
                    val appearance: PDAppearanceStream? = annotation.normalAppearanceStream

                    if (appearance != null) {
                        val widgetResources: PDResources? = appearance.resources
                        if (widgetResources != null) {
                            val fontDict: COSDictionary? = widgetResources.cosObject.getCOSDictionary(COSName.FONT)
                            for (name in if (fontDict == null) Collections.emptySet<COSName>() else fontDict.keySet()) {
                                if (name.name.startsWith("+")) {
                                    Log.d(
                                        "PdfBox-Android",
                                        "font resource for widget was a subsetted font - ignored: " + name.name
                                    )
                                    continue
                                }
                                try {
                                    if (formResources.getFont(name) == null) {
                                        val obj: PDFont = widgetResources
                                            .getFont(name)
                                        val formDict: COSDictionary = formResources.cosObject
                                        var fonts: COSDictionary? = formDict.getCOSDictionary(COSName.FONT)
                                        if (fonts == null) {
                                            fonts = COSDictionary()
                                            formDict.setItem(COSName.FONT, fonts)
                                        }
                                        fonts.setItem(name, obj)
                                        Log.d(
                                            "PdfBox-Android",
                                            "added font resource to AcroForm from widget for font name " + name.name
                                        )
                                    }
                                } catch (e: IOException) {
                                    Log.d(
                                        "PdfBox-Android",
                                        "unable to add font to AcroForm for font name " + name.name
                                    )

                                }
                            }
                        }
                    }

                    val annotationDict: COSDictionary = annotation.cosObject
                    val apDict: COSDictionary? = annotationDict.getCOSDictionary(COSName.PARENT)

                    if (apDict == null) {
                        arrayList.add(
                            PDFieldFactory.createField(
                                form,
                                annotationDict,
                                null
                            )
                        )
                    } else {
                        var stream: PDField? = null
                        var current: COSDictionary? = apDict
                        // walk up to the topmost parent
                        while (current != null) {
                            if (!current.containsKey(COSName.PARENT)) {
                                if (map[current.getString(COSName.T)] == null) {
                                    stream = PDFieldFactory.createField(
                                        form,
                                        current,
                                        null
                                    )
                                    if (stream != null) {
                                        map[stream.fullyQualifiedName] = stream
                                    }
                                }
                                break
                            }
                            current = current.getCOSDictionary(COSName.PARENT)
                        }
                        if (stream != null) {
                            arrayList.add(stream)
                        }
                    }
                }
            }
        }

        @JvmStatic
        @Synchronized
        fun initUmeng(context: Context) {
            val applicationContext: Context = context.getApplicationContext()
            if (!preInitDone) {
                UMConfigure.preInit(applicationContext, "", "channel17701")
                preInitDone = true
            }
            UMConfigure.submitPolicyGrantResult(applicationContext, true)
            if (initDone) {
                return
            }
            UMConfigure.setEncryptEnabled(true)
            UMConfigure.init(
                applicationContext,
                "",
                "channel17701",
                1,
                null
            )
            initDone = true
        }

        @JvmStatic
        fun readAssetText(context: Context, fileName: String): String {
            return try {
                val open: InputStream = context.getAssets().open(fileName)
                val bArr: ByteArray = ByteArray(open.available())
                open.read(bArr)
                open.close()
                val text: String = String(bArr, Charset.forName("UTF-8"))
                text
            } catch (e: IOException) {
                e.printStackTrace()
                ""
            }
        }
    }
}
