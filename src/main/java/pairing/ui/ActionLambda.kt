/*
 * Dispatches one single-argument callback by actionId and casts owner and value to the types each
 * branch needs. Id 0 takes a page number for AnimatedView, id 1 takes a nullable Throwable for a
 * SyncPool, and any other id decodes UTF-8 bytes into a StringBuilder owner.
 */
package pairing.ui

import androidx.core.content.edit
import app.sync.ErrorResult
import app.sync.SyncPool

// Shared callback: 0 handles a page change in AnimatedView, 1 finishes a SyncPool, else appends decoded bytes
class ActionLambda(
    val owner: Any,
    val actionId: Int,
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (actionId) {
            0 -> {
                val page = (value as Number).toInt()
                val view = owner as AnimatedView
                view.updatePageIndicator(page)
                // The intro is marked seen the first time the last page shows: with 3 pages this
                // fires at page 2, and the flag stops the preference write from repeating.
                if (!view.introStepsSeen && page >= view.pager.pageCount - 1) {
                    view.introStepsSeen = true
                    view.preferences.edit {
                        putBoolean("intro_steps_seen", true)
                    }
                    view.updateIntroState()
                }
            }
            1 -> {
                val error = value as Throwable?
                val pool = owner as SyncPool
                if (error != null) {
                    pool.events.emit(ErrorResult(error))
                }
                if (pool.worker.isInitialized()) {
                    pool.worker.value.close()
                }
            }
            else -> {
                val str = String(value as ByteArray, Charsets.UTF_8)
                (owner as StringBuilder).append(str)
            }
        }
    }
}
