/*
 * Turns one JSON model definition into generated sources written into a caller-supplied zip
 * stream. process checks the property keys, builds a ModelConfig and passes it to run, which
 * generates the model and then its router. The four StringBuilders passed through to the router
 * collect documentation, constructor, JSON and route text across calls. customTypes writes a
 * standalone case class into the same stream.
 */
package com.galnerex.rapidplay.generator

import java.io._
import java.util.UUID
import java.util.zip.ZipOutputStream
import javax.inject.Inject

import com.galnerex.rapidplay.utils.TempFile

import play.api.libs.json._

import scala.concurrent.ExecutionContext
import scala.util.{Success, Try}

class StartGenerating @Inject()(model: Model,
                                router: Router
                               )(implicit ec: ExecutionContext) {

  val caseClass = new CaseClass

  /**
   * Recursive substring search over the list; an empty list gives false.
   */
  def contains(text: List[String], chr: String): Boolean = text match {
    case h :: t => h.contains(chr) || contains(t, chr)
    case Nil => false
  }

  def tempZipFile(projectId: UUID): File = TempFile.create(s"project${projectId.toString}", ".zip")

  /**
   * One 12 MiB buffer is allocated per instance and reused by every copy call.
   */
  private val BUFFER = new Array[Byte](1024 * 1024 * 12)

  @throws[IOException]
  def copy(input: InputStream, output: OutputStream): Unit = {
    // read returns -1 at end of stream; only bytesRead bytes of the buffer are written each pass.
    var bytesRead = input.read(BUFFER)

    while (bytesRead != -1) {
      output.write(BUFFER, 0, bytesRead)
      bytesRead = input.read(BUFFER)
    }
  }

  /**
   * Creates the temp file through TempFile, logs its current length and returns it.
   */
  def writeToZipFile(projectId: UUID): File = {
    val zipFile = tempZipFile(projectId)
    println("|---| file checking....")
    println(s"zipFile size: ${zipFile.length()}")
    zipFile
  }

  def process(projectId: UUID, packageName: String, definition: JsValue, properties: JsObject, customTypes: Set[String], zipOutputStream: ZipOutputStream, genDoc: StringBuilder, genNew: StringBuilder, genJson: StringBuilder, genRoutes: StringBuilder) =  {

    val modelType: String = (definition \ "modelType").asOpt[String].getOrElse("USER_INDEPENDENT")
    val reserved = Set("type", "class", "case", "time", "updatedTime", "private", "public")

    val userRes = Set("email")
    // USER models reject an "email" key by throwing, not by returning a Failure.
    if (modelType == "USER" && properties.keys.exists(userRes.contains)) {
      throw new Error("the email attribute already exists on selected Model type, if still needed for some other reasons please use different key name.")
    }

    // A key such as "my__id" or "class" yields a Failure, since Try catches the thrown Error.
    if (contains(properties.keys.toList, "__") || properties.keys.exists(reserved.contains)) {
      Try {
        throw new Error("Invalid keyword used as key in properties. Consult documentation")
      }
    } else {
      // as[...] throws when name, acl, constraints or dynamicAcl is absent or has the wrong type;
      // hooks may be absent.
      run(ModelConfig(
        name = (definition \ "name").as[String],
        modelType = modelType,
        acl = (definition \ "acl").as[JsObject],
        constraints = (definition \ "constraints").as[JsObject],
        dynamicAcl = (definition \ "dynamicAcl").as[JsObject],
        properties = properties,
        hooks = (definition \ "hooks").asOpt[JsObject]
      ), customTypes, packageName, zipOutputStream, genDoc, genNew, genJson, genRoutes)

      // Keys a and b give Success("a:|:b").
      Success(properties.keys.mkString(":|:"))
    }
  }

  def run(config: ModelConfig, customTypes: Set[String], packageName: String, zipOutputStream: ZipOutputStream, genDoc: StringBuilder, genNew: StringBuilder, genJson: StringBuilder, genRoutes: StringBuilder) {
    // The model is generated before the router into the same stream; package "com.x" becomes
    // "com.x.generated" and the name is lowercased.
    model.generate("app/generated", config.name.toLowerCase, config.acl, config.constraints, config.dynamicAcl, config.properties, packageName.concat(".generated"), config, zipOutputStream)(customTypes)
    router.generate(
      "app",
      config.name.toLowerCase,
      packageName,
      config,
      zipOutputStream,
      genDoc,
      genNew,
      genJson,
      genRoutes)
  }

  /**
   * The case class goes under generated/app/generated/<name> with modelType CUSTOM_TYPE.
   */
  def customTypes(packageName: String, name: String, definition: JsValue, properties: JsObject, customTypes: Set[String], zipOutputStream: ZipOutputStream) {
    caseClass.genCaseClass(
      packageName = s"${packageName}.generated",
      name,
      dir = s"generated/app/generated/${name}",
      properties,
      modelType = "CUSTOM_TYPE",
      zipOutputStream
    )(customTypes)
  }

}

case class ModelConfig(name: String, modelType: String = "USER_INDEPENDENT", acl: JsObject, constraints: JsObject, dynamicAcl: JsObject, properties: JsObject, hooks: Option[JsObject])
