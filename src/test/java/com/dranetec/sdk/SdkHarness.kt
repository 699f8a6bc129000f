package com.dranetec.sdk

import android.app.ActivityManager
import android.content.ComponentName
import android.content.pm.PackageInfo
import android.os.Looper
import com.dranetec.sdk.persistence.database.DBHelper
import com.dranetec.sdk.service.DraneTecSDKService
import com.dranetec.sdk.utils.DraneTecInitProvider
import com.dranetec.sdk.utils.Injector
import com.dranetec.stub.ApiServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/**
 * The SDK's host in tests: an app process under Robolectric that creates the SDK's init provider at
 * start, runs the services the SDK starts, and an API server stand-in on a free local port.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkHarness {
    protected val key = "pk_test"
    protected lateinit var server: ApiServer
    protected val app get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<DraneTecSDKService>? = null
    private var startId = 0

    @Before
    fun startHost() {
        server = ApiServer(0, key)
        startProcess()
    }

    /** A new process: the SDK's singletons start empty, and Android creates its init provider. */
    private fun startProcess() {
        listOf(DraneTec::class.java to "sInstance", DraneTec::class.java to "sAccountKey",
            CoreSDKProvider::class.java to "sInstance", DBHelper::class.java to "sInstance",
            Injector::class.java to "accountScope", EventBus::class.java to "defaultInstance")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        DraneTecSDKService::class.java.getDeclaredField("LAUNCHER").apply { isAccessible = true }.get(null).let {
            it.javaClass.getDeclaredField("isTaskExecuted").apply { isAccessible = true }.set(it, false)
        }
        // A device with Google Play services.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; versionName = "24.1" })
        Robolectric.setupContentProvider(DraneTecInitProvider::class.java, "com.dranetec.sdk.dranetecinitprovider")
    }

    @After
    fun stopHost() = server.stop()

    protected fun sdk(key: String = this.key): DraneTec =
        DraneTec.getInstance(key, Config.Builder().baseApiUrl(server.baseUrl()).build())

    protected fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Runs the main looper and, unless [services] is false, the SDK's service until [done] holds. */
    protected fun waitFor(what: String, timeoutMs: Long = 15_000, services: Boolean = true, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            if (services) runServices()
            Thread.sleep(20)
        }
    }

    protected val serviceRunning get() = service != null

    /** Whether the SDK logged a line under [tag] that starts with [message] (needs its debug logging). */
    protected fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { it.msg.startsWith(message) }

    /** Android's part: delivers the intents the SDK starts its service with, and ends it once it stops itself. */
    private fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(DraneTecSDKService::class.java, intent).create()
                .also { service = it; listRunning(true) }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        // Android ignores a stopSelf(id) once a later start has come in.
        service?.let { shadowOf(it.get()) }?.takeIf { it.isStoppedBySelf && it.stopSelfId != 0 && it.stopSelfId != startId }?.let {
            ReflectionHelpers.setField(it, "selfStopped", false)
            ReflectionHelpers.setField(it, "stopSelfId", 0)
        }
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
            listRunning(false)
        }
    }

    private fun listRunning(running: Boolean) {
        val info = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, DraneTecSDKService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(if (running) listOf(info) else emptyList())
    }

    /** Android's part at a reboot: the process and its service end, and the SDK starts as in a new process, same server. */
    protected fun reboot() {
        service = null
        listRunning(false)
        startProcess()
    }
}
