/*
 * Generates Play Framework router source for one model, writes it into a caller-supplied zip
 * stream, and appends route and documentation text to StringBuilders the caller owns. The generate
 * method drives the whole flow. It first has generateCustom write an editable subclass. It then
 * writes the generated Router.scala, which holds a controller and a SimpleRouter over the model.
 * Last, it adds an include line to genRoutes and calls the three doc methods. Each zip entry is
 * opened, written and closed before the next one is opened, and the builders are only appended to,
 * so one set can gather output across many models.
 */
package com.galnerex.rapidplay.generator

import java.io.File
import java.util.zip.{ZipEntry, ZipOutputStream}
/**
 * Has no fields, so one instance can be reused for any number of models.
 */
class Router {
  /**
   * packageName has a default but sits before required parameters, so a caller can leave it out
   * only by using named arguments. The name goes raw into paths, package segments and a lambda
   * parameter, so it must be a valid Scala identifier for the generated code to compile.
   */
  def generate(appDir:String,name: String,packageName:String = "v1",config: ModelConfig,zipOutputStream: ZipOutputStream,genDoc:StringBuilder,genNew:StringBuilder,genJson:StringBuilder,genRoutes:StringBuilder): Unit ={
    // Any Exception from here on is caught below, and every step after the failing one is skipped.
    // For example, writing the same appDir and name twice into one stream makes putNextEntry throw
    // a ZipException, and then no route line or docs are appended for that model.
    try {
      // Example: appDir "app" and name "user" give "generated/app/generated/user".
      val packagePath: String = s"generated/$appDir/generated/$name"
      // Creates the directory tree on local disk; mkdirs returns false rather than throwing if it
      // cannot. The file content itself goes only into the zip stream.
      new File(packagePath).mkdirs()

      // The editable twin from generateCustom sits under application/ instead of generated/, so
      // both entries can be called Router.scala without clashing.
      val filePath = s"$packagePath/Router.scala"

      //customizable part
      generateCustom(appDir,name,packageName,config,zipOutputStream)

      // Opened only after generateCustom has closed its own entry, because a ZipOutputStream
      // writes one entry at a time and opening a new one ends the current one.
      val e = new ZipEntry(filePath)
      zipOutputStream.putNextEntry(e)

      // Joined from three parts: the fixed template, the optional hook routes, and the closing
      // braces. getBytes without a charset uses the platform default.
      val data: Array[Byte] = {

        // Inside this template, $$ yields a literal $, so the output keeps its own interpolations
        // such as s"... $e" and p"/${uuid(id)}", while a single $ is filled in now. For name
        // "order" the output has package v1.generated.order, validate[OrderCreate], a lambda
        // "order => ..." and ExportUtil.exportToExcel(Order.keys, order, tempFile). In the
        // generated routes a request takes the first case that matches, so the fixed-path GETs are
        // tried before GET by uuid.
        s"""
package $packageName.generated.$name

import scala.concurrent.{ExecutionContext, Future}

import java.util.UUID
import javax.inject.Inject

import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird._

import com.galnerex.rapidplay.abstraction.{RapidBaseController, RapidControllerComponents}

import com.galnerex.rapidplay.utils.TempFile
import com.galnerex.rapidplay.utils.ExportUtil
import play.api.http.{DefaultFileMimeTypes, DefaultFileMimeTypesProvider, FileMimeTypesConfiguration}

import com.galnerex.rapidplay.definitions.{ApplicationResult}

import com.galnerex.rapidplay.utils.extractors.uuid
import play.api.libs.json.{JsError, JsSuccess, JsObject}
import play.api.mvc.{Action, AnyContent, Result, Results}

import hooks.{AppAction, AppRequest}


case class Controller @Inject()(cc: RapidControllerComponents, model: Model)(implicit val executionContext: ExecutionContext) extends RapidBaseController(cc) {
/*def getAll(): Action[AnyContent] =  RapidAction.async{implicit request =>
  model.get()
}

def get(id: UUID): Action[AnyContent] = RapidAction.async { implicit request =>
  model.get(id)
}*/

def create()(implicit request: AppRequest): Future[Result] = {
  request.body.asJson match {
    case Some(jsValue) =>
      jsValue.validate[${name.capitalize}Create] match {
        case s: JsSuccess[${name.capitalize}Create] =>
          model.create(s.get)
        case e: JsError =>
          Future{play.api.mvc.Results.BadRequest(s"Invalid Json in body. $$e")}
      }
    case None =>
      Future{play.api.mvc.Results.BadRequest("Request not in Json format")}
  }
}

  def update(id: UUID)(implicit request: AppRequest): Future[Result] =   {
    request.body.asJson match {
      case Some(jsValue) =>
        jsValue.validate[JsObject] match {
          case s: JsSuccess[JsObject] =>
            model.update(id, s.get)
          case e: JsError =>
            Future {
              ApplicationResult.BadRequest(s"Invalid Json in body. $$e")
            }
        }
      case None =>
        Future {
          ApplicationResult.BadRequest("Request not in Json format")
        }
    }
  }

  def update()(implicit request: AppRequest): Future[Result] = {
    request.body.asJson match {
      case Some(jsValue) =>
        jsValue.validate[JsObject] match {
          case s: JsSuccess[JsObject] =>
            model.update(s.get)
          case e: JsError =>
            Future {
              ApplicationResult.BadRequest(s"Invalid Json in body. $$e")
            }
        }
      case None =>
        Future {
          ApplicationResult.BadRequest("Request not in Json format")
        }
    }
  }

def delete(id: UUID): Action[AnyContent] =  RapidAction.async { implicit request =>
  Future {
    Ok(s"Delete $${id.toString} working")
  }
}
}

/**
* Auto generated coded by RapidPlay
* Altering this code will yield malfunctioning of whole system
*/
class Router @Inject()(controller: Controller, appAction: AppAction, model: Model)(implicit val executionContext: ExecutionContext) extends SimpleRouter {
  override def routes: Routes = {
    case GET(p"/aggr") =>
      appAction.run {
        implicit request =>
          model.getAggr()
      }

      case GET(p"/export") =>
      appAction.run {
        implicit request =>
        model.getDirect("{where:{}}").map($name => {

        val tempFile =  TempFile.create("${name.capitalize}", ".xls")
        
        ExportUtil.exportToExcel(${name.capitalize}.keys, $name ,tempFile)
        
        implicit val mimeType =  new DefaultFileMimeTypesProvider(FileMimeTypesConfiguration(
                  Map("xls" -> "application/vnd.ms-excel")
                )).get
                
        Results.Ok.sendFile(tempFile,fileName  = _ => Some(tempFile.getName))

        })
      }

    case GET(p"/projected") =>
      appAction.run{
        implicit request =>
          model.getProjected()
      }

    case GET(p"/count") =>
      appAction.run{
        implicit request =>
          model.count()
      }

    case GET(p"/") =>
      appAction.run{
        implicit request =>
          model.get()
      }
    case GET(p"/$${uuid(id)}") =>
      appAction.run{
        implicit request =>
          model.get(id)
      }
    case POST(p"/") =>
      appAction.run{
        implicit request =>
          controller.create()
      }

    case PATCH(p"/$${uuid(id)}") =>
      appAction.run{
        implicit request =>
         controller.update(id)
      }

    case PATCH(p"/") =>
      appAction.run{
        implicit request =>
         controller.update()
      }


    case DELETE(p"/$${uuid(id)}") =>
      appAction.run {
        implicit request =>
          model.delete(id)
      }

    case DELETE(p"/") =>
      appAction.run {
        implicit request =>
          model.delete()
      }

    """ +
          {
            // The hooks map is optional; with None, no extra routes are added.
            config.hooks match {
              // Only a key exactly equal to "LatestOne" (case-sensitive) produces routes, and
              // every other key maps to "". mkString still joins the empty strings with "\n\t", so
              // keys LatestOne and Audit give the block followed by "\n\t". The text lands before
              // the closing braces appended below, so these cases join the same routes block after
              // DELETE(p"/").
              case Some(hooks) => {hooks.keys.map(x => if(x.equals("LatestOne")){
                // Adds GET /latestone/<uuid>, GET /latestone and GET /latestone/projected. No line
                // here starts with a '|' margin, so stripMargin leaves the text as written.
                s"""
    case GET(p"/latestone/$${uuid(id)}") =>
      appAction.run {
        implicit request =>
          model.latestOneGet(id)
    }

    case GET(p"/latestone") =>
     appAction.run {
       implicit request =>
         model.latestOneGet()
     }

  case GET(p"/latestone/projected") =>
   appAction.run {
     implicit request =>
       model.latestOneGetProjected()
   }



                 """.stripMargin
              }
              else ""
              ).mkString("\n\t")}
              // An absent hooks map contributes an empty string.
              case None => ""
            }

            }+
          // Closes the generated routes partial function and then the Router class, so this part
          // must stay last in the concatenation.
          s"""
   }
}
     """


      }.getBytes


      // Writes the whole array in one call into the entry opened above.
      zipOutputStream.write(data, 0, data.length);

      // Ends the entry before anything else uses the stream; the doc methods below only append to
      // builders.
      zipOutputStream.closeEntry()
    // Produces a Play routes include line that points at the editable subclass, not the generated
    // class, so routes added there are reachable. Example: name "user" and packageName "v1" give
    // "-> /user v1.application.user.Router".
    genRoutes.append(
    s"""
-> /$name $packageName.application.$name.Router
          """)

      // Reached only when both zip entries were written without an exception, and each doc method
      // appends to its own builder.
      generateDoc(name,packageName,config,zipOutputStream,genDoc)
      generateDoc2(name,packageName,config,zipOutputStream,genNew)
      generateDocJson(name,packageName,config,zipOutputStream,genJson)

    } catch {
      // Prints the exception to standard output and returns normally, so the caller sees a failure
      // only through the missing zip entries and builder text.
      case e: Exception => println(e)
    }
  }

