package com.dranetec.sdk.models

/**
 * Payload of an Event; EventAdapter picks the class from the event's type.
 */
interface EventData
