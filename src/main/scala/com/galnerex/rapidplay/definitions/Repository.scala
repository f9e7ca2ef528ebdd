/*
 * Declares a generic MongoDB data-access contract over a JSON collection. Implementers supply the
 * collection and the typed create, upsert, update and find methods. Projected finds, deletes,
 * counts and aggregations are built here on that collection. Each of these first resolves the
 * collection future and then runs the driver call inside it, so each needs an implicit
 * ExecutionContext.
 */
package com.galnerex.rapidplay.definitions

import reactivemongo.api.Cursor
import reactivemongo.api.QueryOpts
import play.api.MarkerContext
import scala.concurrent.Future
import play.api.libs.json.JsObject
import reactivemongo.play.json.collection.JSONCollection
import reactivemongo.play.json.collection.JSONBatchCommands.AggregationFramework.PipelineOperator
import reactivemongo.play.json.collection.JSONBatchCommands.AggregationFramework.Match
import scala.concurrent.ExecutionContext

trait Repository[T] {
  import play.api.libs.json.Json
  import reactivemongo.play.json._
  import reactivemongo.play.json.collection.JSONBatchCommands._

  //function to get the collection
  def collection: Future[JSONCollection]

  //function that writes the Data to the Database
  def create(data: T)(implicit mc: MarkerContext): Future[Boolean]

  def upsert(filter: JsObject, data: T)(implicit mc: MarkerContext): Future[Boolean]
  def update(filter: JsObject, data: JsObject)(
      implicit mc: MarkerContext): Future[Boolean]

  //function to get one result from the database
  def getOne(filter: JsObject)(implicit mc: MarkerContext): Future[Option[T]]

  //function to Get the Data from the Database to the Server:
  def get(filter: JsObject, order: Int, skipN: Int, limitN: Int)(
      implicit mc: MarkerContext): Future[List[T]]

  def get(filter: JsObject, order: Int, skipN: Int)(
      implicit mc: MarkerContext): Future[List[T]]

  /**
   * Skips skipN documents, sorts on the time field by order (1 ascending, -1 descending) and
   * returns at most limitN projected raw documents.
   */
  def get(filter: JsObject, projection: JsObject, order: Int, skipN: Int, limitN: Int)(
      implicit mc: MarkerContext, ec: ExecutionContext): Future[List[JsObject]] = {

    // limitN is also the batch size, so a page of 20 arrives in one batch.
    val qOps = QueryOpts(skipN = skipN, batchSizeN = limitN, flagsN = 0)

    collection.flatMap { c =>
      c.find(filter, projection)
        .options(qOps)
        .sort(Json.obj("time" -> order))
        .batchSize(limitN)
        .cursor[JsObject]()
        .collect[List](limitN, Cursor.FailOnError[List[JsObject]]())
    }
  }

  def delete(filter: JsObject)(
      implicit mc: MarkerContext, ec: ExecutionContext): Future[Boolean] = {
    // Returns the write result's ok flag, not how many documents were removed.
    collection.flatMap(_.remove(filter)).map(_.ok)
  }

  def count(filter: JsObject)(
      implicit mc: MarkerContext, ec: ExecutionContext): Future[Int] = {
    collection.flatMap(_.count(Some(filter)))
  }

  def getAggr(qMatch: Match, otherOperators: List[PipelineOperator])(
    implicit mc: MarkerContext,
    executionContext: scala.concurrent.ExecutionContext): Future[List[AggregationFramework.pack.Document]] = {

    collection.flatMap { c =>
      // Runs qMatch first, then otherOperators in order. A limit of -1 collects every result, and
      // any error fails the future.
      c.aggregatorContext[JsObject](qMatch, otherOperators
      ).prepared.cursor.collect[List](-1, Cursor.FailOnError[List[JsObject]]())
    }
  }
}
