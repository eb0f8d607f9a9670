/*
 * Bundles unrelated helpers behind an abstract file-source class whose only instance logic filters
 * candidate paths down to readable files. The companion functions are mostly independent. The only
 * links are these: pathsMatch calls rdnSequencesEqual, cancelledResult calls buildOauthResult,
 * updateDisplayMetrics calls findActivity, and loadGdtAdapter writes the shared
 * BitmapUtils.loadCanLog flag. The helpers compare arrays of name entries, convert file
 * timestamps, bind message-channel names to handler values, and read Android view, display and
 * asset data. They also build result intents, decode recipient structures into output objects,
 * build a font dictionary, copy form resources, and make small byte, range and charset checks.
 */
package app.plugin

import app.image.BitmapUtils
import app.model.ByteReader
import callbacks.TaskCallback
import files.FileSource
import tasks.FetchTask
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.window.layout.WindowMetrics
import androidx.window.layout.WindowMetricsCalculator
import com.bytedance.msdk.adapter.gdt.base.config.MediationAdSlotValueSet
import com.bytedance.msdk.adapter.gdt.base.proto.AdnAdapterBaseFunction
import com.bytedance.msdk.adapter.gdt.base.proto.AdnAdapterBridgeWrapper
import com.umeng.commonsdk.UMConfigure
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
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
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resume
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

/**
 * Subclasses supply the path list through candidatePaths, and existingFiles turns it into files
 * that can be opened for reading; every other helper lives in the companion and needs no instance.
 */
abstract class AppUtils : FileSource {

    /**
     * Raw path strings to probe. They may name missing or unreadable files, since existingFiles
     * filters them out, and duplicates are kept as given.
     */
    abstract fun candidatePaths(): Array<String>

    /**
     * Keeps candidate order and checks each path on its own, so one unreadable or forbidden path
     * never stops the rest; an empty candidate array yields an empty list.
     */
    override fun existingFiles(): ArrayList<File> {
        val files: MutableList<File> = ArrayList()
        for (s: String in candidatePaths()) {
            val file: File = File(s)
            // exists and canRead throw SecurityException when an access check denies the query;
            // such a path is dropped without a message rather than failing the whole scan.
            try {
                if (file.exists() && file.canRead()) {
                    files.add(file)
                }
            } catch (e: SecurityException) {
            }
        }
        // The cast succeeds because files was created as an ArrayList; only its declared type was
        // the wider MutableList.
        return files as ArrayList<File>
    }

