/*
 * Describes a service user's email, password, mobile, name and roles. Hand-written apply and
 * unapply let Play JSON derive a format for the trait.
 */
package com.galnerex.rapidplay.definitions

import com.galnerex.rapidplay.utils.Email
import play.api.libs.json.Json
import com.galnerex.rapidplay.utils.PersonName

trait ServiceUser {
  val email: Option[Email]
  val __password__ : String
  val mobile: Option[String]
  val name: PersonName
  val __roles__ : Set[String]
}

object ServiceUser {
  /**
   * Builds an anonymous instance, and mobile defaults to None.
   */
  def apply(email_ : Option[Email], password: String, mobile_ : Option[String] = None, name_ : PersonName, roles: Set[String]): ServiceUser = new ServiceUser {
    val email = email_
    override val __password__ = password

    override val mobile = mobile_
    override val name = name_
    override val __roles__ = roles
  }

  def unapply(arg: ServiceUser): Option[(Option[Email], String, Option[String], PersonName, Set[String])] = Some((
    arg.email,
    arg.__password__,
    arg.mobile,
    arg.name,
    arg.__roles__))

  /**
   * The macro uses the apply and unapply above, so the password and roles keep their underscored
   * field names in JSON.
   */
  implicit val format = Json.format[ServiceUser]
}
