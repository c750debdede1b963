/*
 * Lets JavaScript pick one local image through the system content picker and get back the string
 * AvatarImage.encode makes from it. A pick call creates a Session on the main queue, the activity
 * result comes back to receive on the main looper, the file is read and encoded on a single worker
 * thread, and finish settles the promise. Only one Session is pending at a time. lock guards
 * pending, destroyed and each Session's promise and input.
 */
package expo.modules.jingweiavatar

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class PellezoAvatarModule : Module() {
  private class Session(
    val requestCode: Int,
    var promise: Promise?
  ) {
    /**
     * Set when a result is accepted, so a repeated result for the same request code is ignored.
     */
    var processing = false
    val cancellation = CancellationSignal()
    /**
     * Stream the worker is reading, so clear() can close it and abort the encode.
     */
    var input: InputStream? = null
  }

  private val lock = Any()
  private val main = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor()

  private var pending: Session? = null
  private var destroyed = false

  override fun definition() = ModuleDefinition {
    Name("PellezoAvatar")

    AsyncFunction("pick") { promise: Promise ->
      begin(promise)
    }.runOnQueue(Queues.MAIN)

    OnActivityResult { _, payload ->
      main.post {
        // Handled on the main looper, the same thread that pick runs on.
        receive(payload.requestCode, payload.resultCode, payload.data)
      }
    }

    OnActivityDestroys {
      // Rejects the pending pick but leaves the module usable for later picks.
      clear(permanent = false)
    }

    OnDestroy {
      // Marks the module destroyed for good, so every later pick is rejected, and stops the
      // worker.
      clear(permanent = true)
    }
  }

  private fun begin(promise: Promise) {
    val activity = appContext.currentActivity
    if (activity == null || activity.isFinishing || activity.isDestroyed) {
      reject(promise)
      return
    }

    val session = synchronized(lock) {
      // A second pick while one is pending is rejected rather than replacing the first.
      if (destroyed || pending != null) {
        null
      } else {
        val code = nextRequestCode.getAndIncrement()
        // The shared counter grows by one for each started session. Once it passes 0xffff, every
        // later pick is rejected.
        if (code > 0xffff) {
          null
        } else {
          Session(code, promise).also { pending = it }
        }
      }
    }
    if (session == null) {
      reject(promise)
      return
    }

    try {
      activity.startActivityForResult(
        Intent(Intent.ACTION_GET_CONTENT).apply {
          type = "image/*"
          addCategory(Intent.CATEGORY_OPENABLE)
          putExtra(Intent.EXTRA_LOCAL_ONLY, true)
          putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        },
        session.requestCode
      )
    } catch (e: Exception) {
      // finish does nothing if clear() already took this session.
      finish(session, failed = true)
    }
  }

  private fun receive(requestCode: Int, resultCode: Int, data: Intent?) {
    val session = synchronized(lock) {
      val current = pending
      if (
        current == null ||
        destroyed ||
        current.requestCode != requestCode ||
        current.processing
      ) {
        null
      } else {
        current.processing = true
        current
      }
    } ?: return

    // A cancelled picker resolves with null rather than rejecting.
    if (resultCode != Activity.RESULT_OK) {
      finish(session)
      return
    }

    val uri = data?.data
    val resolver = appContext.reactContext?.contentResolver
    // Only content URIs are read. Any other scheme, or a missing uri or resolver, rejects.
    if (uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT || resolver == null) {
      finish(session, failed = true)
      return
    }

    try {
      worker.execute {
        // Skips the read if the session was cleared while it was queued.
        if (!isCurrent(session)) return@execute
        val encoded = try {
          resolver.openAssetFileDescriptor(
            uri,
            "r",
            session.cancellation
          )?.use { descriptor ->
            descriptor.createInputStream().use { stream ->
              // Exposed on the session so clear() can close it and abort the read
              val allowed = synchronized(lock) {
                // Checked under the lock, so clear() either finds this stream and closes it, or
                // has already run and the read is skipped.
                if (destroyed || pending !== session) {
                  false
                } else {
                  session.input = stream
                  true
                }
              }
              if (!allowed) {
                null
              } else {
                try {
                  AvatarImage.encode(stream)
                } finally {
                  synchronized(lock) { session.input = null }
                }
              }
            }
          }
        } catch (e: Exception) {
          // An aborted read or a failed decode, including running out of memory, yields null.
          // finish then rejects unless the promise was already settled.
          null
        } catch (e: OutOfMemoryError) {
          null
        }

        main.post {
          finish(session, encoded, failed = encoded == null)
        }
      }
    } catch (e: Exception) {
      // execute throws once shutdownNow has stopped the worker.
      finish(session, failed = true)
    }
  }

  private fun isCurrent(session: Session): Boolean =
    synchronized(lock) { !destroyed && pending === session }

  private fun finish(session: Session, value: String? = null, failed: Boolean = false) {
    synchronized(lock) {
      if (destroyed || pending !== session) return
      // Taking the promise under the lock ensures each promise is settled at most once.
      val promise = session.promise ?: return
      session.promise = null
      pending = null
      if (failed) {
        reject(promise)
      } else {
        promise.resolve(value)
      }
    }
  }

  private fun clear(permanent: Boolean) {
    val cancellation: CancellationSignal?
    val input: InputStream?
    synchronized(lock) {
      if (permanent) destroyed = true
      val active = pending
      pending = null
      val activePromise = active?.promise
      if (active != null) active.promise = null
      input = active?.input
      if (active != null) active.input = null
      cancellation = active?.cancellation
      if (activePromise != null) {
        // The rejection runs later on the main looper, not while the lock is held.
        main.post { reject(activePromise) }
      }
    }
    // Cancelling and closing happen outside the lock and ignore errors. They interrupt a worker
    // blocked in openAssetFileDescriptor or encode.
    try { cancellation?.cancel() } catch (e: Exception) {}
    try { input?.close() } catch (e: Exception) {}
    if (permanent) worker.shutdownNow()
  }

  private fun reject(promise: Promise) {
    promise.reject(
      "ERR_AVATAR_UNAVAILABLE",
      "Unable to choose a profile photo",
      null
    )
  }

  private companion object {
    val nextRequestCode = AtomicInteger(0x4A00)
  }
}
