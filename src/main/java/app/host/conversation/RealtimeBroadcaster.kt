package app.host.conversation

import app.shared.contracts.events.EventEnvelope

/** The host's event channel to its clients; the caller hands it in. */
fun interface RealtimeBroadcaster {
    fun broadcast(event: EventEnvelope)
}