  /**
   * Writes the editable subclass entry at generated/<appDir>/application/<name>/Router.scala in
   * package <packageName>.application.<name>. It opens and closes its entry itself and is called
   * by generate before the generated entry is opened.
   */
  def generateCustom(appDir:String,name: String,packageName:String,config: ModelConfig,zipOutputStream: ZipOutputStream): Unit = {
    // Example: appDir "app" and name "user" give "generated/app/application/user/Router.scala".
    val filePath = s"generated/$appDir/application/$name/Router.scala"

    // Throws ZipException if this name is already in the stream, which ends generate through its
    // catch block before the generated entry is written.
    val e = new ZipEntry(filePath)
    zipOutputStream.putNextEntry(e)

    // The subclass builds its routes as super.routes orElse {...}, so a generated case always wins
    // and a case added here is reached only when none of the parent's cases match.
    // executionContext is marked override because the parent declares it as an implicit val. The
    // POST /import case answers with fixed Ok text.
    val data =
      s"""
package $packageName.application.$name

import scala.concurrent.{ExecutionContext, Future}

import java.util.UUID
import javax.inject.Inject

import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird._

import com.galnerex.rapidplay.abstraction.{RapidBaseController, RapidControllerComponents}

import com.galnerex.rapidplay.definitions.{ApplicationResult}

import com.galnerex.rapidplay.utils.extractors.uuid
import play.api.libs.json.{JsError, JsSuccess, JsObject}
import play.api.mvc.{Action, AnyContent, Result, Results}
import hooks.{AppAction, AppRequest}

import $packageName.generated.$name._


class Router @Inject()(controller: Controller, appAction: AppAction, model: Model)(override implicit val executionContext: ExecutionContext) extends $packageName.generated.$name.Router(controller, appAction, model) {
   override def routes: Routes = super.routes orElse  {
     case POST(p"/import") =>
         appAction.run {
           implicit request =>
             Future {
               Results.Ok(s"Import is  working")
             }
         }
     }
   }
""".getBytes

    // Writes the whole template in one call into the entry opened above.
    zipOutputStream.write(data, 0, data.length)

    // Must close before generate opens the generated Router entry on the same stream.
    zipOutputStream.closeEntry()
  }

