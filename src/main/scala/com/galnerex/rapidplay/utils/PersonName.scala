package com.galnerex.rapidplay.utils

import play.api.libs.json.{Json, OFormat}

/**
 * A person's name, stored as name.first, name.middle and name.last.
 */
case class PersonName(first: String, middle: Option[String], last: Option[String])

object PersonName {
  implicit val format: OFormat[PersonName] = Json.format[PersonName]
}
