/*
 * Drives StartGenerating against an in-memory zip and four StringBuilders that collect docs and
 * routes, then reads the zip back to check what was written. Each test gets a fresh instance under
 * JUnit 4, so the zip and builders start empty. entries closes the zip, so it must come after all
 * writes and only once per test. The model helper fixes one model named Flat whose acl, constraint
 * and hook show up in the generated sources.
 */
package com.galnerex.rapidplay.generator

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.util.UUID
import java.util.zip.{ZipInputStream, ZipOutputStream}

import org.junit.Assert._
import org.junit.Test
import org.yaml.snakeyaml.{LoaderOptions, Yaml}
import play.api.libs.json.{JsObject, Json}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Success}

class StartGeneratingTest {
  private val generating = new StartGenerating(new Model, new Router)
  private val bytes = new ByteArrayOutputStream()
  private val zip = new ZipOutputStream(bytes)
  private val Seq(doc, docNew, docJson, routes) = Seq.fill(4)(new StringBuilder)

  private def model(modelType: String, properties: JsObject): JsObject = Json.obj("name" -> "Flat", "modelType" -> modelType,
    "acl" -> Json.obj("read" -> Json.arr("$Owner")), "constraints" -> Json.obj("title" -> Json.obj("minLength" -> 3)),
    "dynamicAcl" -> Json.obj(), "hooks" -> Json.obj("LatestOne" -> Json.obj()), "properties" -> properties)

  /**
   * Passes Set("address") as the custom type names, which the address property's value matches.
   */
  private def process(modelType: String, properties: JsObject) =
    generating.process(UUID.randomUUID(), "v1", model(modelType, properties), properties, Set("address"), zip, doc, docNew, docJson, routes)

  private def entries(): Map[String, String] = {
    zip.close()
    val in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray))
    // Maps each entry name to its text; reading the ZipInputStream stops at the end of the current
    // entry.
    Iterator.continually(in.getNextEntry).takeWhile(_ != null).map(e => e.getName -> scala.io.Source.fromInputStream(in).mkString).toMap
  }

  @Test def processWritesTheModelsSourcesRoutesAndDocs(): Unit = {
    val properties = Json.obj("title" -> Json.obj("type" -> "String", "required" -> true), "address" -> "address")
    assertEquals(Success("title:|:address"), process("USER_INDEPENDENT", properties))
    val written = entries()
    assertEquals(Set("generated/app/generated/flat/Flat.scala", "generated/app/generated/flat/Repository.scala",
      "generated/app/generated/flat/Model.scala", "generated/app/generated/flat/Router.scala",
      "generated/app/application/flat/Router.scala"), written.keySet)
    val modelSource = written("generated/app/generated/flat/Model.scala")
    assertTrue(modelSource.contains("protected val readAcl: List[String] = List(\"$Owner\")"))
    // createAcl is absent from the model's acl yet comes out as $Everyone, and minLength 3 alone
    // yields a Length whose upper bound is 1000000000L.
    assertTrue(modelSource.contains("protected val createAcl: List[String] = List(\"$Everyone\")"))
    assertTrue(modelSource.contains("new com.galnerex.rapidplay.validators.Length(3, 1000000000L)"))
    // The LatestOne hook becomes a latestOneGet method.
    assertTrue(modelSource.contains("def latestOneGet()"))
    assertEquals("-> /flat v1.application.flat.Router", routes.toString.trim)
    assertTrue(Seq(doc, docNew, docJson).forall(_.toString.contains("/flat")))
    // Rejecting duplicate keys makes the load fail if a doc repeats a key.
    val yaml = new Yaml(new LoaderOptions { setAllowDuplicateKeys(false) })
    Seq(docNew, docJson).map(d => yaml.load[java.util.Map[String, AnyRef]](d.toString).get("components").toString)
      .foreach(c => assertTrue(c, c.contains("items={ref=#/components/schemas/flat}") && c.contains("properties={title={}, address={}, token=")))
  }

  @Test def aBooleanPropertyValueCountsAsPublic(): Unit = {
    // A plain true counts as public, while the typed note marked private does not.
    assertEquals(Set("flag"), GenUtil.getPublicProperties(Json.obj("flag" -> true, "note" -> Json.obj("type" -> "String", "private" -> true))))
  }

  @Test def customTypesWritesTheTypeWithItsKeys(): Unit = {
    generating.customTypes("v1", "address", Json.obj(), Json.obj("city" -> "String"), Set("address"), zip)
    val source = entries()("generated/app/generated/address/Address.scala")
    assertTrue(source.contains("package v1.generated.address"))
    assertTrue(source.contains("case class Address(city:String)"))
  }

  @Test def reservedKeysFailAndWriteNothing(): Unit = {
    assertTrue(process("USER_INDEPENDENT", Json.obj("__secret" -> "String")).isFailure)
    assertTrue(process("USER_INDEPENDENT", Json.obj("type" -> "String")).isInstanceOf[Failure[_]])
    // Neither failing call put an entry into the zip.
    assertEquals(Map(), entries())
  }

  /**
   * A USER model may not declare email; the test expects an Error thrown rather than a Failure
   * returned.
   */
  @Test(expected = classOf[Error]) def aUserModelMayNotDefineEmail(): Unit = process("USER", Json.obj("email" -> "String"))
}