  /**
   * Appends a plain-text endpoint table to genDoc. The Properties line lists config.properties
   * keys joined with ", ", so keys name and age give "Properties: [name, age]". $$id and $$gte
   * render as a literal $id and $gte, and the endpoint column uses a fixed /v1/ prefix whatever
   * packageName is.
   */
  def generateDoc(name: String,packageName:String = "v1",config: ModelConfig,zipOutputStream: ZipOutputStream,genDoc:StringBuilder)={
    genDoc.append(s"""
UseCase                            Http METHOD        Endpoint

Properties: [${config.properties.keys.mkString(", ")}]

Get specific item by Id               GET             /v1/$name/$$id
Get all items                         GET             /v1/$name/

Get items using filter                GET             /v1/$name/?filter={where:{any_key_defined_for_model:key_value}}

Get items using filter                GET             /v1/$name/?filter={where:{rent:{"$$gte":any_number}}
greater than a given value

Get items having something            GET             /v1/$name/?filter={where:{rent:{"$$lte":any_number}}
lower than a given value

Get items using filter                GET             /v1/$name/?filter={where:{rent:{"$$in": [Array]}}
in a given array

Get items using filter                GET             /v1/$name/?filter={where:{rent:{"$$nin": [Array]}}
not in a given array



Add a new item                        POST            /v1/$name/
Update an existing item by id         PATCH           /v1/$name/$$id
Delete an existing item by id         DELETE          /v1/$name/$$id



                """)
  }

