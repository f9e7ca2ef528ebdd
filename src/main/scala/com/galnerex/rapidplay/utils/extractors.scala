/*
 * Parses UUID path segments so that routing patterns can match them directly.
 */
package com.galnerex.rapidplay.utils

import java.util.UUID

import play.api.mvc.PathBindable
import play.api.routing.sird.PathBindableExtractor

object extractors {

    implicit object bindableUUID extends PathBindable.Parsing[UUID] (
        UUID.fromString(_),
        _.toString,
        (key: String, e: Exception) => s"$key is not a valid UUID"
    )

    /**
     * Picks up bindableUUID implicitly, so a segment that fails to parse does not match.
     */
    val uuid = new PathBindableExtractor[UUID]()

}
