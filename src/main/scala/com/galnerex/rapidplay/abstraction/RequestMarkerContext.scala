package com.galnerex.rapidplay.abstraction

import org.slf4j.MarkerFactory
import play.api.MarkerContext
import play.api.mvc.RequestHeader

/**
 * Turns the request in scope into a MarkerContext naming it, so log lines can be traced to their
 * request.
 */
trait RequestMarkerContext {
  implicit def requestHeaderToMarkerContext(implicit request: RequestHeader): MarkerContext =
    MarkerContext(MarkerFactory.getDetachedMarker(s"${request.id} ${request.method} ${request.uri}"))
}