  /**
   * Appends OpenAPI-style YAML text to genNew. There is no stripMargin, so the leading spaces are
   * kept as written. Each property key is a line of its own under the model schema's properties.
   */
  def generateDoc2(name: String,packageName:String = "v1",config: ModelConfig,zipOutputStream: ZipOutputStream,genNew:StringBuilder)={
    // Property keys are joined with a newline plus spaces equal to the indentation of the line
    // where the first key is inserted, so every key lines up under properties with an empty schema
    // {}. For example, keys a and b give "a: {}" and "b: {}" on aligned lines, followed by the
    // fixed token and userId entries.
    genNew.append(s"""
            openapi: 3.0.0
            info:
              version: '1.0.0'
              title: '$name'
              description: 'It is used to perform GET, POST, UPDATE and DELETE operations '
            servers:
               - url: http://IP/v1/
                 description: API Server
            paths:
              /$name:
                get:
                   description: Obtain all the specified items from the database
                   parameters:

                    - name: filter
                      in: query
                      description: The name of projects to obtain from database. Refer Rapid Play query system documentation to learn more about how to write data filters.
                      schema:
                        example: ={where:{any_key_defined_for_model:key_value}}

                    - name: aggregate
                      in: query
                      description: Grouping based on attributes
                      schema:
                        type: string

                   responses:
                    200:
                      description: Successful
                      content:
                        application/json:
                          schema:
                              ref: '#/components/schemas/$name'
                    500:
                      description: Internal Server Error
                    400:
                      description: Bad request

                post:
                  description: Creates a new userlocation in the database
                  requestBody:
                    required: true
                    content:
                      application/json:
                        schema:
                          ref: '#/components/schemas/$name'
                  responses:
                    200:
                      description: Successful
                    500:
                      description: Internal Server Error
                    400:
                      description: Bad request Error

              /$name/{id}:
                get:
                  description: Obtain specified item by their id
                  parameters:
                    - name: id
                      in: path
                      required: true
                      schema:
                        type: string

                  responses:
                    200:
                      description: Successful
                      content:
                        application/json:
                          schema:
                              ref: '#/components/schemas/$name'
                    400:
                      description: Bad request

                    500:
                      description: Internal Server Error

                patch:
                  description: update the specified item using the id
                  requestBody:
                    required: true
                    content:
                      application/json:
                        schema:
                          ref: '#/components/schemas/$name'
                  responses:
                    200:
                      description: OK
                    400:
                      description: Bad Request
                    500:
                      description: Internal Server Error

                delete:
                  description: Delete the specified item using the id
                  parameters:
                    - name: id
                      in: path
                      required: true
                      schema:
                        example: asd-3erd-tre

                  responses:
                    200:
                      description: Successful
                    400:
                      description: Bad request
                    500:
                      description: Internal Server Error


            components:
              schemas:
                ${name}List:
                  description: Array of userlocation information
                  type: array
                  items:
                    ref: '#/components/schemas/$name'

                $name:
                  description: Model containing userlocation information
                  type: object
                  properties:
                    ${config.properties.keys.map(k => s"$k: {}").mkString("\n                    ")}
                    token:
                      example: ab5d-2a3cd-ef54r
                    userId:
                      example: 1560693252515


                """)
  }

