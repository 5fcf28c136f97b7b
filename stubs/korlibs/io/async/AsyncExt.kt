// Stand-in for korlibs.io.async.asyncAsap (korio, not served here): starts the block right away in this scope.
package korlibs.io.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext

fun <T> CoroutineScope.asyncAsap(context: CoroutineContext = this.coroutineContext, callback: suspend () -> T): Deferred<T> =
    async(context, start = CoroutineStart.UNDISPATCHED) { callback() }
