/*
 * Maps type names from a JSON model description to Scala type strings, and inspects that JSON for
 * the code generator. getFullType turns a short type name into a fully qualified one, wrapping it
 * in List and Option when asked. getDefType sorts a JSON value into one of the DefType tags, and
 * the four processing and property methods branch on that tag. processProperties and
 * processPropertyDefinition only print to the console. getPublicProperties and
 * getPrivateProperties split an object's keys by a boolean private flag.
 */
package com.galnerex.rapidplay.generator

import play.api.libs.json._

object GenUtil {

  /**
   * Type names accepted in both short and fully qualified spellings, for example both Date and
   * java.util.Date.
   */
  val valueBasedTypes = Set("String",
                            "play.api.libs.json.JsObject",
                            "JsObject",
                            "play.api.libs.json.JsArray",
                            "JsArray",
                            "Map[String, JsObject]",
                            "List[String]",
                            "UUID",
                            "java.util.UUID",
                            "List[java.util.UUID]",
                            "Date",
                            "java.util.Date",
                            "Email",
                            "com.galnerex.rapidplay.utils.Email",
                            "PersonName",
                            "com.galnerex.rapidplay.utils.PersonName",
                            "Boolean",
                            "Int",
                            "List[Int]",
                            "Double",
                            "List[Double]")

  /**
   * Maps a short or already qualified type name to its fully qualified form, and qualified keys
   * map to themselves.
   */
  val typeMapping = Map("List[String]" -> "List[String]",
                        "Map[String, JsObject]" -> "Map[String, JsObject]",
                        "List[UUID]" -> "List[java.util.UUID]",
                        "JsObject" -> "play.api.libs.json.JsObject",
                        "play.api.libs.json.JsObject" -> "play.api.libs.json.JsObject",
                        "JsArray" -> "play.api.libs.json.JsArray",
                        "play.api.libs.json.JsArray" -> "play.api.libs.json.JsArray",
                        "String" -> "String",
                        "java.util.UUID" -> "java.util.UUID",
                        "UUID" -> "java.util.UUID",
                        "Date" -> "java.util.Date",
                        "java.util.Date" -> "java.util.Date",
                        "Email" -> "com.galnerex.rapidplay.utils.Email",
                        "Location" -> "com.galnerex.rapidplay.utils.Location",
                        "PersonName" -> "com.galnerex.rapidplay.utils.PersonName",
                        "Boolean" -> "Boolean",
                        "Int" -> "Int",
                        "Double" -> "Double")

  /**
   * The customTypes set is implicit, so callers pass it once in scope rather than on every call.
   */
  private[generator] def getFullType(k: String, optional: Boolean, list: Boolean = false)(
      implicit customTypes: Set[String]): String = {
    // A name in neither typeMapping nor customTypes falls back to String, and custom types are
    // capitalized, so "order" in customTypes gives "Order".
    val mapped   = typeMapping.getOrElse(k, if (customTypes.contains(k)) k.capitalize else "String")
    val fullType = if (list) s"List[$mapped]" else mapped
    // Option wraps outside List: k "UUID" with optional and list both true gives
    // Option[List[java.util.UUID]].
    if (optional) s"Option[$fullType]" else fullType
  }

  /**
   * Tag for which JSON kind getDefType found; the case classes carry no data and are matched with
   * empty patterns.
   */
  private[generator] trait DefType
  private[generator] case class DefTypeArray()   extends DefType
  private[generator] case class DefTypeString()  extends DefType
  private[generator] case class DefTypeInt()     extends DefType
  private[generator] case class DefTypeBoolean() extends DefType
  private[generator] case class DefTypeDouble()  extends DefType
  private[generator] case class DefTypeObject()  extends DefType

