/*
 * Request wrapper that carries the optional UserSession and the MessagesApi used for localized
 * messages.
 */
package com.galnerex.rapidplay.abstraction

import play.api.i18n.MessagesApi
import play.api.mvc._

class RapidRequest[A](val user: Option[UserSession[_]],
                      val request: Request[A],
                      val messagesApi: MessagesApi) extends WrappedRequest[A](request) with RapidRequestHeader
