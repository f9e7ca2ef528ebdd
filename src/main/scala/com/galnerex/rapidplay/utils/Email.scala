/*
 * Wraps an email string in a value type and converts it to and from JSON strings, lowercasing it
 * on read; a JSON value that is not a string fails with error.expected.email.
 */
package com.galnerex.rapidplay.utils

import play.api.libs.json._
import scala.util._

/** An email case class to manipulate email as a value with properties rather than using string everywhere  */
case class Email(value: String) {
  override def toString = value
  def get: String = value
}

object Email {
  def fromString(str: String): Email = {
    Email(str)
  }

  class EmailReader(checkValidity: Boolean) extends Reads[Email] {
    def check(s: String)(e: Email): Boolean = e != null && s == e.toString
    def parseEmail(s: String) = {
      val uncheckedEmail = Try(Email.fromString(s.toLowerCase)).toOption
      if(checkValidity) uncheckedEmail.filter(check(s))
      else uncheckedEmail
    }

    def reads(json: JsValue): JsResult[Email] = json match {
      case JsString(s) =>
        parseEmail(s).map(JsSuccess(_)).getOrElse(JsError(Seq(JsPath -> Seq(JsonValidationError("error.expected.email")))))
      case _ => JsError(Seq(JsPath -> Seq(JsonValidationError("error.expected.email"))))
    }
  }

  /**
   * The implicit reader skips that check, so every JSON string is accepted and stored lowercased.
   */
  implicit val emailReads: Reads[Email] = new EmailReader(checkValidity = false)

  implicit object EmailWrites extends Writes[Email] {
    def writes(e: Email) = new JsString(e.toString)
  }
}
