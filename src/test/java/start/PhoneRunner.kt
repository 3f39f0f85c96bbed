package start

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.SandboxManager
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Boots the app as the phone does: the content providers the manifest declares are created
 * before Application.onCreate (Robolectric creates them only on first use unless asked), and each
 * test gets a fresh process (sandbox), so the app's singletons start anew as after a phone's launch.
 */
class PhoneRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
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
