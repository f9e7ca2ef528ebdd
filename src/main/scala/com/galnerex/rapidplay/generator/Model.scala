/*
 * Generates, for one model, three Scala sources into an open zip: a case class from CaseClass, a
 * repository from Repository, and a Model class built here from a string template. The template
 * turns the definition's acl into role lists, its constraints into PropertyDefinition validators,
 * and its properties into full, public and private key sets. It also emits controller-facing
 * methods that check the acl, read the filter, projection, skip, limit and aggregate query
 * parameters, and call the generated repository. A LatestOne hook adds a create hook and the
 * latestOne endpoints.
 */
package com.galnerex.rapidplay.generator

import java.util.zip.{ZipEntry, ZipOutputStream}

import com.galnerex.rapidplay.generator.GenUtil.{getPrivateProperties, getPublicProperties}
import play.api.libs.json.{JsObject, Json}

/**
 * Writes a model's case class, its Repository.scala and its Model.scala, the ModelDefinition that
 * the generated Controller and Router call, under generated/<appDir>/<name>/.
 */
class Model {

  val caseClass = new CaseClass

  val repository = new Repository

  /**
   * Model.scala is written last, after the case class and repository sources, each as its own
   * entry under generated/<appDir>/<name>.
   */
  def generate(appDir: String, name: String, acl: JsObject, constraints: JsObject, dynamicAcl: JsObject, properties: JsObject,
               packageName: String, config: ModelConfig, zipOutputStream: ZipOutputStream)(implicit customTypes: Set[String]): Unit = {
    val dir = s"generated/$appDir/$name"
    caseClass.genCaseClass(packageName, name, dir, properties, config.modelType, zipOutputStream)
    repository.genRepoClass(packageName, name, dir, properties, config, zipOutputStream)
    // The package is cut back to its base because the template appends .generated.<name>:
    // v1.generated with name flat gives package v1.generated.flat. getBytes uses the platform
    // charset.
    val data = genModel(name, acl, constraints, properties, packageName.stripSuffix(".generated"), config).getBytes()
    zipOutputStream.putNextEntry(new ZipEntry(s"$dir/Model.scala"))
    zipOutputStream.write(data, 0, data.length)
    zipOutputStream.closeEntry()
  }

  /**
   * A role list of the acl, as Scala source; a missing key admits $Everyone.
   */
  private def roles(acl: JsObject, key: String): String =
    (acl \ key).asOpt[List[String]].getOrElse(List("$Everyone")).map(r => "\"" + r + "\"").mkString("List(", ", ", ")")

  /**
   * Quotes each key into a Scala Set literal, e.g. Set("a", "b"); an empty set gives Set().
   */
  private def strings(keys: Set[String]): String = keys.map(k => "\"" + k + "\"").mkString("Set(", ", ", ")")

  /**
   * Per constrained property: minLength and maxLength give validators.Length, email: true gives
   * validators.Email.
   */
  private def fieldProperties(constraints: JsObject, properties: JsObject): String =
    // Produces one PropertyDefinition source line per constrained key, joined with the indentation
    // the template expects; with no constraints, the result is an empty
    // Set[PropertyDefinition[String]]().
    constraints.keys.map { k =>
      val c = constraints \ k
      val (min, max) = ((c \ "minLength").asOpt[Int], (c \ "maxLength").asOpt[Long])
      // A missing bound is filled in: minLength 3 alone gives Length(3, 1000000000L), and
      // maxLength 50 alone gives Length(0, 50L).
      val length = if (min.isEmpty && max.isEmpty) None
      else Some(s"new com.galnerex.rapidplay.validators.Length(${min.getOrElse(0)}, ${max.getOrElse(1000000000L)}L)")
      // email: false is dropped like a missing flag, so a key with neither validator gets Set().
      val email = (c \ "email").asOpt[Boolean].filter(identity).map(_ => "new com.galnerex.rapidplay.validators.Email")
      // required is read from the property's own definition, not from its constraints, and
      // defaults to false.
      val required = (properties \ k \ "required").asOpt[Boolean].contains(true)
      s"""PropertyDefinition[String]("$k", Set(${(length ++ email).mkString(", ")}), $required)"""
    }.mkString(",\n    ")

