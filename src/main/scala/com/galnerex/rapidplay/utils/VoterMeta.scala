/*
 * Holds optional voter details, derives JSON conversion for them, and keeps a fixed set of field
 * path strings.
 */
package com.galnerex.rapidplay.utils

import play.api.libs.json.Json

/**
 * Every field is an Option, so a record can be built from partial data. With the derived format, a
 * None field is left out of the written JSON and a missing key reads as None.
 */
case class VoterMeta(
                      name: Option[PersonName],
                      panNumber: Option[String],
                      adhaarNumber: Option[String],
                      mobileNumber: Option[String],
                      caste: Option[String],
                      occupation: Option[String],
                      educationQualification: Option[String],
                      fatherName: Option[String],
                      age: Option[Int],
                      gender: Option[String],
                      genderBias: Option[String],
                      houseNumber: Option[String],
                      husbandName: Option[String],
                      motherName: Option[String],
                      panchayat: Option[String],
                      voterId: Option[String],
                      voterSerialNumber: Option[String],
                      isNri: Option[Boolean] //non-residential indian
                    )

object VoterMeta {
  /**
   * Macro-derived Reads and Writes, which need an implicit JSON format for PersonName in scope to
   * compile.
   */
  implicit val format = Json.format[VoterMeta]
  /**
   * Field paths as plain strings, with the nested name given as dotted paths rather than one key.
   */
  val keys = Set("name.first", "name.last", "adhaarNumber", "mobileNumber", "caste", "occupation",
    "educationQualification", "fatherName", "age", "gender", "genderBias", "houseNumber", "husbandName",
    "motherName", "panchayat", "voterId", "voterSerialNumber", "isNri")
}
