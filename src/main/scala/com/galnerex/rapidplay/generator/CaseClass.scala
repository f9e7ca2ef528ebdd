/*
 * Generates Scala source for one model from its JSON property definitions and stores it as one
 * entry in a zip archive. genCaseClass renders the definitions once into parameter-list text, for
 * all properties and for the public subset, both sorted by key. It then picks one of four template
 * methods by modelType and hands that text over; each template returns the whole file as a string.
 * The implicit customTypes set flows from genCaseClass into every template, where each entry
 * becomes one import line. The zip stream is never closed here, so the caller finishes the
 * archive.
 */
package com.galnerex.rapidplay.generator

import java.util.zip.{ZipEntry, ZipOutputStream}

import com.galnerex.rapidplay.generator.GenUtil.{DefTypeObject, DefTypeString, getDefType, getFullType, getPublicProperties}
import play.api.libs.json.JsObject

/**
 * Keeps no fields; the methods depend only on their arguments, so one instance can generate any
 * number of models.
 */
class CaseClass {

  /**
   * properties maps each property name either to a bare type string or to an object with type and
   * optional required and array flags. name is used capitalized as the class name and as written
   * as the last package segment.
   */
  private[generator] def genCaseClass(packageName: String, name: String, dir: String, properties: JsObject, modelType: String,
                                      zipOutputStream: ZipOutputStream)(implicit customTypes: Set[String]): Unit = {

    // This one sorted list sets the order of the constructor parameters in caseProps and of the
    // positional arguments the templates build from sortedKeys, so both line up only because they
    // share it.
    val sortedKeys = properties.keys.toList.sorted

    // Padding used to align continuation lines of the generated parameter lists
    val extraSpace = name.substring(2).split("").map(_ ⇒ " ").mkString("")
    // Worked padding example: name order gives substring der and three spaces. A two-character
    // name still gives one space, because splitting an empty string on "" yields one empty
    // element; a shorter name makes substring throw. Each parameter after the first goes on a new
    // line, indented by seven tabs plus this padding.
    val caseProps = sortedKeys.map { k ⇒

      // getDefType decides whether the definition is the object form or the bare string shorthand.
      getDefType(properties \ k) match {
        case DefTypeObject() ⇒
          val required = ((properties \ k) \ "required").asOpt[Boolean]
          val array = ((properties \ k) \ "array").asOpt[Boolean]
          // Only an explicit required: true makes the field non-optional; a missing or false flag
          // passes true as getFullType's second argument. Likewise only array: true requests a
          // collection type.
          s"$k:${getFullType(((properties \ k) \ "type").as[String], !required.contains(true), array.contains(true))}"

        case DefTypeString() ⇒
          // The shorthand passes false as the second argument, as a required object property does,
          // and leaves out the array argument so getFullType's default applies.
          val fullType = getFullType((properties \ k).as[String], false)
          s"$k:$fullType"

        // A definition of any other JSON shape stops generation with an Error before the zip entry
        // is opened, so a bad model leaves no partial file.
        case _ ⇒ throw new Error("Invalid property definition")
      }
    }.mkString(s",\n\t\t\t\t\t\t\t$extraSpace")

    // The same rendering, limited to the keys getPublicProperties returns and again sorted. Those
    // keys fill both the Public class parameters and toPublic's positional arguments, so their
    // order must match. With no public keys the result is an empty string, which the templates
    // check before adding a leading comma.
    val publicSortedKeys = getPublicProperties(properties).toList.sorted
    val casePublicProps = publicSortedKeys.map { k ⇒

      getDefType(properties \ k) match {
        case DefTypeObject() ⇒
          val required = ((properties \ k) \ "required").asOpt[Boolean]
          val array = ((properties \ k) \ "array").asOpt[Boolean]
          s"$k:${getFullType(((properties \ k) \ "type").as[String], !required.contains(true), array.contains(true))}"

        case DefTypeString() ⇒
          val fullType = getFullType((properties \ k).as[String], false)
          s"$k:$fullType"

        case _ ⇒ throw new Error("Invalid property definition")
      }
    }.mkString(s",\n\t\t\t\t\t\t\t$extraSpace")

    // Every template gets the same rendered text plus the raw properties, which it needs again to
    // build the keys set.
    val code =
      // A modelType other than these four strings throws a MatchError, also before anything
      // reaches the zip.
      modelType match {
        case "USER_INDEPENDENT" ⇒
          genUserIndependent(sortedKeys, caseProps, extraSpace, casePublicProps, publicSortedKeys,
            packageName, name, dir, properties)
        case "USER_AWARE" ⇒
          genUserAware(sortedKeys, caseProps, extraSpace, casePublicProps, publicSortedKeys,
            packageName, name, dir, properties)
        case "USER" ⇒
          genUser(sortedKeys, caseProps, extraSpace, casePublicProps, publicSortedKeys,
            packageName, name, dir, properties)
        case "CUSTOM_TYPE" ⇒
          // CUSTOM_TYPE gets the same arguments, although its output has no Create or Public
          // class.
          genCustomDataType(sortedKeys, caseProps, extraSpace, casePublicProps, publicSortedKeys,
            packageName, name, dir, properties)
      }

    // getBytes without a charset uses the JVM's default encoding, so non-ASCII property names
    // depend on that setting.
    val data = code.getBytes()
    // Example: dir models/order with name order gives models/order/Order.scala. Only the file and
    // class names are capitalized; the generated package keeps name as given.
    val filePath = s"$dir/${name.capitalize}.scala"
    val e = new ZipEntry(filePath)
    // putNextEntry, write and closeEntry must run in this order for the bytes to land in this
    // entry.
    zipOutputStream.putNextEntry(e)
    zipOutputStream.write(data, 0, data.length)
    zipOutputStream.closeEntry()

  }

