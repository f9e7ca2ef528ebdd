/*
 * Builds Play actions that find the caller from a JWT session, wrap the request in a RapidRequest
 * with an optional UserSession, and run the controller block. The token comes from the request's
 * own JWT session, or else from the Authorization cookie. When the token holds a userId, the
 * block's result gets a newly generated JWT session. Responses to GET and HEAD then also get a
 * Cache-Control max-age header.
 */
package com.galnerex.rapidplay.abstraction

import java.time.Clock
import java.util.UUID

import javax.inject.{ Inject, Provider }
import com.galnerex.rapidplay.builtin.auth.Model
import com.galnerex.rapidplay.enums._
import com.galnerex.rapidplay.utils._
import com.galnerex.rapidplay.definitions._
import pdi.jwt.JwtSession
import pdi.jwt.JwtSession._
import play.api.mvc._
import play.api.{ Application, Configuration, Logger, MarkerContext }
import play.api.i18n.MessagesApi
import play.api.http.HttpVerbs
import play.api.libs.json.Json

import scala.concurrent.{ ExecutionContext, Future }

class RapidActionBuilder @Inject() (messagesApi: MessagesApi,
                                    playBodyParsers: PlayBodyParsers,
                                    defaultActionBuilder: DefaultActionBuilder,
                                    configuration: Configuration,
                                    model: Model,
                                    app: Provider[Application])(implicit val executionContext: ExecutionContext)
  extends ActionBuilder[RapidRequest, AnyContent]
  with RequestMarkerContext
  with HttpVerbs {

  type RapidRequestBlock[A] = RapidRequest[A] => Future[Result]

  override val parser: BodyParser[AnyContent] = playBodyParsers.anyContent

  private val logger = Logger(this.getClass)

  private implicit val conf: Configuration = configuration
  private implicit val clock: Clock = Clock.systemUTC()

  /**
   * Replies with Unauthorized and an ApplicationResult JSON body whose success flag is false and
   * whose message is the given text.
   */
  def notLoggedIn[A](req: Request[A], message: String = "Do login first"): Future[Result] = {
    Future.successful(Results.Unauthorized(Json.toJson(ApplicationResult(false, message = Some(message), status = 403))))
  }

  override def invokeBlock[A](request: Request[A], block: RapidRequestBlock[A]): Future[Result] = {
    implicit val markerContext: MarkerContext = requestHeaderToMarkerContext(request)
    logger.trace(s"invokeBlock: ")

    var token = request.jwtSession
    // fall back to the token stored in the Authorization cookie
    if ((token.equals(null) || !token.getAs[UUID]("userId").isDefined) && request.cookies.get("Authorization").isDefined) token = JwtSession.deserialize(request.cookies.get("Authorization").get.value)

    if (token.equals(null)) {
      notLoggedIn(request, "Login token not found")
    } else {

      // A token without a userId is not rejected: the block still runs, with user set to None.
      val resultFuture = token.getAs[UUID]("userId") match {
        case Some(userId) => {
          // An authenticated user gets LoginProvider.Email and two roles, the $Authenticated role
          // and a per-user role, for example "User" followed by the UUID.
          block(new RapidRequest(Some(UserSession(userId, LoginProvider.Email, Set(UserRole.$Authenticated.toString, s"User$userId"))), request, messagesApi)).map { result =>
            // Every authenticated response carries a fresh token built from the
            // application.apiHost setting and the userId.
            result.withJwtSession(jwt.generate(configuration.get[String]("application.apiHost"), userId))
          }
        }
        case None => {
          block(new RapidRequest(None, request, messagesApi))
        }
      }

      // Applied after either branch's future completes, so anonymous GET and HEAD responses get
      // the header too.
      resultFuture.map { result =>
        if (request.method == GET || request.method == HEAD) {

          result
            .withHeaders("Cache-Control" -> "max-age=100")

        } else {
          result
        }
      }
    }
  }

}
