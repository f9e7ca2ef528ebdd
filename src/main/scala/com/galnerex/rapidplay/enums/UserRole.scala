/*
 * Declares role values with Play JSON conversion by name, and helpers that build owner strings as
 * "$User:" plus a user's UUID.
 */
package com.galnerex.rapidplay.enums

import java.util.UUID
import com.galnerex.rapidplay.abstraction.UserSession
import com.galnerex.rapidplay.definitions.ServiceUser

/**
  * The object defines the Roles that are meaningfull to the Application. 
  */
object UserRole extends Enumeration {
  type UserRole = Value
  val $SuperAdmin, $Authenticated, $Unauthenticated, $Everyone, $Owner, $Inherit = Value
  
  import play.api.libs.json.Reads

  implicit val reads = Reads.enumNameReads(UserRole)

  implicit val writes: play.api.libs.json.Writes[Enumeration#Value] = play.api.libs.json.Writes.enumNameWrites

  /**
   * Takes the id from the implicit session, giving the same string as $User(session.id).
   */
  def $OwnerValue(implicit session: UserSession[ServiceUser]): String = "$User:"+session.id.toString
  def $OwnerValue(id: UUID): String = $User(id)
  def $User(id: UUID): String = "$User:"+id.toString
  
  /**
   * Builds a mutable map from the $Owner value's name to the session user's owner string.
   */
  def getRoleValue(implicit session: UserSession[ServiceUser]) = scala.collection.mutable.HashMap[String, String](UserRole.$Owner.toString -> $OwnerValue(session)) 
  /**
   * Does the same from a bare UUID instead of a session.
   */
  def getRoleValueNi(implicit uuid: UUID) = scala.collection.mutable.HashMap[String, String](UserRole.$Owner.toString -> $OwnerValue(uuid)) 
  
}
