/*
 * Holds a stored user account with password, optional contact details, name and role set, and
 * reduces it to a public id-and-roles view; its companion derives a Play JSON format for every
 * field.
 */
package com.galnerex.rapidplay.builtin.auth
import com.galnerex.rapidplay.definitions.ServiceUser
import com.galnerex.rapidplay.utils.implicits._
import com.galnerex.rapidplay.utils.{Email, PersonName}
import play.api.libs.json.{Json, OFormat}

import java.util.UUID

case class User(id: UUID,
                email: Option[Email],
                __password__ : String,
                mobile: Option[String],
                name: PersonName,
                override val __roles__ : Set[String]
               ) extends ServiceUser {
  /**
   * Drops email, mobile, name and password, keeping only id and roles.
   */
  def toPublic: UserPublic = UserPublic(id, __roles__)

  def roles: Set[String] = __roles__
}

object User {
  implicit val format: OFormat[User] = Json.format[User]
}
