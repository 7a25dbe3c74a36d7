package com.galvolin.followersinsight

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkRequest
import androidx.work.impl.WorkManagerImpl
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
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(10)
    }
    return false
}

/** A WorkManager of this test's application; WorkManager keeps one per process otherwise. */
fun freshWorkManager(): WorkManagerImpl {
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