  def generateDocJson(name: String,packageName:String = "v1",config: ModelConfig,zipOutputStream: ZipOutputStream,genJson:StringBuilder) ={
    // Nothing here is passed through stripMargin, so the leading spaces are part of the appended
    // text and the caller receives the indentation exactly as written.
    genJson.append(s"""
            openapi: 3.0.0
            info:

              version: '1.0.0'
              title: '$name'
              description: 'It is used to perform GET, POST, UPDATE and DELETE operations '

            servers:
               - url: http://localhost
                 description: API Server

            paths:
              /$name:
                get:
                   description: Obtain all the specified items from the database
                   parameters:

                    - name: filter
                      in: query
                      description: The name of projects to obtain from database
                      schema:
                        example: ={where:{any_key_defined_for_model:key_value}}

                    - name: aggregrate
                      in: query
                      description: Grouping based on attributes
                      schema:
                        type: string

                   responses:
                    200:
                      description: Successful
                      content:

                        application/json:
                          schema:
                              ref: '#/components/schemas/$name'
                    500:
                      description: Internal Server Error
                    400:
                      description: Bad request

                post:
                  description: Creates a new userlocation in the database
                  requestBody:
                    required: true
                    content:
                      application/json:
                        schema:
                          ref: '#/components/schemas/$name'
                  responses:
                    200:
                      description: Successful
                    500:
                      description: Internal Server Error
                    400:
                      description: Bad request Error

              /$name/{id}:
                get:
                  description: Obtain specified item by their id
                  parameters:
                    - name: id
                      in: path
                      required: true
                      schema:
                        type: string

                  responses:
                    200:
                      description: Successful
                      content:
                        application/json:
                          schema:
                              ref: '#/components/schemas/$name'
                    400:
                      description: Bad request

                    500:
                      description: Internal Server Error

                patch:
                  description: update the specified item using the id
                  requestBody:
                    required: true
                    content:
                      application/json:
                        schema:
                          ref: '#/components/schemas/$name'
                  responses:
                    200:
                      description: OK
                    400:
                      description: Bad Request
                    500:
                      description: Internal Server Error

                delete:
                  description: Delete the specified item using the id
                  parameters:
                    - name: id
                      in: path
                      required: true
                      schema:
                        example: asd-3erd-tre

                  responses:
                    200:
                      description: Successful
                    400:
                      description: Bad request
                    500:
                      description: Internal Server Error


            components:
              schemas:
                ${name}List:
                  description: Array of userlocation information
                  type: array
                  items:
                    ref: '#/components/schemas/$name'

                $name:
                  description: Model containing userlocation information
                  type: object
                  properties:
                    ${config.properties.keys.map(k => s"$k: {}").mkString("\n                    ")}
                    token:
                      example: ab5d-2a3cd-ef54r
                    userId:
                      example: 1560693252515


                """)
  }
}
