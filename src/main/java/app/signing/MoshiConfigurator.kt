package app.signing

import app.payload.Event
import app.payload.EventEnvelope
import app.payload.EventType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import ir.metrix.messaging.CustomEvent
import ir.metrix.messaging.CustomParcelEvent
import ir.metrix.messaging.ParcelRevenue
import ir.metrix.messaging.Revenue
import ir.metrix.messaging.SessionStartEvent
import ir.metrix.messaging.SessionStartParcelEvent
import ir.metrix.messaging.SessionStopEvent
import ir.metrix.messaging.SessionStopParcelEvent
import ir.metrix.messaging.SystemEvent
import ir.metrix.messaging.SystemParcelEvent
import ir.metrix.utils.moshi.RuntimeJsonAdapterFactory
import java.lang.reflect.Type
import model.Envelope

object MoshiConfigurator : (Moshi.Builder) -> Unit {

    private fun createAdapter(
        type: Type,
        annotations: Set<Annotation>,
        moshi: Moshi,
    ): JsonAdapter<*>? {
        return when (type) {
            Envelope::class.java -> Envelope.Adapter(moshi)
            else -> null
        }
    }

    fun registerAdapters(builder: Moshi.Builder) {
        // Only Envelope gets a custom adapter here. Returning null lets Moshi try the next factory
        // for every other type.
        builder.add(JsonAdapter.Factory(::createAdapter))
        // Each event class is paired with its EventType string under the "type" JSON key. Labels
        // must stay distinct within one factory.
        with(RuntimeJsonAdapterFactory.b(Event::class.java, "type")) {
            c(SessionStartEvent::class.java, EventType.SESSION_START.toString())
            c(SessionStopEvent::class.java, EventType.SESSION_STOP.toString())
            c(CustomEvent::class.java, EventType.CUSTOM.toString())
            c(SystemEvent::class.java, EventType.METRIX_MESSAGE.toString())
            c(Revenue::class.java, EventType.REVENUE.toString())
            builder.add(this)
        }
        // The parcel forms reuse the same EventType labels as the events. A new EventType needs
        // its classes registered in both factories.
        with(RuntimeJsonAdapterFactory.b(EventEnvelope::class.java, "type")) {
            c(SessionStartParcelEvent::class.java, EventType.SESSION_START.toString())
            c(SessionStopParcelEvent::class.java, EventType.SESSION_STOP.toString())
            c(CustomParcelEvent::class.java, EventType.CUSTOM.toString())
            c(SystemParcelEvent::class.java, EventType.METRIX_MESSAGE.toString())
            c(ParcelRevenue::class.java, EventType.REVENUE.toString())
            builder.add(this)
        }
    }

    override fun invoke(builder: Moshi.Builder) {
        registerAdapters(builder)
    }
}
