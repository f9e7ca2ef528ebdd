/*
 * Enumerates login providers, with Play JSON conversion by value name.
 */
package com.galnerex.rapidplay.enums

object LoginProvider extends  Enumeration {
  type LoginProvider = Value
  val Facebook, MobileNumber, Email = Value

  import play.api.libs.json.Reads

  /**
   * Reading fails on any name other than the three declared values.
   */
  implicit val reads = Reads.enumNameReads(LoginProvider)

  implicit val writes: play.api.libs.json.Writes[Enumeration#Value] = play.api.libs.json.Writes.enumNameWrites
}
