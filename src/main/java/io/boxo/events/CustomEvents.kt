/*
 * Forwards a mini app's custom event to the host's customEventListener along with the activity and
 * mini app. If no listener is set, the event is dropped.
 */
package io.boxo.events

import io.boxo.js.events.ICustomEvents
import io.boxo.js.params.CustomEvent
import io.boxo.ui.main.BoxoActivity
import io.boxo.ui.main.BoxoViewModel

internal class CustomEvents(
    private val activity: BoxoActivity,
    private val viewModel: BoxoViewModel,
) : ICustomEvents {
    override fun customEvent(customEvent: CustomEvent) {
        val miniapp = viewModel.miniapp
        miniapp.customEventListener?.handle(activity, miniapp, customEvent)
    }
}
