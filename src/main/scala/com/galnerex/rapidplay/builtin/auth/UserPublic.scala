/*
 * Carries only a user's id and roles, with a macro-derived Play JSON format used by toJsValue.
 */
package com.galnerex.rapidplay.builtin.auth
import com.galnerex.rapidplay.utils.implicits._
import play.api.libs.json.{Json, OFormat}

import java.util.UUID

case class UserPublic(id: UUID, roles: Set[String]){
  def toJsValue = Json.toJson(this)
}

object UserPublic {
  implicit val format: OFormat[UserPublic] = Json.format[UserPublic]
}
