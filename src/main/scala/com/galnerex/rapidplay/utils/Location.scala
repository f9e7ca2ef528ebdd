package com.galnerex.rapidplay.utils

import play.api.libs.json.{Json, OFormat}

/**
 * A GeoJSON point, e.g. {"type": "Point", "coordinates": [longitude, latitude]}, as $near reads it.
 */
case class Location(`type`: String, coordinates: List[Double])

object Location {
  implicit val format: OFormat[Location] = Json.format[Location]

  val keys = Set("type", "coordinates")
}