  /**
   * Builds the source of the generated Model class. Lists sort on order -1, with skip defaulting
   * to 0 and limit to 100. Updates go through checkQuery and are then wrapped in $set with a fresh
   * updateTime. For a USER model, the fallback session of create takes the new user's own id; for
   * other models it takes a random id. With LatestOne, each created item is upserted into the
   * latestOne store, keyed by its __manager__ and waiting up to 10 seconds.
   */
  private def genModel(name: String, acl: JsObject, constraints: JsObject, properties: JsObject, packageName: String,
                       config: ModelConfig)(implicit customTypes: Set[String]): String = {
    val n = name.capitalize
    val user = config.modelType == "USER"
    // The LatestOne hook is detected by its key alone; its value is not read here.
    val latestOne = config.hooks.exists(_.keys.contains("LatestOne"))
    // In this template $$ yields a single $, so the generated checks compare against $Everyone,
    // $Owner and the like, matching the literals from roles. Every endpoint goes through guarded.
    // access grants an empty narrowing for $Everyone, for $Authenticated or $Unauthenticated by
    // login state, or for a shared role. Otherwise $Owner needs a managed id, or narrows lists to
    // __manager__ holding the session id; anything else answers Forbidden. Exceptions inside, such
    // as a non-numeric skip or a refused query, become BadRequest with the cause's message.
    s"""
package $packageName.generated.$name

import java.util.{Date, UUID}
import javax.inject.Inject

import com.galnerex.rapidplay.abstraction.UserSession
import com.galnerex.rapidplay.definitions.{ApplicationResult, ModelDefinition, PropertyDefinition}
import com.galnerex.rapidplay.enums.LoginProvider
import hooks.AppRequest
import play.api.libs.json._
import play.api.mvc.Result
import reactivemongo.play.json.collection.JSONBatchCommands.AggregationFramework.Match

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * Auto generated coded by RapidPlay
 */
class Model @Inject()(val repository: RepositoryImpl)(implicit ec: ExecutionContext)
  extends ModelDefinition[$n, $packageName.generated.user.User, AppRequest] {

  type Session = UserSession[$packageName.generated.user.User]

  val fields: Set[String] = ${strings(properties.keys.toSet)}
  val fieldsPrivate: Set[String] = ${strings(getPrivateProperties(properties))}
  val fieldsPublic: Set[String] = ${strings(getPublicProperties(properties))}

  protected val readAcl: List[String] = ${roles(acl, "read")}
  protected val createAcl: List[String] = ${roles(acl, "create")}
  protected val updateAcl: List[String] = ${roles(acl, "update")}
  protected val deleteAcl: List[String] = ${roles(acl, "delete")}

  val fieldProperties: Set[PropertyDefinition[AnyRef]] = Set[PropertyDefinition[String]](
    ${fieldProperties(constraints, properties)}).map(_.asInstanceOf[PropertyDefinition[AnyRef]])

  def createValidators(implicit userSession: Session, appRequest: AppRequest): List[$n => Future[Boolean]] = List(validate(_))

  def readValidators(implicit userSession: Session): List[$n => Future[Boolean]] = Nil

  def validate(model: $n)(implicit session: Session): Future[Boolean] = Future {
    val js = Json.toJson(model)
    fieldProperties.forall(p => p.validate((js \\ p.name).asOpt[String].orNull))
  }
${if (latestOne) s"""
  override def createHooks(implicit r: AppRequest): List[$n => Unit] =
    List(item => Await.ready(repository.latestOneUpsert(Json.obj("__manager__" -> item.__manager__), item), 10.seconds))
""" else ""}
  private def session(implicit r: AppRequest): Option[Session] = r.user.map(_.asInstanceOf[Session])

  private def param(key: String)(implicit r: AppRequest): Option[String] = r.getQueryString(key)

  private def filter(implicit r: AppRequest): JsObject = param("filter").map(genQuery(_)("READ")).getOrElse(Json.obj())

  private def projection(implicit r: AppRequest): JsObject = genQueryDirect(param("projection").getOrElse("{}"))("READ")

  private def skip(implicit r: AppRequest): Int = param("skip").map(_.toInt).getOrElse(0)

  private def limit(implicit r: AppRequest): Int = param("limit").map(_.toInt).getOrElse(100)

  /**
   * The narrowing of the query that the acl leaves to the request, None when it admits nothing:
   * $$Owner admits a by-id operation on a managed item, and otherwise the items it manages.
   */
  private def access(acl: List[String], id: Option[UUID])(implicit r: AppRequest): Future[Option[JsObject]] =
    if (acl.contains("$$Everyone") || acl.contains(if (r.user.isDefined) "$$Authenticated" else "$$Unauthenticated") ||
      session.exists(_.roles.exists(acl.contains))) Future(Some(Json.obj()))
    else (session, id) match {
      case (Some(s), Some(i)) if acl.contains("$$Owner") => doesManage(i)(s, ec).map(manages => if (manages) Some(Json.obj()) else None)
      case (Some(s), None) if acl.contains("$$Owner") => Future(Some(Json.obj("__manager__" -> Json.obj("$$in" -> List(s.id)))))
      case _ => Future(None)
    }

  private def guarded(acl: List[String], id: Option[UUID] = None)(block: JsObject => Future[Result])(implicit r: AppRequest): Future[Result] =
    access(acl, id).flatMap {
      case Some(narrowing) => block(narrowing)
      case None => Future(ApplicationResult.Forbidden())
    }.recover { case e: Throwable => ApplicationResult.BadRequest(Option(e.getCause).getOrElse(e).getMessage) }

  def get()(implicit r: AppRequest): Future[Result] = guarded(readAcl) { narrowing =>
    repository.get(filter ++ narrowing, -1, skip, limit).map(items => ApplicationResult.Ok(items.map(_.toPublic.toJsValue)))
  }

  def get(id: UUID)(implicit r: AppRequest): Future[Result] = guarded(readAcl, Some(id)) { _ =>
    repository.getOne(Json.obj("id" -> id)).map(_.map(_.toPublicOk).getOrElse(ApplicationResult.NotFound()))
  }

  def getProjected()(implicit r: AppRequest): Future[Result] = guarded(readAcl) { narrowing =>
    repository.get(filter ++ narrowing, projection, -1, skip, limit).map(items => ApplicationResult.Ok(items))
  }

  def getAggr()(implicit r: AppRequest): Future[Result] = guarded(readAcl) { narrowing =>
    val operators = genAggrQuery(param("aggregate").getOrElse("[]"))("READ")
    repository.getAggr(Match(filter ++ narrowing), operators).map(items => ApplicationResult.Ok(items))
  }

  def count()(implicit r: AppRequest): Future[Result] = guarded(readAcl) { narrowing =>
    repository.count(filter ++ narrowing).map(c => ApplicationResult.Ok(JsNumber(c)))
  }

  /**
   * The items of the query that the read acl admits; none when it admits nothing.
   */
  def getDirect(q: String)(implicit r: AppRequest): Future[List[$n]] = access(readAcl, None).flatMap {
    case Some(narrowing) => repository.get(genQuery(q)("READ") ++ narrowing, -1, skip, limit)
    case None => Future(Nil)
  }

  def create(c: ${n}Create)(implicit r: AppRequest): Future[Result] = guarded(createAcl) { _ =>
    implicit val s: Session = session.getOrElse(UserSession(${if (user) "c.id" else "UUID.randomUUID()"}, LoginProvider.Email, Set.empty[String]))
    val item = c.to$n${if (user) "()" else ""}
    createValidate(item).flatMap {
      case true => repository.create(item).map { _ =>
        executeCreateHooks(item)
        item.toPublicOk
      }
      case false => Future(ApplicationResult.BadRequest("$n breaks a constraint"))
    }
  }

  private def set(update: JsObject): JsObject = {
    checkQuery(update)
    Json.obj("$$set" -> (update ++ Json.obj("updateTime" -> new Date())))
  }

  def update(id: UUID, update: JsObject)(implicit r: AppRequest): Future[Result] = guarded(updateAcl, Some(id)) { _ =>
    repository.update(Json.obj("id" -> id), set(update)).map(_ => ApplicationResult.Ok())
  }

  def update(update: JsObject)(implicit r: AppRequest): Future[Result] = guarded(updateAcl) { narrowing =>
    repository.update(filter ++ narrowing, set(update)).map(_ => ApplicationResult.Ok())
  }

  def delete(id: UUID)(implicit r: AppRequest): Future[Result] = guarded(deleteAcl, Some(id)) { _ =>
    repository.delete(Json.obj("id" -> id)).map(_ => ApplicationResult.Ok())
  }

  def delete()(implicit r: AppRequest): Future[Result] = guarded(deleteAcl) { narrowing =>
    repository.delete(filter ++ narrowing).map(_ => ApplicationResult.Ok())
  }
${if (latestOne) s"""
  def latestOneGet(id: UUID)(implicit r: AppRequest): Future[Result] = guarded(readAcl, Some(id)) { _ =>
    repository.latestOneGet(Json.obj("id" -> id)).map(_.map(_.toPublicOk).getOrElse(ApplicationResult.NotFound()))
  }

  def latestOneGet()(implicit r: AppRequest): Future[Result] = guarded(readAcl) { narrowing =>
    repository.latestOneGet(filter ++ narrowing, -1, skip, limit).map(items => ApplicationResult.Ok(items.map(_.toPublic.toJsValue)))
  }

  def latestOneGetProjected()(implicit r: AppRequest): Future[Result] = guarded(readAcl) { narrowing =>
    repository.latestOneGet(filter ++ narrowing, projection, -1, skip, limit).map(items => ApplicationResult.Ok(items))
  }
""" else ""}
}
"""
  }
}
