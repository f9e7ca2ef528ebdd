/*
 * MongoDB store of the built-in auth users: every call resolves the user collection from
 * ReactiveMongoApi afresh and turns each write result into its ok flag.
 */
package com.galnerex.rapidplay.builtin.auth

import javax.inject.{Inject, Singleton}
import com.galnerex.rapidplay.definitions.Repository
import play.api.MarkerContext
import play.api.libs.json.{JsObject, Json}
import play.modules.reactivemongo.ReactiveMongoApi
import reactivemongo.api.{Cursor, QueryOpts}
import reactivemongo.play.json._
import reactivemongo.play.json.collection.JSONCollection

import scala.concurrent.{ExecutionContext, Future}

/**
 * The users of the built-in auth routes, in the collection "user" that a generated user model
 * writes too.
 */
@Singleton
class RepositoryImpl @Inject()(reactiveMongoApi: ReactiveMongoApi)(implicit ec: ExecutionContext) extends Repository[User] {

  override def collection: Future[JSONCollection] = reactiveMongoApi.database.map(_.collection[JSONCollection]("user"))

  override def getOne(filter: JsObject)(implicit mc: MarkerContext): Future[Option[User]] =
    collection.flatMap(_.find(filter, Option.empty[JsObject]).one[User])

  /**
   * Skips skipN documents and sorts on time, with order as the direction (1 ascending, -1
   * descending). It collects at most limitN users, and a cursor error fails the future.
   */
  override def get(filter: JsObject, order: Int, skipN: Int, limitN: Int)(implicit mc: MarkerContext): Future[List[User]] =
    collection.flatMap(_.find(filter, Option.empty[JsObject])
      .options(QueryOpts(skipN = skipN, batchSizeN = limitN, flagsN = 0))
      .sort(Json.obj("time" -> order))
      .cursor[User]()
      .collect[List](limitN, Cursor.FailOnError[List[User]]()))

  /**
   * Without a limit, at most 10 users come back.
   */
  override def get(filter: JsObject, order: Int, skipN: Int)(implicit mc: MarkerContext): Future[List[User]] =
    get(filter, order, skipN, 10)

  override def create(data: User)(implicit mc: MarkerContext): Future[Boolean] =
    collection.flatMap(_.insert(ordered = false).one(data)).map(_.ok)

  override def upsert(filter: JsObject, data: User)(implicit mc: MarkerContext): Future[Boolean] =
    // Replaces the first match with data, or inserts data when nothing matches.
    collection.flatMap(_.update(ordered = false).one(filter, data, upsert = true)).map(_.ok)

  override def update(filter: JsObject, data: JsObject)(implicit mc: MarkerContext): Future[Boolean] =
    // data is the update document, applied with multi to every matching user.
    collection.flatMap(_.update(ordered = false).one(filter, data, multi = true)).map(_.ok)
}
