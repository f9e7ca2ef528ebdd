/*
 * Turns client-supplied query strings into MongoDB filter, projection and aggregation JSON, and
 * runs each model's create and read validators. genQuery, genQueryDirect and genAggrQuery first
 * wrap bare keys in quotes with the same regex and parse the result. They then pass every nested
 * object through checkQuery before building their output. checkQuery recurses into objects and
 * arrays of objects, and throws on a "__" key (except "__roles__" for READ) or on a "$" operator
 * outside allowedOperators. Implementers supply the repository, field sets, ACL lists and
 * validators.
 */
package com.galnerex.rapidplay.definitions

import java.util.UUID

import com.galnerex.rapidplay.abstraction.UserSession
import com.galnerex.rapidplay.exceptions.BadRequestException
import play.api.libs.json.{JsError, JsLookupResult, JsNumber, JsObject, JsString, JsSuccess, Json}
import reactivemongo.play.json._
import reactivemongo.play.json.collection.JSONBatchCommands.AggregationFramework.{GroupFunction, PipelineOperator}
import reactivemongo.play.json.collection.JSONBatchCommands.{AggregationFramework => Aggregation}

import scala.concurrent.{ExecutionContext, Future}

trait ModelDefinition[T, U, R] {

  trait DynamicAclCreateConfig {
    val f: JsObject
    val power: Int
    val rolesCanAssign: Set[String]
  }

  def repository: Repository[T]

  val fields: Set[String]
  val fieldsPrivate: Set[String]
  val fieldsPublic: Set[String]

  protected val readAcl: List[String]
  protected val createAcl: List[String]
  protected val updateAcl: List[String]
  protected val deleteAcl: List[String]

  val fieldProperties: Set[PropertyDefinition[AnyRef]]

  /**
   * Defaults to no hooks, so executeCreateHooks does nothing unless this is overridden.
   */
  def createHooks(implicit r: R): List[(T) => Unit] = Nil

  def executeCreateHooks(d: T)
                        (implicit us: UserSession[U], r: R): Unit = {
    // Hooks run synchronously in list order, and an exception from one stops the ones after it.
    createHooks.foreach(hook => hook(d))
  }

  def createValidators(implicit userSession: UserSession[U], appRequest: R): List[T => Future[Boolean]]

  def readValidators(implicit userSession: UserSession[U]): List[T => Future[Boolean]]

  def validate(model: T)(implicit session: UserSession[U]): Future[Boolean]

  def createValidate(model: T)(implicit
                               session: UserSession[U],
                               appRequest: R,
                               executionContext: ExecutionContext
  ): Future[Boolean] = {
    // createValidators is a def, so the list is built once for the emptiness check and again here.
    // All validators run concurrently, and the result is true only if every one returns true; one
    // failed future fails the whole result.
    if (createValidators.nonEmpty)
      Future.sequence(createValidators.map(_ (model))).map(_.forall(_ == true))
    else Future(true)
  }

  def readValidate(model: T)(implicit
                             session: UserSession[U],
                             executionContext: ExecutionContext
  ): Future[Boolean] = {
    if (readValidators.nonEmpty)
      Future.sequence(readValidators.map(_ (model))).map(_.forall(_ == true))
    else Future(true)
  }

  def doesManage(id: UUID)(implicit session: UserSession[U], executionContext: ExecutionContext): Future[Boolean] = {
    // Yields true only if a record has this id and its "__manager__" holds the session's id.
    repository.getOne(Json.obj("id" -> id, "__manager__" -> Json.obj("$in" -> List(session.id)))).map(_.isDefined)
  }

  private val allowedOperators = Set(
    "$in",
    "$nin",
    "$ne",
    "$or",
    "$and",
    "$text",
    "$search",
    "$gt",
    "$lt",
    "$gte",
    "$lte",
    "$regex",
    "$options",
    "$near",
    "$group",
    "$max",
    "$addFields",
    "$project",
    "$sum",
    "$add",
    "$subtract",
    "$avg",
    "$floor",
    "$divide",
    "$multiply",
    "$exists",
    "$skip",
    "$limit",
    "$unwind",
    "$push",
    "$first",
    "$replaceRoot"
  )

  // FIXME Throw better error messages
  protected def checkQuery(q: JsObject)(implicit operationType: String = "X"): Unit = {
    // With the default operationType "X", "__roles__" is rejected like any other "__" key; only
    // "READ" lets it through.
    q.keys.foreach(key => {
      if (key.contains("__")) {
        key match {
          case "__roles__" if operationType == "READ" =>
          case _ => throw new Error(s"The key ($key) is not supported by QueryBridge")
        }
      }
      "(\\$\\w*)".r
        .findAllIn(key)
        .foreach(op => {
          // Every "$"-prefixed token in the key is checked, so a bare "$" or an unlisted operator
          // such as "$where" throws.
          if (!allowedOperators.contains(op))
            throw new Error(s"The operation ($op) is not supported by QueryBridge")
        })

      (q \ key).validate[JsObject] match {
        // Nested objects are checked with the default operationType rather than the caller's, so
        // "__roles__" is refused below the top level.
        case JsSuccess(value, _) =>
          checkQuery(value)
        // Arrays of objects, as under "$or", are checked element by element; scalars and other
        // arrays are not inspected.
        case JsError(errors) =>
          (q \ key).validate[List[JsObject]] match {
            case JsSuccess(values, _) =>
              values.foreach(value => checkQuery(value))
            case _ => None
          }
      }
    })
  }

