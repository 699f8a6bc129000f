/*
 * Describes how a BatteryStatus is read from a type-tagged binary format: the type id goes to
 * CustomTypeParser, and getFieldDeclarations ties each one-byte field id to the parser that reads
 * its value, the BatteryStatus property that holds it, and the builder setter that stores it.
 * Decoded values collect in a DeserializationBuilder, which gives a BatteryStatus once all seven
 * fields are set.
 */
package com.dranetec.coresdk.android.model.parser

import com.dranetec.coresdk.android.model.BatteryStatus

class BatteryStatusParser(
    private val booleanParser: BooleanParser,
    private val intParser: IntParser
) : CustomTypeParser<BatteryStatus, BatteryStatusParser.DeserializationBuilder>(BINARY_TYPE_BATTERY_STATUS.toUByte()) {

    /**
     * Each call returns a new builder with every field null, so no values carry over from one
     * object to the next.
     */
    override fun getDeserializationBuilder() = DeserializationBuilder()

    /**
     * The casts widen each parser and setter to Any so all seven entries fit one map type. Each
     * parser must produce the setter's parameter type: booleanParser is used for present, and
     * intParser for the other six. The map key repeats the Field's own id so a field can be looked
     * up by id.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getFieldDeclarations() = mapOf<UByte, Field<BatteryStatus, Any, DeserializationBuilder>>(
        BINARY_FIELD_LEVEL.toUByte() to
                Field(BINARY_FIELD_LEVEL.toUByte(), intParser as Parser<Any>, BatteryStatus::level,
                    DeserializationBuilder::withLevel as (DeserializationBuilder, Any) -> DeserializationBuilder),
        BINARY_FIELD_SCALE.toUByte() to
                Field(BINARY_FIELD_SCALE.toUByte(), intParser as Parser<Any>, BatteryStatus::scale,
                    DeserializationBuilder::withScale as (DeserializationBuilder, Any) -> DeserializationBuilder),
        BINARY_FIELD_CAPACITY.toUByte() to
                Field(BINARY_FIELD_CAPACITY.toUByte(), intParser as Parser<Any>, BatteryStatus::capacity,
                    DeserializationBuilder::withCapacity as (DeserializationBuilder, Any) -> DeserializationBuilder),
        BINARY_FIELD_PRESENT.toUByte() to
                Field(BINARY_FIELD_PRESENT.toUByte(), booleanParser as Parser<Any>, BatteryStatus::present,
                    DeserializationBuilder::withPresent as (DeserializationBuilder, Any) -> DeserializationBuilder),
        BINARY_FIELD_STATUS.toUByte() to
                Field(BINARY_FIELD_STATUS.toUByte(), intParser as Parser<Any>, BatteryStatus::status,
                    DeserializationBuilder::withStatus as (DeserializationBuilder, Any) -> DeserializationBuilder),
        BINARY_FIELD_PLUGGED.toUByte() to
                Field(BINARY_FIELD_PLUGGED.toUByte(), intParser as Parser<Any>, BatteryStatus::plugged,
                    DeserializationBuilder::withPlugged as (DeserializationBuilder, Any) -> DeserializationBuilder),
        BINARY_FIELD_HEALTH.toUByte() to
                Field(BINARY_FIELD_HEALTH.toUByte(), intParser as Parser<Any>, BatteryStatus::health,
                    DeserializationBuilder::withHealth as (DeserializationBuilder, Any) -> DeserializationBuilder)
    )

    /**
     * Collected values are held in private mutable vars. Because this is a data class, equals
     * compares the values gathered so far.
     */
    data class DeserializationBuilder(
        private var level: Int? = null,
        private var scale: Int? = null,
        private var capacity: Int? = null,
        private var present: Boolean? = null,
        private var status: Int? = null,
        private var plugged: Int? = null,
        private var health: Int? = null
    ) : com.dranetec.coresdk.android.model.parser.DeserializationBuilder<BatteryStatus> {

        // apply returns the builder itself, so setters can be chained and match the (builder, Any)
        // -> builder shape used in the field map.
        fun withLevel(level: Int) = apply { this.level = level }

        fun withScale(scale: Int) = apply { this.scale = scale }

        fun withCapacity(capacity: Int) = apply { this.capacity = capacity }

        fun withPresent(present: Boolean) = apply { this.present = present }

        fun withStatus(status: Int) = apply { this.status = status }

        fun withPlugged(plugged: Int) = apply { this.plugged = plugged }

        fun withHealth(health: Int) = apply { this.health = health }

        // Returns null when any field has not been set
        override fun build() = try {
            // Each !! throws NullPointerException on an unset field. For example, if health never
            // arrives, build yields null even though the other six fields were set.
            BatteryStatus(
                level!!,
                scale!!,
                capacity!!,
                present!!,
                status!!,
                plugged!!,
                health!!
            )
        } catch (e: NullPointerException) {
            null
        }
    }

    /**
     * The field ids 1 to 7 are stored as Byte and converted to UByte for map keys. They must stay
     * distinct, since mapOf keeps only the last entry for a repeated key.
     */
    companion object {
        const val BINARY_FIELD_LEVEL = 0x01.toByte()
        const val BINARY_FIELD_SCALE = 0x02.toByte()
        const val BINARY_FIELD_CAPACITY = 0x03.toByte()
        const val BINARY_FIELD_PRESENT = 0x04.toByte()
        const val BINARY_FIELD_STATUS = 0x05.toByte()
        const val BINARY_FIELD_PLUGGED = 0x06.toByte()
        const val BINARY_FIELD_HEALTH = 0x07.toByte()
    }
}