  // Tries object, array, string, int, double and boolean in that order
  private[generator] def getDefType(jsLookup: JsLookupResult): GenUtil.DefType =
    // A null or missing key matches none of these and throws Error, so every caller below fails on
    // such a value.
    jsLookup.validate[JsObject] match {
      case JsSuccess(jsObject, _) => DefTypeObject()
      case JsError(err) =>
        jsLookup.validate[JsArray] match {
          case JsSuccess(jsObject, _) => DefTypeArray()
          case JsError(err) =>
            // A quoted number such as "3" is a JsString, so it is classed as a string here and
            // never reaches the numeric checks.
            jsLookup.validate[String] match {
              case JsSuccess(value, _) => DefTypeString()
              case JsError(err) =>
                // Int is tried before Double, so 3 becomes DefTypeInt and only a value such as 3.5
                // reaches the Double check.
                jsLookup.validate[Int] match {
                  case JsSuccess(value, _) => DefTypeInt()
                  case JsError(err) =>
                    jsLookup.validate[Double] match {
                      case JsSuccess(value, _) => DefTypeDouble()
                      case JsError(err) =>
                        if (jsLookup.validate[Boolean].isSuccess) DefTypeBoolean()
                        else throw new Error("Property definition type out of bound")
                    }
                }
            }
        }
    }

  /**
   * For each key, prints a line describing the value. An object value is treated as a property
   * definition and handed to processPropertyDefinition, and "Processing...." prints after that
   * call's output. Arrays are reported, not processed.
   */
  private[generator] def processProperties(js: JsObject): Unit = {
    js.keys.foreach { f =>
      val definition = js \ f
      getDefType(definition) match {
        case DefTypeDouble()  => println(s"will be considering '${definition.as[Double]}' as type of property")
        case DefTypeInt()     => println(s"will be considering '${definition.as[Int]}' as type of property")
        case DefTypeString()  => println(s"will be considering '${definition.as[String]}' as type of property")
        case DefTypeBoolean() => println(s"will be marked as '${if (definition.as[Boolean]) "checked" else "no checked"}' as type of property")
        case DefTypeArray()   => println(s"Property definition type can't have array type")
        case DefTypeObject() =>
          processPropertyDefinition(definition.as[JsObject])
          println("Processing....")
      }
    }
  }

  /**
   * Reads the definition's "type" key and prints it the same way. When "type" is itself an object
   * the method recurses into it, so {"type":{"type":"Int"}} prints the Int line and then
   * Processing.... once. A definition without "type" makes getDefType throw.
   */
  private[generator] def processPropertyDefinition(jsObject: JsObject): Unit = {
    val definition = jsObject \ "type"
    getDefType(definition) match {
      case DefTypeInt()     => println(s"will be considering '${definition.as[Int]}' as type of property")
      case DefTypeDouble()  => println(s"will be considering '${definition.as[Double]}' as type of property")
      case DefTypeString()  => println(s"will be considering '${definition.as[String]}' as type of property")
      case DefTypeBoolean() => println(s"will be marked as '${if (definition.as[Boolean]) "checked" else "no checked"}' as type of property")
      case DefTypeArray()   => println(s"Property definition type can't have array type")
      case DefTypeObject() =>
        processPropertyDefinition(definition.as[JsObject])
        println("Processing....")
    }
  }

  /**
   * Keeps every key unless its value is an object whose "private" is true. Non-object values, and
   * a missing or non-boolean "private", count as public, so this and getPrivateProperties split
   * the keys into two disjoint sets that together cover all of them.
   */
  private[generator] def getPublicProperties(jsObject: JsObject): Set[String] =
    jsObject.keys.filterNot { a =>
      val definition = jsObject \ a
      getDefType(definition) match {
        case DefTypeObject() =>
          (definition \ "private").validate[Boolean] match {
            case JsSuccess(v, _) => v
            case JsError(_)      => false
          }
        case _ => false
      }
    }.toSet

  /**
   * The complement of getPublicProperties: only keys whose value is an object with "private" set
   * to true.
   */
  private[generator] def getPrivateProperties(jsObject: JsObject): Set[String] =
    jsObject.keys.filter { a =>
      val definition = jsObject \ a
      getDefType(definition) match {
        case DefTypeObject() =>
          (definition \ "private").validate[Boolean] match {
            case JsSuccess(v, _) => v
            case JsError(_)      => false
          }
        case _ => false
      }
    }.toSet
}
