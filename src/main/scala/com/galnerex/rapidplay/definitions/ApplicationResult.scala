/*
 * Builds Play HTTP results whose JSON bodies share one envelope: a success flag, optional data,
 * message and error, and a status number that repeats the HTTP code. The companion's factories
 * fill in the envelope and hand it to the matching Play result.
 */
package com.galnerex.rapidplay.definitions

import play.api.libs.json._
import play.api.mvc.Result

case class ApplicationResult(success: Boolean = true,
                             data: Option[JsValue] = None,
                             message: Option[String] = None,
                             status: Int = 200,
                             error: Option[String] = None
                            ) {
  def toJsValue = Json.toJson[ApplicationResult](this)
}

object ApplicationResult {
  /**
   * Macro-derived format; fields set to None are left out when written, so Ok() sends only success
   * and status.
   */
  implicit val format = Json.format[ApplicationResult]

  implicit def toJsValue(ar: ApplicationResult): JsValue = ar.toJsValue

  def Ok(jsValue: JsValue): Result = {
    play.api.mvc.Results.Ok(ApplicationResult(data = Some(jsValue)).toJsValue)
  }

  /**
   * The list is sent as one JSON array under data.
   */
  def Ok(list: List[JsValue]): Result = {
    play.api.mvc.Results.Ok(ApplicationResult(data = Some(Json.toJson(list))).toJsValue)
  }

  def Ok(message: String): Result = {
    play.api.mvc.Results.Ok(ApplicationResult(message = Some(message)).toJsValue)
  }

  def Ok(): Result = {
    play.api.mvc.Results.Ok(ApplicationResult().toJsValue)
  }

  def BadRequest(ref: String = ""): Result = {
    // The text always starts with "Error: ", so BadRequest("id") reports "Error: id".
    play.api.mvc.Results.BadRequest(ApplicationResult(success = false, status = 400, error = Some(s"Error: ${ref}")).toJsValue)
  }

  def NotFound(ref: String = ""): Result = {
    play.api.mvc.Results.NotFound(ApplicationResult(success = false, status = 404, error = Some(s"Resource not found")).toJsValue)
  }

  def Forbidden(ref: String = ""): Result = {
    println(ref)
    // ref is joined right after the period: "x" gives "Resource not available to you.x".
    play.api.mvc.Results.Forbidden(ApplicationResult(success = false, status = 403, error = Some(s"Resource not available to you.${ref}")).toJsValue)
  }

  def ServiceUnavailable(ref: String = ""): Result = {
    play.api.mvc.Results.ServiceUnavailable(ApplicationResult(success = false, status = 503, error = Some(s"Service is unavailable, please retry or contact service operator.${ref}")).toJsValue)
  }
}
