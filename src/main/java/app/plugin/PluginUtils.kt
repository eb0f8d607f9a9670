/*
 * Runs Umeng's start-up in a fixed order: pre-init at most once, the policy grant on every call,
 * then encryption and init at most once. The flags hold that state for the process, and the
 * method's lock stops two callers from doing a step twice.
 */
package app.plugin

import android.content.Context
import com.umeng.commonsdk.UMConfigure

/**
 * Umeng's pre-init, policy grant and init, which PluginCallHandler runs once consent is stored.
 */
object PluginUtils {
    @JvmField
    var preInitDone = false

    @JvmField
    var initDone = false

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
}
