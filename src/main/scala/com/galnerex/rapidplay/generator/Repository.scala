/*
 * Generates the Scala source for one model's MongoDB repository and stores it as a single entry in
 * a zip archive the caller is building. The model name is interpolated into a string template. The
 * template can be extended with extra methods chosen by the model's hook configuration. The text
 * is then written as one zip entry. The caller owns the open ZipOutputStream, and each call adds
 * and closes exactly one entry without closing the stream.
 */
package com.galnerex.rapidplay.generator

import play.api.libs.json.JsObject

import java.util.zip.{ZipEntry, ZipOutputStream}

/**
 * Holds no state, so one instance can generate repositories for any number of models.
 */
class Repository {

	/**
	 * The name is used three ways in the output: lowercased as the sub-package, capitalized as the
	 * model type, and unchanged as the collection name. For example, "order" gives package suffix
	 * "order", type Order, and collections "order" and "order_latestOne".
	 */
	private[generator] def genRepoClass(packageName:String, name:String, dir:String, properties:JsObject, config:ModelConfig,
	                                    zipOutputStream:ZipOutputStream) = {
		// The entry name is the directory followed by "/Repository.scala", e.g. "app/order"
		// becomes "app/order/Repository.scala".
		val filePath = s"$dir/Repository.scala"
		// Only the "LatestOne" hook key adds code, in the form of a parallel set of query and
		// upsert methods on the "_latestOne" collection. Other keys add empty text, and None adds
		// nothing. The nested hook block keeps its own | margins so the single stripMargin on the
		// assembled text trims them too. In the generated queries, limitN is used both as batch
		// size and as the collect cap, the three-argument overloads fix it at 10, and results are
		// sorted on "time" with order as the direction. getBytes uses the platform default
		// charset.
		val data = s"""package $packageName.${name.toLowerCase}
			|import java.util.{Date, UUID}
			|import javax.inject.{Inject, Singleton}
			|import akka.actor.ActorSystem
			|import play.api.libs.concurrent.CustomExecutionContext
			|import play.api.libs.json._
			|import play.api.{Logger, MarkerContext}
			|import play.modules.reactivemongo.ReactiveMongoApi
			|import play.mvc.Http.Request
			|import reactivemongo.api.{Cursor, QueryOpts}
			|import reactivemongo.api.collections.bson.BSONCollection
			|import reactivemongo.api.commands.WriteResult
			|import reactivemongo.play.json._
			|import reactivemongo.play.json.collection._
			|
			|import scala.concurrent.Future
			|import scala.language.implicitConversions
			|import scala.util.{Failure, Success}
			|
			|class JobExecutionContext @Inject()(actorSystem: ActorSystem) extends CustomExecutionContext(actorSystem, "userRepository.dispatcher")
			 |
			|/**
			|  * A trivial implementation for the ${name.capitalize} Repository.
			|  *
			|  * A custom execution context is used here to establish that blocking operations should be
			|  * executed in a different thread than Play's ExecutionContext, which is used for CPU bound tasks
			|  * such as rendering.
			|  */
			|@Singleton
			|class RepositoryImpl @Inject()()(implicit ec: JobExecutionContext, val reactiveMongoApi: ReactiveMongoApi)
			|extends com.galnerex.rapidplay.definitions.Repository[${name.capitalize}] {
			|
			|  override def collection: Future[JSONCollection] = reactiveMongoApi.database.map(_.collection[JSONCollection](s"$name"))
			|    ${
			config.hooks match {
				case Some(hooks) => hooks.keys.map {
					case "LatestOne" =>
						s"""
			|	def latestOneCollection: Future[JSONCollection] = reactiveMongoApi.database.map(_.collection[JSONCollection](s"${name}_latestOne"))
			|	def latestOneGet(filter: JsObject)(implicit mc: MarkerContext): Future[Option[${name.capitalize}]] = {
			|		latestOneCollection.flatMap (_.find(filter).one[${name.capitalize}])
			|	}
			|
			|	def latestOneGet(filter: JsObject, order: Int, skipN: Int, limitN: Int)(implicit mc: MarkerContext): Future[List[${name.capitalize}]] = {
			|		val qOps = QueryOpts(skipN = skipN, batchSizeN = limitN, flagsN = 0)
			|		latestOneCollection.flatMap (_.find(filter)
			|			.options(qOps)
			|			.sort(Json.obj("time" -> order))
			|			.batchSize(limitN)
			|			.cursor[${name.capitalize}]()
			|			.collect[List](limitN,Cursor.FailOnError[List[${name.capitalize}]]()))
			|	}
			|
			|	def latestOneGet(filter: JsObject, projection: JsObject, order: Int, skipN: Int, limitN: Int)(implicit mc: MarkerContext): Future[List[JsObject]] = {
			|		val qOps = QueryOpts(skipN = skipN, batchSizeN = limitN, flagsN = 0)
			|		latestOneCollection.flatMap (_.find(filter, projection)
			|		.options(qOps)
			|		.sort(Json.obj("time" -> order))
			|		.batchSize(limitN)
			|		.cursor[JsObject]()
			|		.collect[List](limitN,Cursor.FailOnError[List[JsObject]]()))
			|	}
			|
			|	def latestOneGet(filter: JsObject, order: Int, skipN: Int)(implicit mc: MarkerContext): Future[List[${name.capitalize}]] = {
			|		val qOps = QueryOpts(skipN = skipN, batchSizeN = 10, flagsN = 0)
			|		latestOneCollection.flatMap (_.find(filter)
			|			.options(qOps)
			|			.sort(Json.obj("time" -> order))
			|			.batchSize(10)
			|			.cursor[${name.capitalize}]()
			|			.collect[List](10,Cursor.FailOnError[List[${name.capitalize}]]()))
			|	}
			|
			|	def latestOneUpsert(filter: JsObject, data: ${name.capitalize})(implicit mc: MarkerContext): Future[Boolean] = {
			|		latestOneCollection.flatMap(_.update(filter, data, upsert =  true)).map(_.ok)
			|	}
			|
            """
					case _ => ""
				}.mkString("\n\t")
				case None => ""
			}
		}
			|
			|  private val logger = Logger(this.getClass)
			|
			|  override def getOne(filter: JsObject)(implicit mc: MarkerContext): Future[Option[${name.capitalize}]] = {
			|    collection.flatMap (_.find(filter).one[${name.capitalize}])
			|  }
			|
			|  override def get(filter: JsObject, order: Int, skipN: Int, limitN: Int)(implicit mc: MarkerContext): Future[List[${name.capitalize}]] = {
			|    val qOps = QueryOpts(skipN = skipN, batchSizeN = limitN, flagsN = 0)
			|    collection.flatMap (_.find(filter)
			|      .options(qOps)
			|      .sort(Json.obj("time" -> order))
			|      .batchSize(limitN)
			|      .cursor[${name.capitalize}]()
			|      .collect[List](limitN,Cursor.FailOnError[List[${name.capitalize}]]()))
			|  }
			|  override def get(filter: JsObject, order: Int, skipN: Int)(implicit mc: MarkerContext): Future[List[${name.capitalize}]] = {
			|    val qOps = QueryOpts(skipN = skipN, batchSizeN = 10, flagsN = 0)
			|    collection.flatMap (_.find(filter)
			|      .options(qOps)
			|      .sort(Json.obj("time" -> order))
			|      .batchSize(10)
			|      .cursor[${name.capitalize}]()
			|      .collect[List](10,Cursor.FailOnError[List[${name.capitalize}]]()))
			|  }
			|
			|
			|  override def create(data: ${name.capitalize})(implicit mc: MarkerContext): Future[Boolean] = {
			|    collection.flatMap(_.insert(data)).map(_.ok)
			|  }
			|
			|  override def upsert(filter: JsObject, data: ${name.capitalize})(implicit mc: MarkerContext): Future[Boolean] = {
			|    collection.flatMap(_.update(filter, data, upsert =  true)).map(_.ok)
			|  }
			|  override def update(filter: JsObject, data: JsObject)(implicit mc: MarkerContext): Future[Boolean] = {
			|    collection.flatMap(_.update(filter, data, multi =  true)).map(_.ok)
			|  }
			|}""".stripMargin.getBytes()
		// Reusing an entry name already written to the same stream makes putNextEntry fail with a
		// ZipException.
		val e = new ZipEntry(filePath)
		// Opening the entry must come before writing, because the stream attaches subsequent bytes
		// to the current entry.
		zipOutputStream.putNextEntry(e)
		zipOutputStream.write(data)
		// Closing the entry finalizes its data so the next generator can start its own entry,
		// while the stream itself stays open for the caller.
		zipOutputStream.closeEntry()
	}
}