  def genQueryDirect(q: String)(implicit operationType: String = "X"): JsObject = {
    // The regex wraps bare keys in quotes, e.g. {name: "x", $gt: 5} becomes {"name":"x","$gt":5},
    // which Json.parse accepts.
    val regex = """((\{)|(\,))(\s*)((\$*)\w+)(\s*)(\:)(\s*)""".r
    val query =
      Json.parse(regex.replaceAllIn(q, "$1\"$5\"$8")).as[JsObject]
    if (query.keys.isEmpty) throw new Error(s"Projection object should not be empty")
    checkQuery(query)
    // The right-hand side of ++ wins, so any "_id" the client sent is replaced by -1.
    query ++ Json.obj("_id" -> -1)
  }

  def genAggrQuery(
                    q: String)(implicit operationType: String = "X"
  ): List[PipelineOperator] = {

    // Only the first key of an accumulator object is read. "$sum" needs a number, and the others
    // need a string such as "$price"; an empty object makes head throw.
    def processArg(js: JsLookupResult): GroupFunction = {
      js.validate[JsObject] match {
        case JsSuccess(success, _) =>
          success.keys.head match {
            case "$sum" =>
              Aggregation.Sum((success \ "$sum").as[JsNumber])
            case "$avg" =>
              Aggregation.Avg((success \ "$avg").as[JsString])
            case "$max" =>
              Aggregation.Max((success \ "$max").as[JsString])
            case "$first" =>
              Aggregation.First((success \ "$first").as[JsString])
            case "$push" =>
              Aggregation.Push((success \ "$push").as[JsString])
            case a @ _ => throw new BadRequestException(s"$a is not supported in the group!")
          }
        case JsError(errors) =>
          // Reached when the accumulator is not an object, e.g. a bare string.
          throw new Error(s"Unsupported accumulator")
      }
    }

    def processGroup(obj: JsObject): Aggregation.Group = {
      val group = (obj \ "$group").as[JsObject]
      checkQuery(group)(operationType)
      // Each key except "_id" becomes an output field paired with its accumulator.
      val arg = group.keys.toSeq.filterNot(_ == "_id").map(b => b -> processArg(group \ b))
      (group \ "_id").validate[JsObject] match {
        // An object "_id" gives a compound group key; otherwise it must be a string, or as throws.
        case JsSuccess(success, _) =>
          Aggregation.Group(success)(arg: _*)
        case JsError(_) =>
          Aggregation.Group((group \ "_id").as[JsString])(arg: _*)
      }
    }

    // Maps a single pipeline stage name of `ops` to its operator
    def caseMatch(ops: JsObject): String => PipelineOperator = {

      // Each stage's body is checked with checkQuery or type-validated before its operator is
      // built.
      case "$addFields" =>
        val addFields = (ops \ "$addFields").as[JsObject]
        checkQuery(addFields)(operationType)
        Aggregation.AddFields(addFields)

      case "$project" =>
        val project = (ops \ "$project").as[JsObject]
        checkQuery(project)(operationType)
        Aggregation.Project(project)

      case "$replaceRoot" =>
        (ops \ "$replaceRoot" \ "newRoot").validate[String] match {
          case JsSuccess(success, _) =>
            Aggregation.ReplaceRootField(success)
          case JsError(errors) =>
            throw new BadRequestException(errors.mkString("\n"))

        }

      case "$unwind" =>
        (ops \ "$unwind").validate[String] match {
          case JsSuccess(success, _) =>
            Aggregation.Unwind(success)
          case JsError(errors) =>
            throw new BadRequestException(errors.mkString("\n"))
        }

      // Limit and skip need an integer; a string such as "10" fails validation and gives a
      // BadRequestException.
      case "$limit" =>
        (ops \ "$limit").validate[Int] match {
          case JsSuccess(success, _) =>
            Aggregation.Limit(success)
          case JsError(errors) =>
            throw new BadRequestException(errors.mkString("\n"))
        }

      case "$skip" =>
        (ops \ "$skip").validate[Int] match {
          case JsSuccess(success, _) =>
            Aggregation.Skip(success)
          case JsError(errors) =>
            throw new BadRequestException(errors.mkString("\n"))
        }

      case "$group" =>
        processGroup(ops)

      // Stage names not matched above, e.g. "$match" or "$sort", are rejected even though some
      // appear in allowedOperators.
      case key => throw new Error(s"Pipeline operation `$key`  not supported yet")

    }

    val regex = """((\{)|(\,))(\s*)((\$*)\w+)(\s*)(\:)(\s*)""".r
    val parsed =
      Json.parse(regex.replaceAllIn(q, "$1\"$5\"$8"))
    parsed.validate[List[JsObject]] match {
      // Array form: each element is one stage keyed by its first key, and the stages keep the
      // array order.
      case JsSuccess(ops, _) =>
        ops.map(op => {
          caseMatch(op)(op.keys.head)
        })
      // Object form: each key is a stage, taken in the object's key order, so a stage name can
      // appear only once.
      case JsError(_) =>
        val ops = parsed.as[JsObject]
        ops.keys.toList.map(caseMatch(ops))
    }
  }

  def genQuery(q: String)(implicit operationType: String = "X"): JsObject = {
    val regex = """((\{)|(\,))(\s*)((\$*)\w+)(\s*)(\:)(\s*)""".r
    val filter =
      Json.parse(regex.replaceAllIn(q, "$1\"$5\"$8")).as[JsObject]

    // "where" is the only accepted top-level key, and its body is checked against the caller's
    // operationType.
    val filters: Set[JsObject] = filter.keys.map {
      case "where" =>
        val where = (filter \ "where").as[JsObject]
        checkQuery(where)(operationType)
        where
      case key => throw new Error(s"""Filter "$key"  not supported yet""")
    }.toSet
    if (filters.size > 1) {
      filters.reduce((prev, curr) => prev ++ curr)
    } else if (filters.isEmpty) {
      // An empty filter such as "{}" yields an empty object, which matches every document.
      Json.obj()
    } else
      filters.head
  }
}
