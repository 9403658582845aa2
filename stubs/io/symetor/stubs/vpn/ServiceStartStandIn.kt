// Stand-in for what Android does when an app starts or stops one of its own services, which
// Robolectric only records: startService/startForegroundService create the service (once) and
// deliver the intent to onStartCommand, stopService and a stopSelf from onStartCommand destroy it.
// As on a device, this happens later on the main thread; a new application starts with none running.
package io.symetor.stubs.vpn

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

@Implements(className = ShadowContextImpl.CLASS_NAME)
class ServiceStartStandIn : ShadowContextImpl() {
    @Implementation
    override fun startService(service: Intent): ComponentName? =
        super.startService(service).also { deliver(service) }

    @Implementation
    override fun startForegroundService(service: Intent): ComponentName? =
        super.startForegroundService(service).also { deliver(service) }

    @Implementation
    override fun stopService(name: Intent): Boolean =
        super.stopService(name).also { serviceClass(name)?.let { cls -> mainThread.post { destroy(cls) } } }

    private fun deliver(intent: Intent) {
        val cls = serviceClass(intent) ?: return
        val copy = Intent(intent)
        mainThread.post {
            val app = RuntimeEnvironment.getApplication()
            if (app !== application) {
                application = app
                running.clear()
            }
            val controller = running.getOrPut(cls) { Robolectric.buildService(cls, copy).create() }
            controller.withIntent(copy).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) destroy(cls)
        }
    }

    private fun serviceClass(intent: Intent): Class<out Service>? {
        val name = intent.component?.className ?: return null
        val cls = runCatching { Class.forName(name) }.getOrNull() ?: return null
        return if (Service::class.java.isAssignableFrom(cls)) cls.asSubclass(Service::class.java) else null
    }

    private companion object {
        val mainThread: Handler get() = Handler(Looper.getMainLooper())
        val running = HashMap<Class<out Service>, ServiceController<out Service>>()
        var application: Application? = null
        var startId = 0

        fun destroy(cls: Class<out Service>) {
            running.remove(cls)?.destroy()
        }
    }
}
