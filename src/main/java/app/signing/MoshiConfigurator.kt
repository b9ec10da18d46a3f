/*
 * Registers Moshi adapters: a factory that serves Envelope, and two polymorphic adapters that
 * choose the concrete event class from a "type" JSON field. The object acts as a Moshi.Builder
 * configuration function, and invoke simply delegates to registerAdapters.
 */
package app.signing

import app.payload.Event
import app.payload.EventEnvelope
import app.payload.EventType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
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
import app.parcel.Envelope
import java.lang.reflect.Type

object MoshiConfigurator : (Moshi.Builder) -> Unit {

    /**
     * Returns null for every type except Envelope, so Moshi moves on to its other factories.
     */
    private fun createAdapter(
        type: Type,
        annotations: Set<Annotation>,
        moshi: Moshi,
    ): JsonAdapter<*>? {
        // This is an exact class match, so subclasses of Envelope are not served by this factory.
        return when (type) {
            Envelope::class.java -> Envelope.Adapter(moshi)
            else -> null
        }
    }

    fun registerAdapters(builder: Moshi.Builder) {
        builder.add(JsonAdapter.Factory(::createAdapter))
        // Event subclasses are labelled by EventType strings; a Revenue is written with "type" set
        // to REVENUE's string. With no default set, an unknown label fails decoding.
        builder.add(PolymorphicJsonAdapterFactory.of(Event::class.java, "type")
            .withSubtype(SessionStartEvent::class.java, EventType.SESSION_START.toString())
            .withSubtype(SessionStopEvent::class.java, EventType.SESSION_STOP.toString())
            .withSubtype(CustomEvent::class.java, EventType.CUSTOM.toString())
            .withSubtype(SystemEvent::class.java, EventType.SYSTEM.toString())
            .withSubtype(Revenue::class.java, EventType.REVENUE.toString()))
        // The parcel classes reuse the same labels, so the declared target type, Event or
        // EventEnvelope, decides which class a label maps to.
        builder.add(PolymorphicJsonAdapterFactory.of(EventEnvelope::class.java, "type")
            .withSubtype(SessionStartParcelEvent::class.java, EventType.SESSION_START.toString())
            .withSubtype(SessionStopParcelEvent::class.java, EventType.SESSION_STOP.toString())
            .withSubtype(CustomParcelEvent::class.java, EventType.CUSTOM.toString())
            .withSubtype(SystemParcelEvent::class.java, EventType.SYSTEM.toString())
            .withSubtype(ParcelRevenue::class.java, EventType.REVENUE.toString()))
    }

    override fun invoke(builder: Moshi.Builder) {
        registerAdapters(builder)
    }
}
