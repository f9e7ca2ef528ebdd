/*
 * Handles authentication for callers without a logged-in user: JSON login that returns a JWT
 * session header, form login that sets cookies and redirects, cookie logout, and a two-step
 * password reset. The login, cookieLogin, reset and forgot handlers first check request.user and
 * answer BadRequest when someone is already logged in. User lookups go through the injected
 * repository using JSON query objects. The forgot handler emails a serialized JWT for the user's
 * id, and reset deserializes that token, reads its userId claim and compares it with the account
 * found by email before setting the new password.
 */
package com.galnerex.rapidplay.builtin.auth

import java.time.Clock
import java.util.UUID
import javax.inject.Inject
import com.galnerex.rapidplay.abstraction.RapidRequest
import play.api.libs.json.Json
import scala.concurrent.Future
import play.api.mvc.Result
import play.api.mvc.Results
import scala.concurrent.ExecutionContext.Implicits.global
import com.galnerex.rapidplay.utils.jwt
import com.galnerex.rapidplay.utils.Email
import pdi.jwt.JwtSession
import pdi.jwt.JwtSession._
import play.api.mvc.Cookie
import play.api.Configuration
import play.api.data.Form
import play.api.data.FormBinding.Implicits._
import play.api.data.Forms._
import com.galnerex.rapidplay.definitions.ApplicationResult
import play.api.libs.json.JsSuccess
import play.api.mvc.AnyContent
import play.api.libs.json.JsError
import play.api.mvc.DiscardingCookie
import play.api.libs.json.JsObject
import com.galnerex.rapidplay.utils.SendgridEmail

class Model @Inject() (repository: RepositoryImpl)(implicit configuration: Configuration) {

  /**
   * The implicit UTC clock and the injected Configuration are what pdi JwtSession calls such as
   * withJwtSession and deserialize pick up for their time claims and settings.
   */
  private implicit val clock: Clock = Clock.systemUTC()

  def getLoggedInUser(id: UUID): Future[Option[User]] = repository.getOne(Json.obj("id" -> id))

  import User._
  def login()(implicit request: RapidRequest[AnyContent]): Future[Result] = request.user match {
    case Some(_) =>
      Future(Results.BadRequest("User already logged in!"))
    case None =>
      // A missing body, a non-JSON body and JSON that does not parse as UserLogin all take the
      // same BadRequest branch.
      request.request.body.asJson.flatMap(_.asOpt[UserLogin]) match {
        case Some(userLogin) =>
          // The serialized UserLogin is the repository query. Only a found user gets a 200 with
          // its public JSON and a JWT session in the headers. The expose header lets browser
          // scripts read Authorization across origins.
          repository.getOne(userLogin.toJsValue.as[JsObject]).map { r =>
            if (r.isDefined)
              ApplicationResult
                .Ok(r.get.toPublic.toJsValue)
                .withHeaders("Access-Control-Expose-Headers" -> "Authorization")
                .withJwtSession(jwt.generate("rapidplay", r.get.id))
            else
              Results.Unauthorized
          }
        case None =>
          Future(Results.BadRequest)
      }
  }