  /**
   * Template for records owned by one user: beside the id, timestamps and access-control sets, the
   * entity carries a userId, which the Create form fills from the session.
   */
  def genUserAware(sortedKeys: List[String], caseProps: String, extraSpace: String, casePublicProps: String,
                   publicSortedKeys: List[String],
                   packageName: String, name: String, dir: String, properties: JsObject)
                  (implicit customTypes: Set[String]): String = {

    // $$Inherit is written out as a literal $Inherit. toX sets a random id and the current time,
    // leaves updateTime as None, uses session.id both as userId and as the only manager, and gives
    // all four access sets the inherit role. In keys, a property whose resolved type is in
    // GenUtil.valueBasedTypes adds Set with just its own name. Any other type emits, for example,
    // Address.keys.map(k => "address" + "." + k), where the inner k belongs to the generated
    // lambda and yields dotted names such as address.street. The type lookup here ignores required
    // and array, and the key order does not matter because the sets are flattened.
    s"""
package $packageName.$name

import play.api.libs.json._
import play.api.mvc.Results
import scala.concurrent.ExecutionContext.Implicits.global
import com.galnerex.rapidplay.definitions.{ApplicationResult, DataObject, UserAwareObject}
import scala.concurrent.Future
import java.util.UUID
import java.util.Date

import com.galnerex.rapidplay.enums.UserRole

// --- Custom imports start ---
${customTypes.map(i ⇒ "import " + packageName + "." + i + "." + i.capitalize).mkString("\n")}
// --- Custom imports end ---


case class ${name.capitalize}($caseProps,
              ${extraSpace}override val id : UUID,
              ${extraSpace}override val time : Date,
              ${extraSpace}override val updateTime : Option[Date],
              ${extraSpace}override val userId : UUID,
              ${extraSpace}override val __manager__ : Set[UUID],
              ${extraSpace}override val __readableTo__ : Set[String],
              ${extraSpace}override val __updatableBy__ : Set[String],
              ${extraSpace}override val __deletableBy__ : Set[String],
              ${extraSpace}override val __aclEditableBy__ : Set[String]) extends DataObject with UserAwareObject{
  def toPublic = ${name.capitalize}Public(id, time, updateTime, userId${if (publicSortedKeys.nonEmpty) s", ${publicSortedKeys.mkString(", ")}" else ""})
  def toPublicOk = ApplicationResult.Ok(toPublic.toJsValue)
}

object ${name.capitalize} {
  implicit val format: OFormat[${name.capitalize}] = Json.format[${name.capitalize}]

  val keys =  Set(${
      properties.keys.map { k ⇒
        val pType = getDefType(properties \ k) match {
          case DefTypeObject() ⇒
            getFullType(((properties \ k) \ "type").as[String], false)

          case DefTypeString() ⇒
            getFullType((properties \ k).as[String], false)

          case _ ⇒ throw new Error("Invalid property definition")
        }

        if(GenUtil.valueBasedTypes.contains(pType))
          s"""Set("$k")"""
        else
          s"""$pType.keys.map(k => "$k" + "." + k)"""
      }.mkString(",")
    }).flatten
}

case class ${name.capitalize}Create($caseProps){
  def to${name.capitalize}(implicit session: com.galnerex.rapidplay.abstraction.UserSession[$packageName.user.User]): ${name.capitalize} =
           ${name.capitalize}(${sortedKeys.mkString(", ")}, UUID.randomUUID(), new java.util.Date(), None, session.id, Set(session.id),
            Set(UserRole.$$Inherit.toString), Set(UserRole.$$Inherit.toString),
            Set(UserRole.$$Inherit.toString), Set(UserRole.$$Inherit.toString))
  /*
  def toStateWA(rt: Set[com.galnerex.rapidplay.enums.UserRole.UserRole], ub: Set[com.galnerex.rapidplay.enums.UserRole.UserRole]) : ${name.capitalize} = {
    val uuid = UUID.randomUUID()
    ${name.capitalize}(${sortedKeys.mkString(", ")}, uuid, new Date(), None, Set(),
      Set(UserRole.$$Inherit.toString),
      Set(UserRole.$$Inherit.toString),
      Set(UserRole.$$Inherit.toString),
      Set(UserRole.$$Inherit.toString)
    )
  }*/
}

object ${name.capitalize}Create {
  implicit val format: OFormat[${name.capitalize}Create] = Json.format[${name.capitalize}Create]
}


case class ${name.capitalize}Public(id : UUID, time: Date, updateTime: Option[Date], userId: UUID
           ${if (casePublicProps.nonEmpty) s",$casePublicProps" else ""}) {
  def toJsValue: JsValue = Json.toJson(this)
  override def toString: String = toJsValue.toString()
}

object ${name.capitalize}Public {
  implicit val format: OFormat[${name.capitalize}Public] = Json.format[${name.capitalize}Public]
}

"""
  }