    companion object {
        /**
         * Equal only if the a.a sizes agree, the i() arrays have the same length, and each
         * position matches. A position matches if it holds the same reference (two nulls
         * included), or if both entries are non-null, their a values agree through l, and their b
         * values agree after BitmapUtils.canonicalValue. Order matters, so the same entries in
         * another order compare unequal.
         */
        @JvmStatic
        fun rdnSequencesEqual(s1: X3.b, s2: X3.b): Boolean {
            // The a.a size check is an early exit taken before i() is called on either argument.
            if (s1.a.a.size != s2.a.a.size) {
                return false
            }
            val rdns1: Array<X3.a_2?> = s1.i()
            val rdns2: Array<X3.a_2?> = s2.i()
            if (rdns1.size != rdns2.size) {
                return false
            }
            for (i in rdns1.indices) {
                val first: X3.a_2? = rdns1[i]
                val second: X3.a_2? = rdns2[i]
                // The identity test comes first, so identical references, including two nulls,
                // need no further work; a single null against a non-null entry fails.
                if (first !== second) {
                    if (first == null || second == null) {
                        return false
                    }
                    // b values are compared only after both pass through
                    // BitmapUtils.canonicalValue, so equality follows that function's output
                    // rather than the raw values.
                    if (!first.a.l(
                            second.a
                        ) || !BitmapUtils.canonicalValue(first.b).equals(BitmapUtils.canonicalValue(second.b))
                    ) {
                        return false
                    }
                }
            }
            return true
        }

        /**
         * Decodes a timestamp from buf through ByteReader, passing size along unchanged. With
         * isDosTime set, a 32-bit read is taken as whole seconds since the Unix epoch. Otherwise a
         * 64-bit count in the units the inner comment gives is split into seconds and nanoseconds.
         */
        @JvmStatic
        fun readFileTime(size: Int, isDosTime: Boolean, buf: ByteArray): FileTime {
            return if (isDosTime) {
                // toLong sign-extends, so a negative read stays negative and maps to an instant
                // before the epoch.
                FileTime.from(Instant.ofEpochSecond(ByteReader.readInt(size, buf).toLong()))
            } else {
                // 100-nanosecond intervals counted from 1601-01-01
                val fileTimeL: Long = ByteReader.readLong(size, buf)
                // floorDiv and floorMod keep the remainder in 0..9999999 even for negative counts,
                // so ofEpochSecond never gets a negative nanosecond adjustment. Subtracting the
                // fixed second offset moves the origin: 116444736000000000 maps to the epoch
                // itself. Example: 116444736012345678 gives 11644473601 seconds and remainder
                // 2345678, which is 1 second and 234567800 nanoseconds after the epoch.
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

        /**
         * Binds four channel names to objects from H4.f that share one codec. Each object's h
         * receives p2.D(cacheTask, n), with n running 0 to 3 in the order the names appear, or
         * null for every channel when cacheTask is null. The pairing of index to name is
         * positional, so reordering or adding names must keep the matching n.
         */
        @JvmStatic
        fun setUpSslCertificateDName(binaryMessenger: j2.f, cacheTask: p2.j_2?) {
            // The codec comes from cacheTask.a.b() when cacheTask and a are both present;
            // otherwise p2.b() supplies one, so a null cacheTask still gets a codec for the calls
            // below.
            val codec: j2.l_2 = cacheTask?.a?.b() ?: p2.b()
            val value = if (cacheTask == null) null else p2.D(cacheTask, 0)
            // The trailing null and 6 go unchanged to every H4.f call in these setup functions,
            // and h is called once on each resulting object.
            H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getCName", codec, null, 6
            ).h(value)
            val value2 = if (cacheTask == null) null else p2.D(cacheTask, 1)
            H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getDName", codec, null, 6
            ).h(value2)
            val value3 = if (cacheTask == null) null else p2.D(cacheTask, 2)
            H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getOName", codec, null, 6
            ).h(value3)
            val value4 = if (cacheTask == null) null else p2.D(cacheTask, 3)
            H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getUName", codec, null, 6
            ).h(value4)
        }

        /**
         * Same pattern as setUpSslCertificateDName, with three names and p2.A_2(api, n) for n 0, 1
         * and 2. A null api passes null to each h call while the codec falls back to p2.b().
         */
        @JvmStatic
        fun setUpFlutterAssetManager(
            binaryMessenger: j2.f,
            api: p2.n_2?
        ) {
            val codec: j2.l_2 = api?.a?.b() ?: p2.b()
            val value = if (api == null) null else p2.A_2(api, 0)
            H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.instance", codec, null, 6
            ).h(value)
            val value2 = if (api == null) null else p2.A_2(api, 1)
            H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.list", codec, null, 6
            ).h(value2)
            val value3 = if (api == null) null else p2.A_2(api, 2)
            H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.getAssetFilePathByName",
                codec, null, 6
            ).h(value3)
        }

        /**
         * Seventeen names, each paired with p2.I(api, n). The index does not follow the order
         * here: setJavaScriptCanOpenWindowsAutomatically takes 15 and setSupportMultipleWindows
         * takes 16, while the other fifteen take 0 through 14 in listing order, ending with
         * getUserAgentString at 13 and setMixedContentMode at 14.
         */
        @JvmStatic
        fun setUpWebSettings(binaryMessenger: j2.f, api: p2.n_2?) {
            val codec: j2.l_2 = api?.a?.b() ?: p2.b()
            val message = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDomStorageEnabled",
                codec, null, 6
            )
            val setDomStorageEnabled = if (api == null) null else p2.I(api, 0)
            message.h(setDomStorageEnabled)
            val message2 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptCanOpenWindowsAutomatically",
                codec, null, 6
            )
            // Index 15, not 1: p2.I selects by number, so each pairing follows these literals
            // rather than the name's position in this function.
            val setJavaScriptCanOpenWindowsAutomatically = if (api == null) null else p2.I(api, 15)
            message2.h(setJavaScriptCanOpenWindowsAutomatically)
            val message3 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportMultipleWindows", codec, null, 6
            )
            val setSupportMultipleWindows = if (api == null) null else p2.I(api, 16)
            message3.h(setSupportMultipleWindows)
            val message4 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptEnabled", codec, null, 6
            )
            val setJavaScriptEnabled = if (api == null) null else p2.I(api, 1)
            message4.h(setJavaScriptEnabled)
            val message5 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUserAgentString", codec, null, 6
            )
            val setUserAgentString = if (api == null) null else p2.I(api, 2)
            message5.h(setUserAgentString)
            val message6 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMediaPlaybackRequiresUserGesture",
                codec, null, 6
            )
            val setMediaPlaybackRequiresUserGesture = if (api == null) null else p2.I(api, 3)
            message6.h(setMediaPlaybackRequiresUserGesture)
            val message7 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportZoom", codec, null, 6
            )
            val setSupportZoom = if (api == null) null else p2.I(api, 4)
            message7.h(setSupportZoom)
            val message8 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setLoadWithOverviewMode", codec, null, 6
            )
            val setLoadWithOverviewMode = if (api == null) null else p2.I(api, 5)
            message8.h(setLoadWithOverviewMode)
            val message9 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUseWideViewPort", codec, null, 6
            )
            val setUseWideViewPort = if (api == null) null else p2.I(api, 6)
            message9.h(setUseWideViewPort)
            val message10 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDisplayZoomControls", codec, null, 6
            )
            val setDisplayZoomControls = if (api == null) null else p2.I(api, 7)
            message10.h(setDisplayZoomControls)
            val message11 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setBuiltInZoomControls", codec, null, 6
            )
            val setBuiltInZoomControls = if (api == null) null else p2.I(api, 8)
            message11.h(setBuiltInZoomControls)
            val message12 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowFileAccess", codec, null, 6
            )
            val setAllowFileAccess = if (api == null) null else p2.I(api, 9)
            message12.h(setAllowFileAccess)
            val message13 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowContentAccess", codec, null, 6
            )
            val setAllowContentAccess = if (api == null) null else p2.I(api, 10)
            message13.h(setAllowContentAccess)
            val message14 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setGeolocationEnabled", codec, null, 6
            )
            val setGeolocationEnabled = if (api == null) null else p2.I(api, 11)
            message14.h(setGeolocationEnabled)
            val message15 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setTextZoom", codec, null, 6
            )
            val setTextZoom = if (api == null) null else p2.I(api, 12)
            message15.h(setTextZoom)
            val message16 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.getUserAgentString", codec, null, 6
            )
            val userAgentString = if (api == null) null else p2.I(api, 13)
            message16.h(userAgentString)
            val message17 = H4.f(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMixedContentMode", codec, null, 6
            )
            val setMixedContentMode = if (api == null) null else p2.I(api, 14)
            message17.h(setMixedContentMode)
        }


        /**
         * Starts block with receiver as its receiver and completion as the continuation that
         * receives the final result. createCoroutineUnintercepted builds the coroutine without
         * running it. intercepted wraps it with the interceptor from completion's context, so
         * S2.a_2.i receives a continuation that dispatches through that interceptor.
         */
        @JvmStatic
        fun runCoroutine(block: suspend Any?.() -> Any?, receiver: N2.a_2<Any?>, completion: N2.a_2<Any?>) {
            try {
                S2.a_2.i(block.createCoroutineUnintercepted(receiver, completion).intercepted(), Unit, null)
            } catch (th: Throwable) {
                // A throwable raised while starting is both delivered to completion as a failure
                // and rethrown. The waiting continuation and the caller therefore each see it, and
                // a caller that catches it must not resume completion a second time.
                completion.resumeWith(
                    Result.failure(
                        th
                    )
                )
                throw th
            }
        }

        /**
         * Depth-first, pre-order search: the view itself is tested before its children, and
         * children in index order, stopping at the first predicate.a hit. A null view, including a
         * null child, counts as no match.
         */
        @JvmStatic
        fun findViewRecursive(view: View?, predicate: q2.c): Boolean {
            if (view == null) {
                return false
            }
            if (predicate.a(view)) {
                return true
            }
            if (view is ViewGroup) {
                // The child count is read once, when the range is built, so children that
                // predicate.a adds or removes during the walk do not change the bound.
                for (i in 0 until view.getChildCount()) {
                    if (findViewRecursive(view.getChildAt(i), predicate)
                    ) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Returns three strings in fixed order: the throwable's toString, its simple class name,
         * and one line joining the cause with the full text from Log.getStackTraceString. A
         * missing cause appears as the text null through string concatenation.
         */
        @JvmStatic
        fun describeThrowable(th: Throwable): ArrayList<String> {
            val errorFields: MutableList<String> = ArrayList(3)
            errorFields.add(th.toString())
            errorFields.add(th.javaClass.simpleName)
            errorFields.add("Cause: " + th.cause + ", Stacktrace: " + Log.getStackTraceString(th))
            return errorFields as ArrayList<String>
        }

        /**
         * Reads the listeners registered with the display manager's internal global object by
         * reflecting on the private fields mGlobal and mDisplayListeners and on each element's
         * mListener. On API level 28 and above it returns an empty list without any reflection.
         * Only NoSuchFieldException and IllegalAccessException are caught; each is logged and
         * answered with a fresh empty list, so listeners already collected are dropped. Other
         * exceptions, such as a failed cast, propagate.
         */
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
                // mListener is looked up once, from the first element's class, and reused for the
                // rest, which presumes every element shares that class. getField finds only public
                // fields, unlike the getDeclaredField calls above.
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

        /**
         * Passes an empty message, so buildOauthResult omits msg and the extra holds only the
         * code, as the JSON text {"code":-201}.
         */
        @JvmStatic
        fun cancelledResult(): Intent {
            return buildOauthResult(-201, "")
        }

        /**
         * Packs code and an optional message into a JSON object and stores its string form under
         * the extra_oauth_result_json key of a new Intent that has no action or target. msg is
         * written only when message is neither null nor empty, so readers must treat it as
         * optional. A JSONException goes to BitmapUtils.printError, and the intent is still
         * returned with whatever keys were added before the failure.
         */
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
                BitmapUtils.printError(e)
            }
            intent.putExtra("extra_oauth_result_json", oauthResultJson.toString())
            return intent
        }

        /**
         * Runs one FetchTask over the single URL from ByteReader.buildUrl, with a TaskCallback
         * built from reader and 6. The callback is assigned before execute, so it is in place
         * before the task can start. Each call creates and starts a separate task.
         */
        @JvmStatic
        fun runAsyncTask(reader: ByteReader) {
            val strArr: Array<String> = arrayOf<String>(ByteReader.buildUrl(""))
            val callback: TaskCallback = TaskCallback(reader, 6)

            val handler: FetchTask = FetchTask()
            handler.callback = callback
            handler.execute(*strArr)
        }

        /**
         * Chooses between handing load parameters to function and falling back to
         * loader.useOriginLoader. function is used only when the slot's extra object has load_type
         * equal to the expected string, function is non-null and context is non-null. Every other
         * combination, including a missing slot or extra object, ends in useOriginLoader. The
         * value returned by function.apply is ignored.
         */
        @JvmStatic
        fun loadGdtAdapter(
            context: Context?,
            mediationAdSlotValueSet: MediationAdSlotValueSet?,
            function: Function<SparseArray<Any?>, Any?>?,
            adnAdapterBaseFunction: AdnAdapterBaseFunction?,
            loader: h.h_2
        ) {
            val timeout = 20000
            // A missing or null load_type becomes an empty string, so it fails the comparison
            // instead of throwing; a value of another type would fail the String cast.
            val isEnableLoadPlugin =
                mediationAdSlotValueSet != null && mediationAdSlotValueSet.getExtraObject() != null && TextUtils.equals(
                    mediationAdSlotValueSet.getExtraObject()
                        .get("load_type") as String? ?: "", "load_plugin_gdt_adapter_v2"
                ) && function != null
            // canLog is true only for a Boolean true stored under load_can_log. A string or any
            // other type gives false.
            val canLog =
                mediationAdSlotValueSet != null && mediationAdSlotValueSet.getExtraObject() != null && mediationAdSlotValueSet.getExtraObject()
                    .get("load_can_log") is Boolean && mediationAdSlotValueSet.getExtraObject()
                    .get("load_can_log") as Boolean? == true
            // The shared flag is overwritten on every call, before the branch below, so the latest
            // call decides it even when that call falls back to the original loader.
            BitmapUtils.loadCanLog = canLog
            var loadedPlugin = false
            if (isEnableLoadPlugin) {
                // function is already known to be non-null here, so this check adds only the
                // context requirement; when it fails, loadedPlugin stays false and the fallback
                // runs.
                if (context != null && function != null) {
                    val extraParams = SparseArray<Any?>()
                    // -99999987 carries the 20000 timeout declared above, and -99999985 is put
                    // with an explicit null rather than left out.
                    extraParams.put(-99999987, timeout)
                    extraParams.put(-99999985, null)
                    // A bridge wrapper is replaced by its getBridge result before being stored;
                    // any other value, null included, is stored as given.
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
            // loadedPlugin is false whenever the enabled branch did not call function.apply, so
            // this one test covers both the disabled case and the missing-context case.
            if (!isEnableLoadPlugin || !loadedPlugin) {
                loader.useOriginLoader()
            }
        }

        /**
         * Adds a nanosecond adjustment to t after masking nanos to its low 30 bits. A masked value
         * of one billion or more leaves t unchanged, so only sub-second adjustments apply, and a
         * null t gives null. Example: 2^30 + 5 masks to 5 and adds 5 ns, while 1073741823 masks to
         * itself, exceeds 999999999 and returns t as is.
         */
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


        /**
         * Two values match when their d_3 arrays have equal length and every element of the first
         * pairs with a distinct element of the second under rdnSequencesEqual, in any order. Both
         * arrays are copied, so entries of the second can be nulled once matched without changing
         * the inputs. At least one element is required, because the first element of each is read
         * through [0]!!.
         */
        @JvmStatic
        fun pathsMatch(name1: X3.c, name2: X3.c): Boolean {
            if (name1.d_3.size != name2.d_3.size) {
                return false
            }
            val p1: Array<X3.b?> =
                name1.d_3.copyOf()
            val p2: Array<X3.b?> =
                name2.d_3.copyOf()
            val dnName1: X3.a_2? = p1[0]!!.h()
            val dnName2: X3.a_2? = p2[0]!!.h()
            // The search runs from the end of the second array only when both first elements yield
            // a non-null h() whose a values fail l; in every other case it runs from the start.
            // The direction changes which equal entry is consumed first.
            val noMatchingRDNs =
                dnName1 != null && dnName2 != null && !dnName1.a.l(
                    dnName2.a
                )
            for (i in p1.indices) {
                val entry: X3.b = p1[i]!!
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
                            // Clearing the matched slot marks it used. Example: first [x, x]
                            // against second [x, y] pairs the first x, then the second x finds
                            // only y and the result is false.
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

        /**
         * Compares byteCount bytes of a from aOffset with b from bOffset, returning false at the
         * first difference; bOffset comes before b in the parameter list. A byteCount of zero or
         * less returns true without reading either array. A range that runs past an array end
         * throws ArrayIndexOutOfBoundsException from the indexing rather than returning false.
         */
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

        /**
         * Suspends until the producer's channel closes or the coroutine is cancelled, then runs
         * block in either case. It must run in the producer's own coroutine: the Job in the
         * current context has to be the very scope object. Otherwise IllegalStateException is
         * thrown before any handler is registered and before block could run.
         */
        @JvmStatic
        suspend fun awaitClose2(
            scope: ProducerScope<*>,
            block: () -> Unit
        ) {
            if (coroutineContext[Job] !== scope) {
                throw IllegalStateException("awaitClose() can only be invoked from the producer context")
            }
            try {
                // invokeOnClose resumes the continuation when the channel closes. A channel
                // accepts only one close handler, so an earlier registration makes this call
                // throw. Cancellation ends the wait with CancellationException. The finally runs
                // block on every one of these paths.
                suspendCancellableCoroutine<Unit> { cont ->
                    scope.invokeOnClose { cont.resume(Unit) }
                }
            } finally {
                block()
            }
        }

        /**
         * Fills a new H1.p from fontMetrics by writing into its a dictionary under fixed v1.i_2
         * keys, through J for values that may be null and G for numbers. The average width under y
         * is computed from the glyph list rather than copied. The result's b field mirrors
         * fontMetrics.f, which is also written under J.
         */
        @JvmStatic
        fun createFontDictionary(fontMetrics: h1.b): H1.p {
            // The font counts as symbolic only when d equals the exact, case-sensitive text
            // FontSpecific.
            val isSymbolicFont = fontMetrics.d.equals("FontSpecific")
            val dictionary: H1.p = H1.p()
            dictionary.a.J(
                v1.i_2.e1,
                if (fontMetrics.a == null) null else v1.i_2.i(fontMetrics.a)
            )
            dictionary.a.J(
                v1.i_2.Z0,
                if (fontMetrics.b == null) null else v1.q_2(
                    fontMetrics.b
                )
            )
            // The two f calls take opposite booleans, so for any font exactly one of 32 and 4 is
            // passed true.
            dictionary.f(32, !isSymbolicFont)
            dictionary.f(4, isSymbolicFont)
            dictionary.a.J(
                v1.i_2.X0,
                C1.h_2(fontMetrics.c).a
            )
            dictionary.a.G(v1.i_2.A1, fontMetrics.k)
            dictionary.a.G(v1.i_2.r, fontMetrics.h)
            dictionary.a.G(v1.i_2.s0, fontMetrics.i)
            dictionary.a.G(v1.i_2.J, fontMetrics.f)
            dictionary.b = fontMetrics.f
            dictionary.a.G(v1.i_2.I3, fontMetrics.g)
            // Only glyphs with positive b count, so zero or negative entries neither add width nor
            // raise the count. Example: widths 500, 0 and 600 sum to 1100 over a count of 2, and
            // 550 is stored.
            var widthSum: Float = 0f
            var widthCount: Float = 0f
            for (glyph in fontMetrics.l as ArrayList<h1.a_2>) {
                if (glyph.b > 0f) {
                    widthSum += glyph.b
                    widthCount += 1f
                }
            }
            // With no positive widths the sum stays 0 and 0 is stored, avoiding 0 divided by 0,
            // which would give NaN.
            dictionary.a.G(
                v1.i_2.y,
                if (widthSum > 0f) widthSum / widthCount else 0f
            )
            dictionary.a.J(
                v1.i_2.W,
                if (fontMetrics.e == null) null else v1.q_2(fontMetrics.e)
            )
            // b3 is always written as 0, whatever fontMetrics holds.
            dictionary.a.G(v1.i_2.b3, 0f)
            return dictionary
        }

        /**
         * Walks recipientInfos.a, turns each element into zero or more d4.s objects built with
         * methodFactory and permissionChecker, and returns them together in a d4.t. Each element
         * is first brought to F3.t, then its a value is decoded into one of five recipient forms,
         * and each form maps to an output with its own identifier. An F3.j_2 adds one output per
         * entry of its e, and an F3.p failing the F3.a_2.O check adds none. Unexpected structure
         * throws and abandons the whole parse.
         */
        @JvmStatic
        fun parseRecipients(
            recipientInfos: C3.A_2,
            methodFactory: Z3.a_2,
            permissionChecker: A0.b
        ): d4.t {
            val out = ArrayList<d4.s>()
            var i = 0
            // recipientInfos.a is re-read on each pass, and the loop returns once i reaches its
            // size, so an empty array gives an empty d4.t.
            while (true) {
                val infos: Array<C3.f?> = recipientInfos.a
                if (i == infos.size) {
                    return d4.t(out)
                }
                val info: C3.f? = infos[i]
                val recipientInfo: F3.t
                // Elements already of type F3.t are used directly; C3.x and C3.N are wrapped by
                // the F3.t constructor; any other non-null type is rejected, with its class name
                // in the message.
                if (info != null && info !is F3.t) {
                    if (info is C3.x) {
                        recipientInfo = F3.t(info)
                    } else {
                        if (info !is C3.N) {
                            throw IllegalArgumentException(
                                "unknown object in factory: " + info.javaClass.name
                            )
                        }
                        recipientInfo = F3.t(info)
                    }
                } else {
                    recipientInfo = info as F3.t
                }

                val choice: C3.m_2? = recipientInfo.a
                val sequenceFactory: C3.E = C3.x.b_3
                // A tagged choice (C3.N) is decoded by its number c. Any other choice is used as
                // an F3.k_2 if it already is one, left null if null, or read as a plain sequence
                // into a new F3.k_2.
                val recipient: C3.m_2?
                if (choice is C3.N) {
                    // only context-specific tags 1 to 4 are accepted
                    if (choice.b != 128) {
                        throw IllegalStateException("unknown tag")
                    }
                    // Tag 1 builds F3.j_2, 2 builds F3.g, 3 builds F3.q_2 and 4 goes to F3.p.h;
                    // any other number throws. When sequenceFactory.d returns null for tags 1 to
                    // 3, the recipient is null and matches none of the branches below, so it adds
                    // no output.
                    recipient = when (choice.c) {
                        1 -> {
                            val seq = sequenceFactory.d(choice, false) as C3.x?
                            if (seq != null) {
                                val seq1: C3.x = C3.x.s(seq)
                                val keyAgree = F3.j_2()
                                keyAgree.a = seq1.t(0) as C3.l_2
                                // Element 1 must be a C3.N. Its p() value is used as is when
                                // already F3.l_2, wrapped when F3.e, or read through F3.e.h when
                                // C3.x. A C3.N answering r(0) or r(1) is rebuilt as below, and any
                                // other type throws.
                                val originatorObject: C3.m_2? = (seq1.t(1) as C3.N).p()
                                val originator: F3.l_2? =
                                    if (originatorObject != null && originatorObject !is F3.l_2) {
                                        if (originatorObject is F3.e) {
                                            F3.l_2(originatorObject)
                                        } else if (originatorObject !is C3.x) {
                                            // For r(0) the octets, when present, become a Z3.e
                                            // through r2.d.a and are rewrapped as C3.N(2, 128, 0,
                                            // ...). r(1) uses the same form with 1 and an F3.n_2
                                            // read from a sequence of at least two elements.
                                            if (originatorObject is C3.N && originatorObject.r(0)) {
                                                val keyIdOctets =
                                                    C3.q_2.b.d(originatorObject, false) as C3.q_2?
                                                val keyId: Z3.e? = if (keyIdOctets != null) {
                                                    val keyIdBytes: ByteArray = C3.q_2.q(keyIdOctets).a
                                                    val subjectKeyId = Z3.e()
                                                    subjectKeyId.a = r2.d.a(keyIdBytes)
                                                    subjectKeyId
                                                } else {
                                                    null
                                                }
                                                val result = F3.l_2()
                                                result.a = C3.N(2, 128, 0, keyId, 1)
                                                result
                                            } else if (originatorObject is C3.N && originatorObject.r(1)) {
                                                val keySeq = sequenceFactory.d(originatorObject, false) as C3.x
                                                val publicKey = F3.n_2()
                                                if (keySeq.size() < 2) {
                                                    throw IllegalArgumentException("expected sequence size of 2")
                                                }
                                                publicKey.a = Z3.a_2.h(keySeq.t(0))
                                                publicKey.b = keySeq.t(1) as C3.T
                                                val result = F3.l_2()
                                                result.a = C3.N(2, 128, 1, publicKey, 1)
                                                result
                                            } else {
                                                throw IllegalArgumentException(
                                                    "Invalid OriginatorIdentifierOrKey: " + originatorObject.javaClass.name
                                                )
                                            }
                                        } else {
                                            F3.l_2(F3.e.h(originatorObject))
                                        }
                                    } else {
                                        originatorObject as F3.l_2?
                                    }
                                keyAgree.b = originator
                                // Element 2 is optional. When it is tagged it fills c and pos
                                // moves on, so d and e come from elements 3 and 4 instead of 2 and
                                // 3.
                                var pos: Int = 2
                                if (seq1.t(2) is C3.N) {
                                    keyAgree.c = C3.q_2.p(seq1.t(2) as C3.N, true)
                                    pos++
                                }
                                keyAgree.d = Z3.a_2.h(seq1.t(pos))
                                keyAgree.e = seq1.t(pos + 1) as C3.x
                                keyAgree
                            } else {
                                null
                            }
                        }

                        2 -> {
                            // Unlike tags 1, 3 and 4, this call passes choice.s() to d instead of
                            // false.
                            val seq = sequenceFactory.d(choice, choice.s()) as C3.x?
                            if (seq != null) {
                                val seq1: C3.x = C3.x.s(seq)
                                val kek = F3.g()
                                kek.a = seq1.t(0) as C3.l_2
                                val kekIdObject: C3.f? = seq1.t(1)
                                // Element 0 of the identifier sequence fills a. With two elements,
                                // the second goes to b if it is a C3.j_2 and to c otherwise. With
                                // three, b and c come from elements 1 and 2, and any other size
                                // reaching the when throws.
                                val kekId: F3.f? = if (kekIdObject != null && kekIdObject !is F3.f) {
                                    if (kekIdObject !is C3.x) {
                                        throw IllegalArgumentException(
                                            "Invalid KEKIdentifier: " + kekIdObject.javaClass.name
                                        )
                                    }
                                    val identifier = F3.f()
                                    identifier.a = kekIdObject.t(0) as C3.q_2
                                    when (kekIdObject.size()) {
                                        1 -> {
                                        }

                                        2 -> {
                                            if (kekIdObject.t(1) is C3.j_2) {
                                                identifier.b = kekIdObject.t(1) as C3.j_2
                                            } else {
                                                identifier.c = F3.o_2.h(kekIdObject.t(1))
                                            }
                                        }

                                        3 -> {
                                            identifier.b = kekIdObject.t(1) as C3.j_2
                                            identifier.c = F3.o_2.h(kekIdObject.t(2))
                                        }

                                        else -> throw IllegalArgumentException("Invalid KEKIdentifier")
                                    }
                                    identifier
                                } else {
                                    kekIdObject as F3.f?
                                }
                                kek.b = kekId
                                kek.c = Z3.a_2.h(seq1.t(2))
                                kek.d = seq1.t(3) as C3.q_2
                                kek
                            } else {
                                null
                            }
                        }

                        3 -> {
                            val seq = sequenceFactory.d(choice, false) as C3.x?
                            if (seq != null) {
                                val pRI1: C3.x = C3.x.s(seq)
                                val pri = F3.q_2()
                                pri.a = pRI1.t(0) as C3.l_2
                                // Element 1 is optional. When tagged it fills b and pos2 moves on,
                                // so c and d come from elements 2 and 3; untagged, they come from
                                // 1 and 2. The post-increment in t(pos2++) reads c before stepping
                                // to d.
                                var pos2: Int = 1
                                if (pRI1.t(1) is C3.N) {
                                    pri.b = Z3.a_2(
                                        C3.x.r(
                                            pRI1.t(1) as C3.N,
                                            false
                                        )
                                    )
                                    pos2++
                                }
                                pri.c = Z3.a_2.h(pRI1.t(pos2++))
                                pri.d = pRI1.t(pos2) as C3.q_2
                                pri
                            } else {
                                null
                            }
                        }

                        4 -> F3.p.h(sequenceFactory.d(choice, false) as C3.x?)
                        else -> throw IllegalStateException("unknown tag")
                    }
                } else if (choice is F3.k_2) {
                    recipient = choice
                } else if (choice == null) {
                    recipient = null
                } else {
                    // An untagged non-null choice must be a sequence of at least four elements,
                    // read in order into a, into b through F3.s.i, into c through Z3.a_2.h, and
                    // into d.
                    val seq: C3.x = C3.x.s(choice)
                    val keyTrans = F3.k_2()
                    if (seq.size() < 4) {
                        throw IllegalArgumentException("expected sequence size of 4")
                    }
                    keyTrans.a = seq.t(0) as C3.l_2
                    keyTrans.b = F3.s.i(seq.t(1))
                    keyTrans.c = Z3.a_2.h(seq.t(2))
                    keyTrans.d = seq.t(3) as C3.q_2
                    recipient = keyTrans
                }

                // An F3.k_2 becomes a d4.m_2 built from its c. Its identifier holds the key-id
                // bytes when rid.a is tagged, and the issuer and serial number otherwise. The
                // identifier's first constructor argument differs by branch: 0 here, 4 for F3.p
                // and 2 for F3.j_2.
                if (recipient is F3.k_2) {
                    val keyTransInfo = d4.m_2(
                        recipient.c,
                        methodFactory,
                        permissionChecker
                    )
                    keyTransInfo.f = recipient
                    val rid: F3.s = recipient.b
                    val isKeyId = rid.a is C3.N
                    val ridValue: C3.m_2 = rid.h()
                    val recipientId: d4.l_2
                    if (isKeyId) {
                        val keyId: ByteArray = C3.q_2.q(ridValue).a
                        recipientId = d4.l_2(0, null, null, keyId)
                    } else {
                        val issuerSerial: F3.e = F3.e.h(ridValue)
                        val issuer: X3.c = issuerSerial.a
                        val serial: C3.l_2 = issuerSerial.b
                        // BigInteger(byte[]) reads serial.a as big-endian two's complement, so a
                        // first byte of 0x80 or above gives a negative number unless a zero byte
                        // comes before it.
                        recipientId = d4.l_2(0, issuer, BigInteger(serial.a), null)
                    }
                    keyTransInfo.a = recipientId
                    out.add(keyTransInfo)
                } else if (recipient is F3.p) {
                    val other: F3.p = F3.p.h(recipient)
                    // An output is produced only when the O check on other.a passes; otherwise
                    // this recipient is skipped without error. When it passes, b must be present,
                    // because params!! throws on null.
                    if (F3.a_2.O.l(other.a)) {
                        val paramsObject: C3.f? = other.b
                        val params: F3.h_2? = if (paramsObject is F3.h_2) {
                            paramsObject
                        } else if (paramsObject != null) {
                            F3.h_2(C3.x.s(paramsObject))
                        } else {
                            null
                        }
                        val otherInfo: d4.s = d4.i_2(
                            params!!.c,
                            methodFactory,
                            permissionChecker
                        )
                        val rid: F3.s = params.b
                        val isKeyId = rid.a is C3.N
                        val ridValue: C3.m_2 = rid.h()
                        val recipientId: d4.h_2
                        if (isKeyId) {
                            val keyId: ByteArray = C3.q_2.q(ridValue).a
                            recipientId = d4.h_2(4, null, null, keyId)
                        } else {
                            val issuerSerial: F3.e = F3.e.h(ridValue)
                            val issuer: X3.c = issuerSerial.a
                            val serial: C3.l_2 = issuerSerial.b
                            recipientId = d4.h_2(4, issuer, BigInteger(serial.a), null)
                        }
                        otherInfo.a = recipientId
                        out.add(otherInfo)
                    }
                } else if (recipient is F3.g) {
                    val kekInfo: d4.s = d4.g(
                        recipient.c,
                        methodFactory, permissionChecker
                    )
                    // The F3.g identifier is built only from the raw bytes reached through b.a.a;
                    // no issuer data is involved.
                    val kekId: ByteArray = recipient.b.a.a
                    kekInfo.a = d4.f(kekId)
                    out.add(kekInfo)
                } else if (recipient is F3.j_2) {
                    // Each entry of e yields its own output, and all of them are built from this
                    // recipient's single d; an empty e adds nothing.
                    val groupEncryptedKeys: C3.x = recipient.e
                    var j = 0
                    while (j < groupEncryptedKeys.size()) {
                        val keyObject: C3.f? = groupEncryptedKeys.t(j)
                        val encryptedKey: F3.r?
                        if (keyObject is F3.r) {
                            encryptedKey = keyObject
                        } else if (keyObject != null) {
                            val keySeq: C3.x = C3.x.s(keyObject)
                            val key = F3.r()
                            if (keySeq.size() < 2) {
                                throw IllegalArgumentException("expected sequence size of 2")
                            }
                            val ridObject: C3.f? = keySeq.t(0)
                            // An entry already of type F3.i_2 is used directly. A tagged entry
                            // must answer r(0), or the error names its tag through
                            // ByteReader.tagText; it is then decoded into an F3.u held in b. Any
                            // other entry is read as an F3.e held in a, so at most one of a and b
                            // is set.
                            val keyRid: F3.i_2?
                            if (ridObject != null && ridObject !is F3.i_2) {
                                if (ridObject is C3.N) {
                                    if (!ridObject.r(0)) {
                                        throw IllegalArgumentException(
                                            "Invalid KeyAgreeRecipientIdentifier tag: " + ByteReader.tagText(
                                                ridObject.b,
                                                ridObject.c
                                            )
                                        )
                                    }
                                    val ridSeq = sequenceFactory.d(ridObject, false) as C3.x?
                                    val keyIdentifier: F3.u?
                                    if (ridSeq != null) {
                                        val idSeq: C3.x = C3.x.s(ridSeq)
                                        val identifier = F3.u()
                                        identifier.a = C3.q_2.q(idSeq.t(0))
                                        when (idSeq.size()) {
                                            1 -> {
                                            }

                                            2 -> {
                                                if (idSeq.t(1) is C3.j_2) {
                                                    identifier.b = C3.j_2.s(idSeq.t(1))
                                                } else {
                                                    identifier.c = F3.o_2.h(idSeq.t(1))
                                                }
                                            }

                                            3 -> {
                                                identifier.b = C3.j_2.s(idSeq.t(1))
                                                identifier.c = F3.o_2.h(idSeq.t(2))
                                            }

                                            else -> throw IllegalArgumentException("Invalid RecipientKeyIdentifier")
                                        }
                                        keyIdentifier = identifier
                                    } else {
                                        keyIdentifier = null
                                    }
                                    val agreeRid = F3.i_2()
                                    agreeRid.a = null
                                    agreeRid.b = keyIdentifier
                                    keyRid = agreeRid
                                } else {
                                    val issuerSerial: F3.e = F3.e.h(ridObject)
                                    val agreeRid = F3.i_2()
                                    agreeRid.a = issuerSerial
                                    agreeRid.b = null
                                    keyRid = agreeRid
                                }
                            } else {
                                keyRid = ridObject as F3.i_2?
                            }
                            key.a = keyRid
                            key.b = keySeq.t(1) as C3.q_2
                            encryptedKey = key
                        } else {
                            encryptedKey = null
                        }
                        // The identifier prefers the issuer and serial in a. Only when a is null
                        // are the key-id bytes from b.a.a used, so b must be set in that case.
                        val agreeRid: F3.i_2 = encryptedKey!!.a
                        val issuerSerial: F3.e? = agreeRid.a
                        val recipientId: d4.j_2
                        if (issuerSerial != null) {
                            val serial: C3.l_2 = issuerSerial.b
                            val serialNumber = BigInteger(serial.a)
                            val issuer: X3.c = issuerSerial.a
                            recipientId = d4.j_2(2, issuer, serialNumber, null)
                        } else {
                            val subjectKeyIdentifier: ByteArray = agreeRid.b.a.a
                            recipientId = d4.j_2(2, null, null, subjectKeyIdentifier)
                        }
                        val agreeInfo: d4.s = d4.k_2(
                            recipient.d,
                            methodFactory,
                            permissionChecker
                        )
                        agreeInfo.a = recipientId
                        out.add(agreeInfo)
                        j++
                    }
                } else if (recipient is F3.q_2) {
                    // An F3.q_2 maps to a d4.q_2 built from its c, and its identifier is a d4.p
                    // that takes no values from the input.
                    val passwordInfo: d4.s = d4.q_2(
                        recipient.c,
                        methodFactory,
                        permissionChecker
                    )
                    passwordInfo.a = d4.p()
                    out.add(passwordInfo)
                }
                i++
            }
        }

        /**
         * Sends the largest window size of the Activity behind context, with the screen density,
         * to updater, whose a receives 0, width, height and density in that order. Nothing is sent
         * when unwrapping the context finds no Activity. updater must be a Z1.c, because it is
         * cast without a check.
         */
        @JvmStatic
        fun updateDisplayMetrics(context: Context, updater: q2.b) {
            val activity: Activity? = findActivity(context)
            if (activity != null) {
                // computeMaximumWindowMetrics gives the largest bounds the window could take
                // rather than its current size; the pixel width and height are converted to Float.
                val metrics: WindowMetrics =
                    WindowMetricsCalculator.getOrCreate()
                        .computeMaximumWindowMetrics(activity)
                (updater as Z1.c).a.updateDisplayMetrics(
                    0,
                    metrics.getBounds().width().toFloat(),
                    metrics.getBounds().height().toFloat(),
                    context.getResources().getDisplayMetrics().density
                )
            }
        }

        /**
         * Throws C3.i_2 naming both values when length exceeds limit; a length equal to limit
         * passes. Example: 11 against 10 throws, 10 against 10 does not.
         */
        @JvmStatic
        @Throws(C3.i_2::class)
        fun checkLength(length: Long, limit: Long) {
            if (length > limit) {
                throw C3.i_2(
                    "corrupted stream - out of bounds length found: " + length
                            + " > " + limit, 0
                )
            }
        }

        /**
         * Checks that offset and byteCount describe a range inside size. offset or byteCount is a
         * bitwise OR evaluated before the comparison; it is negative exactly when either value is
         * negative, so one test rejects both. Comparing size - offset with byteCount avoids the
         * overflow that offset + byteCount could cause. Example: size 10, offset 4 and byteCount 7
         * fails because 6 < 7, while byteCount 6 passes.
         */
        @JvmStatic
        fun checkOffsetCount(size: Long, offset: Long, byteCount: Long) {
            if (offset or byteCount < 0 || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        /**
         * Closes closeable without losing the primary failure. With no th, an exception from close
         * propagates; with th present, a close failure is attached to th as suppressed and not
         * rethrown. A null closeable does nothing.
         */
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

        /**
         * Clamps i into the inclusive range. A minimum equal to the maximum is allowed and returns
         * that value, while a minimum above the maximum throws. Example: 15 in 0..10 gives 10, and
         * -3 gives 0.
         */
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

        /**
         * Picks the charset in strict priority. A given defaultCharset always wins; otherwise utf8
         * selects g3.c.a; otherwise the Cp437 charset name is tried. If the runtime lacks that
         * name, the bytes are decoded with the platform default charset instead of failing.
         */
        @JvmStatic
        fun decodeBytes(data: ByteArray, utf8: Boolean, defaultCharset: Charset?): String {
            if (defaultCharset != null) {
                return String(data, defaultCharset)
            }
            if (utf8) {
                return String(data, g3.c.a)
            }
            return try {
                // The java.lang.String constructor takes a charset name and declares
                // UnsupportedEncodingException, which is what the catch below handles.
                java.lang.String(data, "Cp437").toString()
            } catch (unused: UnsupportedEncodingException) {
                String(data)
            }
        }

        /**
         * Unwraps ContextWrapper layers through baseContext until an Activity appears. A context
         * that is neither type, or a null base, gives null. Example: a wrapper around a wrapper
         * around an Activity resolves in two recursive steps.
         */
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

        /**
         * Falls back to g3.c.b when no charset is given; decodeBytes uses g3.c.a for its utf8
         * flag, so a round trip through both depends on what those two fields hold.
         */
        @JvmStatic
        fun encodeString(str: String, defaultCharset: Charset?): ByteArray {
            return if (defaultCharset == null) {
                str.toByteArray(g3.c.b)
            } else {
                str.toByteArray(defaultCharset)
            }
        }

        /**
         * Returns the boxed wrapper class for a primitive Java class and any other class
         * unchanged. Example: Int::class resolves to the primitive int, whose name selects
         * Integer. The KClass must implement ClassBasedDeclarationContainer, or the cast throws
         * ClassCastException.
         */
        @JvmStatic
        fun getJavaClass(kClass: KClass<*>): Class<*> {
            val javaClass: Class<*> = (kClass as ClassBasedDeclarationContainer).jClass
            if (!javaClass.isPrimitive()) {
                return javaClass
            }
            val name: String = javaClass.name
            // These are the names Class.getName returns for primitive types; void maps to Void,
            // and an unlisted name keeps the primitive class.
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

        /**
         * Counts how far the bytes from offset + start onward stay equal to the bytes distance
         * positions earlier, stopping at offset + length. The result is measured from offset, so
         * it includes start. Example: buf 7 7 7 7 3, offset 0, start 2, distance 1 and length 5
         * compares positions 2 and 3 as equal, stops at 4, and returns 4. distance must not exceed
         * offset + start, or the first comparison reads before index 0.
         */
        @JvmStatic
        fun commonPrefixLength(buf: ByteArray, offset: Int, distance: Int, start: Int, length: Int): Int {
            val end: Int = length + offset
            var index: Int = start + offset
            while (index < end && buf[index] == buf[index - distance]) {
                index++
            }
            return index - offset
        }

        /**
         * For each P1.f in operatorName.b, copies the named entries from the widget's appearance
         * resources into formResources, then collects field objects into arrayList. Names starting
         * with + are skipped with a log line. Only names that formResources.b does not already
         * resolve are copied, so existing entries win. map records the top-level fields created so
         * far, so a parent shared by several widgets is added once.
         */
        @JvmStatic
        fun addFontResources(
            form: E1.c,
            formResources: B1.i_2,
            arrayList: ArrayList<T1.f?>,
            operatorName: C1.a_2,
            map: HashMap<Any?, Any?>
        ) {

            for (annotation in operatorName.b as ArrayList<P1.a_2>) {
                if (annotation is P1.f) {
                    val appearance: L1.a_2? = annotation.c()

                    if (appearance != null) {
                        val widgetResources: B1.i_2? = appearance.d()
                        if (widgetResources != null) {
                            val fontDict: v1.d? = widgetResources.a.r(v1.i_2.W0)
                            for (name in if (fontDict == null) Collections.emptySet<v1.i_2>() else fontDict.c_3.keys) {
                                if (name.b_3.startsWith("+")) {
                                    Log.d(
                                        "PdfBox-Android",
                                        "font resource for widget was a subsetted font - ignored: " + name.b_3
                                    )
                                    continue
                                }
                                try {
                                    // formResources.b is checked first, so an existing entry is
                                    // never replaced; an IOException from either lookup skips only
                                    // this name.
                                    if (formResources.b(name) == null) {
                                        val obj: H1.o_2 = widgetResources
                                            .b(name)
                                        val formDict: v1.d = formResources.a
                                        var fonts: v1.d? = formDict.r(v1.i_2.W0)
                                        // The container under W0 is created and attached on first
                                        // use, so later names go into the same one.
                                        if (fonts == null) {
                                            fonts = v1.d()
                                            formDict.J(v1.i_2.W0, fonts)
                                        }
                                        fonts.I(name, obj)
                                        Log.d(
                                            "PdfBox-Android",
                                            "added font resource to AcroForm from widget for font name " + name.b_3
                                        )
                                    }
                                } catch (e: IOException) {
                                    Log.d(
                                        "PdfBox-Android",
                                        "unable to add font to AcroForm for font name " + name.b_3
                                    )

                                }
                            }
                        }
                    }

                    val annotationDict: v1.d = annotation.a
                    val apDict: v1.d? = annotationDict.r(v1.i_2.A2)

                    // Without an A2 entry, the annotation dictionary itself is turned into a field
                    // and added, even when createField returns null, since arrayList accepts
                    // nulls.
                    if (apDict == null) {
                        arrayList.add(
                            ByteReader.createField(
                                form,
                                annotationDict,
                                null
                            )
                        )
                    } else {
                        var stream: T1.f? = null
                        var current: v1.d? = apDict
                        // walk up to the topmost parent
                        while (current != null) {
                            if (!current.c_3.containsKey(v1.i_2.A2)) {
                                // Deduplication relies on stream.a() producing the same key that
                                // current.D(v1.i_2.l3) looks up; when map already holds a field
                                // for this top dictionary, nothing new is created.
                                if (map[current.D(v1.i_2.l3)] == null) {
                                    stream = ByteReader.createField(
                                        form,
                                        current,
                                        null
                                    )
                                    if (stream != null) {
                                        map[stream.a()] = stream
                                    }
                                }
                                break
                            }
                            current = current.r(v1.i_2.A2)
                        }
                        // Only a newly created top-level field is added; a parent already in map,
                        // or a null from createField, adds nothing.
                        if (stream != null) {
                            arrayList.add(stream)
                        }
                    }
                }
            }
        }


        /**
         * Reads a whole asset into a UTF-8 string, sizing the buffer from available(). Any
         * IOException, such as a missing asset, prints the stack trace and returns an empty
         * string.
         */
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
