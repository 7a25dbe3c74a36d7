// Stand-in for an event-bus library (not served): one LiveData channel per key.
package events.live.bus

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class LiveEventBus private constructor() {

    private val channels = HashMap<String, MutableLiveData<LiveEvent>>()

    private fun channel(key: String) = synchronized(channels) { channels.getOrPut(key) { MutableLiveData() } }

    fun observe(key: String, owner: LifecycleOwner, observer: Observer<LiveEvent>) = channel(key).observe(owner, observer)

    fun post(key: String, event: LiveEvent) = channel(key).postValue(event)

    companion object {
        val instance = LiveEventBus()
    }
}

// An event whose handler runs once, however many observers see it.
class LiveEvent(val data: Any? = null) {
    private var handled = false

    fun handle(handler: (Any?) -> Unit) {
        if (!handled) {
            handled = true
            handler(data)
        }
    }
}