  /**
   * This is the form version of UserLogin. toUserLogin wraps the email text in Email, so both
   * login paths build the query the same way.
   */
  case class LoginForm(email: Option[String], mobile: Option[String], password: String) {
    def toUserLogin: UserLogin = UserLogin(email.map(Email(_)), mobile, password)
  }
  /**
   * The verifying rule rejects a submission that has only a password, with neither email nor
   * mobile. Such a bind ends in formWithErrors and then BadRequest.
   */
  val loginForm = Form(
    mapping(
      "email" -> optional(text),
      "mobile" -> optional(text),
      "password" -> text
    )(LoginForm.apply)(LoginForm.unapply) verifying ("Provide atleast one of email or mobile number", data => data.email.isDefined || data.mobile.isDefined)
  )
  def cookieLogin()(implicit request: RapidRequest[AnyContent]): Future[Result] = request.user match {
    case Some(_) =>
      Future(Results.BadRequest("User already logged in!"))
    case None =>
      loginForm
        .bindFromRequest()
        .fold(
          formWithErrors => {
            Future(Results.BadRequest)
          },
          loginForm => {
            repository.getOne(loginForm.toUserLogin.toJsValue.as[JsObject]).map { r =>
              if (r.isDefined)
                // On a match the user is redirected to "/" with two cookies: Authorization holding
                // the serialized JWT and userId holding the raw id. bakeCookies turns them into
                // the Set-Cookie header.
                Results.Redirect("/")
                  .withHeaders("Access-Control-Expose-Headers" -> "Authorization")
                  .withCookies(
                    Cookie(name = "Authorization", value = jwt.generate("rapidplay", r.get.id).serialize),
                    Cookie(name = "userId", value = r.get.id.toString())
                  ).bakeCookies()
              else
                Results.Unauthorized
            }
          }
        )
  }
  /**
   * Only the Authorization cookie is discarded; the userId cookie set by cookieLogin stays.
   */
  def cookieLogout()(implicit request: RapidRequest[AnyContent]): Future[Result] = Future(
    Results.Redirect("/").discardingCookies(DiscardingCookie("Authorization"))
  )

  case class ResetRequestBody(email: String, token: String, newPassword: String)
  object ResetRequestBody {
    implicit val format = Json.format[ResetRequestBody]
  }
  def reset()(implicit request: RapidRequest[AnyContent]): Future[Result] = request.user match {
    case Some(user) =>
      Future(Results.BadRequest("User already logged in!"))
    case None =>
      request.request.body.asJson match {
        case Some(json) =>
          json.validate[ResetRequestBody] match {
            case JsSuccess(requestBody, jsPath) =>
              // Checks run in order: an unknown email gives NotFound before the token is examined
              // at all.
              repository.getOne(Json.obj("email" -> requestBody.email)).flatMap { r =>
                if (r.isDefined) {
                  val token = JwtSession.deserialize(requestBody.token)
                  // A token with no userId claim, or one that cannot be read as a UUID, gives
                  // BadRequest. The claim must also equal the id of the account found by email.
                  token.getAs[UUID]("userId") match {
                    case Some(userId) =>
                      if (r.get.id == userId) {
                        // The $set update replaces only the __password__ field of the matching
                        // document.
                        repository.update(Json.obj("id" -> userId), Json.obj("$set" -> Json.obj("__password__" -> requestBody.newPassword)))
                          .map(_ => ApplicationResult.Ok())
                      } else
                        Future(ApplicationResult.BadRequest())
                    case None =>
                      Future(ApplicationResult.BadRequest())
                  }
                } else
                  Future(ApplicationResult.NotFound())
              }
            case JsError(e) =>
              Future(ApplicationResult.BadRequest())
          }
        case None =>
          Future(Results.BadRequest)
      }
  }
  def forgot()(implicit request: RapidRequest[AnyContent]): Future[Result] = request.user match {
    case Some(user) =>
      Future(Results.BadRequest("User already logged in!"))
    case None =>
      request.request.body.asJson match {
        case Some(json) =>
          (json \ "email").validate[String] match {
            case s: JsSuccess[String] =>
              repository.getOne(Json.obj("email" -> s.get)).map { r =>
                if (r.isDefined) {
                  // The token uses the "rapidplay-reset" argument instead of the "rapidplay" used
                  // at login. Its serialized form is the string the reset endpoint later
                  // deserializes.
                  val token = jwt
                    .generate("rapidplay-reset", r.get.id)
                    .serialize

                  SendgridEmail
                    .sendMail(
                      "test@test.com",
                      "Forgot Password",
                      s.get,
                      s"Reset Token - ${token}"
                    )
                  ApplicationResult
                    .Ok()
                } else
                  ApplicationResult.NotFound()
              }
            case e: JsError =>
              Future(ApplicationResult.BadRequest())
          }
        case None =>
          Future(Results.BadRequest)
      }
  }
}
