package com.galvolin.followersinsight

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkRequest
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import org.junit.After
import org.junit.Before
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.pritador.instalib.InstalibSDK
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.instagram.InstagramServer
import java.lang.reflect.Type

val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts the Instagram stand-in and points instalib at it. */
fun startInstagram(): InstagramServer = InstagramServer.start().also { InstalibSDK.init(app) }

/** Runs the main looper until condition holds, while background threads work. */
fun idleUntil(condition: () -> Boolean): Boolean {
    repeat(2000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(10)
    }
    return false
}

/** A WorkManager of this test's application; WorkManager keeps one per process otherwise. */
fun freshWorkManager(): WorkManagerImpl {
    // as on a device, where WorkManager runs work only in the app's default process
    app.applicationInfo.processName = app.packageName
    // constraint trackers of this test's device, not an earlier one's
    Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    val configuration = Configuration.Builder().build()
    return WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor))
        .also { WorkManagerImpl.setDelegate(it) }
}

fun runWork(request: WorkRequest): WorkInfo {
    val workManager = WorkManagerImpl.getInstance(app)
    workManager.enqueue(request)
    lateinit var info: WorkInfo
    check(idleUntil { info = workManager.getWorkInfoById(request.id).get(); info.state.isFinished }) { "work did not finish: ${info.state}" }
    return info
}

fun <T> kept(key: String, type: Type): T? = InstalibSDK.repository.kept(key, type)

fun <T : View> View.firstOf(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).firstOf(type) } }

/** The app against the Instagram stand-in, with a fresh WorkManager. */
abstract class AppTest {
    lateinit var server: InstagramServer

    @Before
    fun startApp() {
        server = startInstagram()
        freshWorkManager()
    }

    @After
    fun stopApp() {
        // runs what the app posted, so that no static LiveData is left with a pending value
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }
}