  /**
   * Template for records not tied to a user: same shape as the user-aware one but without a userId
   * field or trait, and Public leaves it out as well.
   */
  def genUserIndependent(sortedKeys: List[String], caseProps: String, extraSpace: String, casePublicProps: String,
                         publicSortedKeys: List[String],
                         packageName: String, name: String, dir: String, properties: JsObject)
                        (implicit customTypes: Set[String]): String = {

    // The creating session's id is still kept, but only as the single manager. keys is built as in
    // the user-aware template and, after flatten, is converted with toSet.
    s"""
package $packageName.$name

import play.api.libs.json._
import play.api.mvc.Results
import scala.concurrent.ExecutionContext.Implicits.global
import com.galnerex.rapidplay.definitions.{ApplicationResult, DataObject}
import scala.concurrent.Future
import java.util.UUID
import java.util.Date

import com.galnerex.rapidplay.enums.UserRole

// --- Custom imports start ---
${customTypes.map(i ⇒ "import " + packageName + "." + i + "." + i.capitalize).mkString("\n")}
// --- Custom imports end ---


case class ${name.capitalize}($caseProps,
              ${extraSpace}override val id : UUID,
              ${extraSpace}override val time : Date,
              ${extraSpace}override val updateTime : Option[Date],
              ${extraSpace}override val __manager__ : Set[UUID],
              ${extraSpace}override val __readableTo__ : Set[String],
              ${extraSpace}override val __updatableBy__ : Set[String],
              ${extraSpace}override val __deletableBy__ : Set[String],
              ${extraSpace}override val __aclEditableBy__ : Set[String]) extends DataObject {
  def toPublic = ${name.capitalize}Public(id, time, updateTime${if (publicSortedKeys.nonEmpty) s", ${publicSortedKeys.mkString(", ")}" else ""})
  def toPublicOk = ApplicationResult.Ok(toPublic.toJsValue)
}

object ${name.capitalize} {
  implicit val format: OFormat[${name.capitalize}] = Json.format[${name.capitalize}]

  val keys = Set(${
      properties.keys.map { k ⇒
        val pType = getDefType(properties \ k) match {
          case DefTypeObject() ⇒
            getFullType(((properties \ k) \ "type").as[String], false)

          case DefTypeString() ⇒
            getFullType((properties \ k).as[String], false)

          case _ ⇒ throw new Error("Invalid property definition")
        }

        if(GenUtil.valueBasedTypes.contains(pType))
          s"""Set("$k")"""
        else
          s"""$pType.keys.map(k => "$k" + "." + k)"""
      }.mkString(",")
    }).flatten.toSet
  }

case class ${name.capitalize}Create($caseProps){
  def to${name.capitalize}(implicit session: com.galnerex.rapidplay.abstraction.UserSession[$packageName.user.User]): ${name.capitalize} =
           ${name.capitalize}(${sortedKeys.mkString(", ")}, UUID.randomUUID(), new java.util.Date(), None, Set(session.id),
            Set(UserRole.$$Inherit.toString), Set(UserRole.$$Inherit.toString),
            Set(UserRole.$$Inherit.toString), Set(UserRole.$$Inherit.toString))
  /*
  def toStateWA(rt: Set[com.galnerex.rapidplay.enums.UserRole.UserRole], ub: Set[com.galnerex.rapidplay.enums.UserRole.UserRole]) : ${name.capitalize} = {
    val uuid = UUID.randomUUID()
    ${name.capitalize}(${sortedKeys.mkString(", ")}, uuid, new Date(), None, Set(),
      Set(UserRole.$$Inherit.toString),
      Set(UserRole.$$Inherit.toString),
      Set(UserRole.$$Inherit.toString),
      Set(UserRole.$$Inherit.toString)
    )
  }*/
}
object ${name.capitalize}Create {
  implicit val format: OFormat[${name.capitalize}Create] = Json.format[${name.capitalize}Create]
}


case class ${name.capitalize}Public(id : UUID, time: Date, updateTime: Option[Date]
           ${if (casePublicProps.nonEmpty) s",$casePublicProps" else ""}) {
  def toJsValue: JsValue = Json.toJson(this)
  override def toString: String = toJsValue.toString()
}
object ${name.capitalize}Public {
  implicit val format: OFormat[${name.capitalize}Public] = Json.format[${name.capitalize}Public]
}

"""

  }

