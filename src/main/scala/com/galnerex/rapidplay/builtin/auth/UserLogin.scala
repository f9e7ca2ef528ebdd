/*
 * Turns JSON into login credentials and back, requiring a password plus at least one of email or
 * mobile. The custom reader collapses every parse failure into one of two error keys.
 */
package com.galnerex.rapidplay.builtin.auth

import com.galnerex.rapidplay.utils.Email
import com.galnerex.rapidplay.utils.implicits._
import play.api.libs.json._

import scala.util.Try

case class UserLogin(email: Option[Email], mobile: Option[String], password: String) {
  def toJsValue: JsValue = Json.toJson(this)
}

object UserLogin {

  def unapply(userLogin: UserLogin): (Option[Email], Option[String], String) =
    (userLogin.email, userLogin.mobile, userLogin.password)

  class UserLoginReader() extends Reads[UserLogin] {

    import play.api.libs.functional.syntax._
    import play.api.libs.json.Reads._

    /**
     * Curried so it can be partly applied to a string; a null email gives false instead of
     * throwing.
     */
    def check(s: String)(e: Email): Boolean =  { if(e != null) s==e.toString else false }

    // Either an email or a mobile number must be given; any failure yields None
    def parse(obj: JsObject): Option[UserLogin] =
      Try {
        val email    = (obj \ "email"   ).asOpt[Email]
        val mobile   = (obj \ "mobile"    ).asOpt[String]
        val password = (obj \ "password").as [String]
        // A failed require, or a missing or non-string password from `as`, is caught by Try, so
        // {"password":"x"} alone yields None.
        require(List(email, mobile).exists(_.isDefined))
        UserLogin(email, mobile, password)
      }.toOption

    /**
     * Non-object input reports error.expected.email; an object that fails parse reports
     * error.expected.UserLogin.
     */
    override def reads(json: JsValue): JsResult[UserLogin] = json.validate[JsObject] match {
      case JsSuccess(obj, _) =>
        parse(obj)
          .map(x   => JsSuccess(x))
          .getOrElse(JsError(Seq(JsPath -> Seq(JsonValidationError("error.expected.UserLogin")))))
      case _                 => JsError(Seq(JsPath -> Seq(JsonValidationError("error.expected.email"))))
    }
  }

  implicit val reads: Reads[UserLogin] = new UserLoginReader()

  implicit val writes: Writes[UserLogin] = new Writes[UserLogin] {
    override def writes(o: UserLogin): JsValue =
      // The mobile key is added only when defined; the password goes under __password__.
      Json.obj("email" -> o.email, "__password__" -> o.password) ++ {if(o.mobile.isDefined) Json.obj("mobile" -> o.mobile) else Json.obj()}
  }

}
