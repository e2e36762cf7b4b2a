// Stand-in for Anko commons (not served): doAsync, doAsyncResult, uiThread and AnkoAsyncContext,
// written from the app's callers only.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.Fragment
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The receiver of a background task, held weakly so that a task does not keep a closed screen
 * alive.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor = Executors.newCachedThreadPool { task ->
    Thread(task, "anko-async").apply { isDaemon = true }
}

/** An Activity receiver counts while it is not finishing, a Fragment receiver while it is added. */
private fun isAlive(receiver: Any?): Boolean = when (receiver) {
    null -> false
    is Activity -> !receiver.isFinishing
    is Fragment -> receiver.isAdded
    else -> true
}

/**
 * Runs [f] on the main thread with the receiver, unless the receiver is gone, or is an Activity
 * that is finishing or a Fragment that is no longer added. Returns false when it is skipped.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get()
    if (!isAlive(receiver)) return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(receiver as T)
    } else {
        Handler(Looper.getMainLooper()).post { if (isAlive(receiver)) f(receiver as T) }
    }
    return true
}

/**
 * Runs [task] on a background thread. An exception goes to [exceptionHandler] when one is given,
 * else it is logged. The receiver is held while its task runs (a task started from another task
 * has that task's context as receiver, which nothing else holds).
 */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) exceptionHandler(t) else Log.e("doAsync", "Background task failed", t)
        } finally {
            Reference.reachabilityFence(this)
        }
    }
}

/**
 * Runs [task] on a background thread and gives the Future of its value. An exception also goes to
 * [exceptionHandler] when one is given, and Future.get() throws it.
 */
fun <T, R> T.doAsyncResult(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> R): Future<R> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<R> {
        try {
            context.task()
        } catch (t: Throwable) {
            exceptionHandler?.invoke(t)
            throw t
        } finally {
            Reference.reachabilityFence(this)
        }
    }
}