  /**
   * Template for the service's account type: the entity extends ServiceUser and carries name,
   * email, mobile, a password and roles ahead of the usual id, timestamps and access sets.
   */
  def genUser(sortedKeys: List[String], caseProps: String, extraSpace: String, casePublicProps: String,
              publicSortedKeys: List[String],
              packageName: String, name: String, dir: String, properties: JsObject)
             (implicit customTypes: Set[String]): String = {

    // Every separator comma after caseProps depends on caseProps being non-empty, so a user model
    // with no extra properties still produces valid parameter lists. keys always starts with the
    // fixed name, email and password paths. Create has a default random id and an extra apply
    // without it; toX takes roles, which default to an empty set, and puts them last. Public keeps
    // name, email, mobile and roles but never the password, and its parameter order matches
    // toPublic's arguments.
    s"""
package $packageName.$name

import play.api.libs.json._
import play.api.mvc.Results
import scala.concurrent.ExecutionContext.Implicits.global
import com.galnerex.rapidplay.definitions.{ApplicationResult, DataObject, ServiceUser}
import scala.concurrent.Future
import java.util.UUID
import java.util.Date

import com.galnerex.rapidplay.enums.UserRole

// --- Custom imports start ---
${customTypes.map(i ⇒ "import " + packageName + "." + i + "." + i.capitalize).mkString("\n")}
// --- Custom imports end ---

case class ${name.capitalize}($caseProps ${if(caseProps.nonEmpty) s"," else ""}
              ${extraSpace}override val name : com.galnerex.rapidplay.utils.PersonName,
              ${extraSpace}override val email : Option[com.galnerex.rapidplay.utils.Email],
              ${extraSpace}override val mobile : Option[String],
              ${extraSpace}override val __password__ : String,
              ${extraSpace}override val id : UUID,
              ${extraSpace}override val time : Date,
              ${extraSpace}override val updateTime : Option[Date],
              ${extraSpace}override val __manager__ : Set[UUID],
              ${extraSpace}override val __readableTo__ : Set[String],
              ${extraSpace}override val __updatableBy__ : Set[String],
              ${extraSpace}override val __deletableBy__ : Set[String],
              ${extraSpace}override val __aclEditableBy__ : Set[String],
							${extraSpace}override val __roles__ : Set[String]) extends DataObject with ServiceUser{
  def toPublic = ${name.capitalize}Public(name, email, mobile, __roles__, id, time, updateTime${if (publicSortedKeys.nonEmpty) s", ${publicSortedKeys.mkString(", ")}" else ""})
  def toPublicOk = ApplicationResult.Ok(toPublic.toJsValue)
}

object ${name.capitalize} {
  implicit val format: OFormat[${name.capitalize}] = Json.format[${name.capitalize}]
  val keys: Set[String]= Set(Set("name.first", "name.middle", "name.last", "email", "password"),${
      properties.keys.map { k ⇒
        val pType = getDefType(properties \ k) match {
          case DefTypeObject() ⇒
            getFullType(((properties \ k) \ "type").as[String], false)

          case DefTypeString() ⇒
            getFullType((properties \ k).as[String], false)

          case _ ⇒ throw new Error("Invalid property definition")
        }

        if(GenUtil.valueBasedTypes.contains(pType))
          s"""Set("$k")"""
        else
          s"""$pType.keys.map(k => "$k" + "." + k)"""
      }.mkString(",")
    }).flatten

}

case class ${name.capitalize}Create($caseProps ${if(caseProps.nonEmpty) s"," else ""}
              ${extraSpace}name : com.galnerex.rapidplay.utils.PersonName,
              ${extraSpace}email : Option[com.galnerex.rapidplay.utils.Email],
              ${extraSpace}mobile : Option[String],
              ${extraSpace}password : String,
              ${extraSpace}id: UUID = UUID.randomUUID()
						){
  def to${name.capitalize}(roles: Set[String] = Set())(implicit session: com.galnerex.rapidplay.abstraction.UserSession[$packageName.user.User]): ${name.capitalize} =
           ${name.capitalize}(${sortedKeys.mkString(", ")}${if(caseProps.nonEmpty) s"," else ""} name, email, mobile, password, id, new java.util.Date(), None, Set(session.id),
            Set(UserRole.$$Inherit.toString), Set(UserRole.$$Inherit.toString),
            Set(UserRole.$$Inherit.toString), Set(UserRole.$$Inherit.toString), roles)
}

object ${name.capitalize}Create {
  def apply(
              $caseProps ${if(caseProps.nonEmpty) s"," else ""}
              ${extraSpace}name : com.galnerex.rapidplay.utils.PersonName,
              ${extraSpace}email : Option[com.galnerex.rapidplay.utils.Email],
              ${extraSpace}mobile : Option[String],
              ${extraSpace}password : String
            ): ${name.capitalize}Create = ${name.capitalize}Create(${sortedKeys.mkString(", ")} ${if(caseProps.nonEmpty) s"," else ""} name, email, mobile, password, UUID.randomUUID())

  // A body without id reads with a fresh one.
  implicit val format: OFormat[${name.capitalize}Create] = Json.using[Json.WithDefaultValues].format[${name.capitalize}Create]
}


case class ${name.capitalize}Public(name: com.galnerex.rapidplay.utils.PersonName, email: Option[com.galnerex.rapidplay.utils.Email], mobile: Option[String], roles: Set[String], id : UUID, time: Date, updateTime: Option[Date]
           ${if (casePublicProps.nonEmpty) s",$casePublicProps" else ""}) {
  def toJsValue: JsValue = Json.toJson(this)
  override def toString: String = toJsValue.toString()
}
object ${name.capitalize}Public {
  implicit val format: OFormat[${name.capitalize}Public] = Json.format[${name.capitalize}Public]
}

"""

  }

