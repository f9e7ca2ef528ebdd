/*
 * Command-line step that reads a JSON definition and has StartGenerating write each custom type
 * and each model into a temporary zip. It then unpacks the zip into the sources folder and writes
 * the routes text and three API docs into the resources folder. The four StringBuilders are filled
 * by every process call in turn. The zip must be closed before it is reopened for reading.
 */
package example

import java.io.{File, FileInputStream, FileOutputStream}
import java.nio.file.{Files, Paths}
import java.util.UUID
import java.util.zip.{ZipInputStream, ZipOutputStream}

import com.galnerex.rapidplay.generator.{Model, Router, StartGenerating}
import play.api.libs.json.{JsObject, Json}

import scala.concurrent.ExecutionContext

/**
 * Generates the code of a definition: Generate <definition.json> <sources folder> <resources folder>.
 * The sources get the zip's generated/ and application/ packages; the resources get the routes
 * lines as v1.routes and the three docs.
 */
object Generate {
  def main(args: Array[String]): Unit = {
    // Exactly three arguments are required; any other count throws a MatchError.
    val Array(definitionFile, sources, resources) = args
    val definition = Json.parse(new FileInputStream(definitionFile))
    val packageName = (definition \ "packageName").as[String]
    val customTypes = (definition \ "customTypes").as[JsObject]
    val generating = new StartGenerating(new Model, new Router)(ExecutionContext.global)
    val zipFile = generating.tempZipFile(UUID.randomUUID())
    val zip = new ZipOutputStream(new FileOutputStream(zipFile))
    val Seq(doc, docNew, docJson, routes) = Seq.fill(4)(new StringBuilder)

    customTypes.keys.foreach { name =>
      generating.customTypes(packageName, name, (customTypes \ name).get, (customTypes \ name \ "properties").as[JsObject], customTypes.keys.toSet, zip)
    }
    (definition \ "models").as[List[JsObject]].foreach { model =>
      // The trailing .get makes a failing model stop the whole run.
      generating.process(UUID.randomUUID(), packageName, model, (model \ "properties").as[JsObject], customTypes.keys.toSet,
        zip, doc, docNew, docJson, routes).get
    }
    zip.close()

    val unzip = new ZipInputStream(new FileInputStream(zipFile))
    Iterator.continually(unzip.getNextEntry).takeWhile(_ != null).foreach { entry =>
      // Entries under generated/app/ lose that prefix; any other entry keeps its full path below
      // the sources folder.
      val target = new File(sources, entry.getName.stripPrefix("generated/app/"))
      target.getParentFile.mkdirs()
      val out = new FileOutputStream(target)
      generating.copy(unzip, out)
      out.close()
    }
    unzip.close()
    Seq("v1.routes" -> routes, "doc.txt" -> doc, "openapi.yaml" -> docNew, "openapi-local.yaml" -> docJson).foreach {
      case (name, text) =>
        Files.createDirectories(Paths.get(resources))
        Files.write(Paths.get(resources, name), text.toString.getBytes("UTF-8"))
    }
  }
}
