/*
 * Tests ModelDefinition's query parsing by extending it with String types and inert members, so
 * genQuery, genQueryDirect, genAggrQuery and checkQuery run with no store; any thrown exception
 * counts as a refusal.
 */
package com.galnerex.rapidplay.definitions

import com.galnerex.rapidplay.abstraction.UserSession
import com.galnerex.rapidplay.exceptions.BadRequestException
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

import scala.concurrent.Future

/**
 * The query bridge, on a model whose store is never reached.
 */
class ModelDefinitionTest extends ModelDefinition[String, String, String] {
  def repository: Repository[String] = null
  val fields, fieldsPrivate, fieldsPublic: Set[String] = Set()
  protected val readAcl, createAcl, updateAcl, deleteAcl: List[String] = Nil
  val fieldProperties: Set[PropertyDefinition[AnyRef]] = Set()
  def createValidators(implicit userSession: UserSession[String], appRequest: String): List[String => Future[Boolean]] = Nil
  def readValidators(implicit userSession: UserSession[String]): List[String => Future[Boolean]] = Nil
  def validate(model: String)(implicit session: UserSession[String]): Future[Boolean] = Future.successful(true)

  /**
   * The query is passed by name, so the parse runs inside Try and its exception is caught.
   */
  private def refused(query: => Any): Boolean = scala.util.Try(query).isFailure

  @Test def genQueryTakesWhereAlone(): Unit = {
    assertEquals(Json.obj("rent" -> Json.obj("$gte" -> 100)), genQuery("{where:{rent:{$gte:100}}}"))
    assertEquals(Json.obj(), genQuery("{}"))
    // A filter holding an order key is refused, while an empty filter gives an empty query.
    assertTrue(refused(genQuery("{order:{rent:1}}")))
  }

  @Test def genQueryDirectAddsIdAndRefusesAnEmptyProjection(): Unit = {
    // A projection gains _id -1, and an empty projection is refused.
    assertEquals(Json.obj("title" -> 1, "_id" -> -1), genQueryDirect("{title:1}"))
    assertTrue(refused(genQueryDirect("{}")))
  }

  @Test def genAggrQueryReadsArrayAndObjectForms(): Unit = {
    assertEquals(2, genAggrQuery("""[{$group:{_id:"$city",total:{$sum:1}}},{$limit:5}]""").size)
    // The object form yields one stage per key, in key order.
    assertEquals(List("Skip", "Limit", "UnwindField", "Project", "AddFields"),
      genAggrQuery("{$skip:1,$limit:2,$unwind:\"$tags\",$project:{title:1},$addFields:{n:1}}").map(_.getClass.getSimpleName))
    assertTrue(refused(genAggrQuery("[{$out:\"copy\"}]")))
    // Group accumulators are limited, and $add is refused with this message.
    try { genAggrQuery("""[{$group:{_id:"$city",low:{$add:"$rent"}}}]"""); fail() }
    catch { case e: BadRequestException => assertEquals("$add is not supported in the group!", e.getMessage) }
  }

  @Test def checkQueryAllowsListedOperatorsAndRoleKeysForReadsOnly(): Unit = {
    assertEquals(Json.obj("$or" -> Json.arr(Json.obj("a" -> Json.obj("$in" -> Json.arr(1))))), genQuery("{where:{$or:[{a:{$in:[1]}}]}}"))
    assertTrue(refused(genQuery("{where:{a:{$where:1}}}")))
    assertTrue(refused(genQuery("{where:{$or:[{a:{$where:1}}]}}")))
    // __roles__ passes only with READ, and __manager__ is refused even with READ; the lines above
    // show $where refused inside $or too.
    assertEquals(Json.obj("__roles__" -> "x"), genQuery("{where:{__roles__:\"x\"}}")("READ"))
    assertTrue(refused(genQuery("{where:{__roles__:\"x\"}}")))
    assertTrue(refused(genQuery("{where:{__manager__:1}}")("READ")))
  }
}
