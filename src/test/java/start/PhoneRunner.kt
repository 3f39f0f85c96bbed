package start

import android.app.Application
import android.app.Instrumentation
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.android.internal.RoboMonitoringInstrumentation
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.ShadowProvider
import org.robolectric.internal.SandboxManager
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.lang.reflect.Method
import javax.inject.Named

/**
 * Boots the app as the phone does: the content providers the manifest declares are created
 * before Application.onCreate (Robolectric creates them only on first use unless asked), and each
 * test gets a fresh process (sandbox), so the app's singletons start anew as after a phone's launch.
 * The process is named after the package, as a phone names it (see [PhoneEnvironment]).
 */
class PhoneRunner(testClass: Class<*>) : RobolectricTestRunner(testClass, defaultInjector()
    .bind(AndroidSandbox.TestEnvironmentSpec::class.java, AndroidSandbox.TestEnvironmentSpec(PhoneEnvironment::class.java)).build()) {
    private var lastMethod: FrameworkMethod? = null

    override fun getSandbox(method: FrameworkMethod): AndroidSandbox {
        if (method != lastMethod) {
            lastMethod = method
            val manager = RobolectricTestRunner::class.java.getDeclaredField("sandboxManager").apply { isAccessible = true }.get(this)
            (SandboxManager::class.java.getDeclaredField("sandboxesByKey").apply { isAccessible = true }.get(manager) as MutableMap<*, *>).clear()
        }
        return super.getSandbox(method)
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/**
 * Robolectric leaves the app's ApplicationInfo.processName unset from API 28, and WorkManager then
 * takes the process for a secondary one and runs none of the app's work: the app's process is
 * named after its package before Application.onCreate, where the app enqueues its work.
 */
class PhoneEnvironment(@Named("runtimeSdk") runtimeSdk: Sdk, @Named("compileSdk") compileSdk: Sdk,
        shadowProviders: Array<ShadowProvider>, plugins: Array<TestEnvironmentLifecyclePlugin>)
    : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, plugins) {
    override fun pickInstrumentation(): Instrumentation = object : RoboMonitoringInstrumentation() {
        override fun callApplicationOnCreate(app: Application) {
            app.applicationInfo.processName = app.packageName
            super.callApplicationOnCreate(app)
        }
    }
}