  /**
   * Template for a reusable value type: only a plain case class of the properties, its JSON format
   * and keys, with no Create, Public or access fields. Its package packageName.name and class Name
   * match the import line the other templates emit for each customTypes entry. Its keys is what
   * their dotted-key expressions call.
   */
  def genCustomDataType(sortedKeys: List[String], caseProps: String, extraSpace: String, casePublicProps: String,
                        publicSortedKeys: List[String],
                        packageName: String, name: String, dir: String, properties: JsObject)
                       (implicit customTypes: Set[String]): String = {

    // Only caseProps and properties reach the output here; keys is built exactly as in the other
    // templates and ends with toSet.
    s"""
package $packageName.$name

import play.api.libs.json._
import play.api.mvc.Results
import scala.concurrent.ExecutionContext.Implicits.global
import com.galnerex.rapidplay.definitions.{ApplicationResult, DataObject}
import scala.concurrent.Future
import java.util.UUID
import java.util.Date

import com.galnerex.rapidplay.enums.UserRole

// --- Custom imports start ---
${customTypes.map(i ⇒ "import " + packageName + "." + i + "." + i.capitalize).mkString("\n")}
// --- Custom imports end ---


case class ${name.capitalize}($caseProps)

object ${name.capitalize} {
  implicit val format: OFormat[${name.capitalize}] = Json.format[${name.capitalize}]

  val keys = Set(${
      properties.keys.map { k ⇒
        val pType = getDefType(properties \ k) match {
          case DefTypeObject() ⇒
            getFullType(((properties \ k) \ "type").as[String], false)

          case DefTypeString() ⇒
            getFullType((properties \ k).as[String], false)

          case _ ⇒ throw new Error("Invalid property definition")
        }

        if(GenUtil.valueBasedTypes.contains(pType))
          s"""Set("$k")"""
        else
          s"""$pType.keys.map(k => "$k" + "." + k)"""
      }.mkString(",")
    }).flatten.toSet
  }
"""
  }

}
