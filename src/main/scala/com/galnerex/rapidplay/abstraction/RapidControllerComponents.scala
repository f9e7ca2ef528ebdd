/*
 * Bundles the standard Play controller dependencies with a RapidActionBuilder, all injected in one
 * case class. RapidBaseController uses it as its ControllerComponents and takes RapidAction from
 * it.
 */
package com.galnerex.rapidplay.abstraction

import javax.inject._

import play.api.http.FileMimeTypes
import play.api.i18n.{ Langs, MessagesApi }
import play.api.mvc._

import scala.concurrent.ExecutionContext

case class RapidControllerComponents @Inject() (actionBuilder: RapidActionBuilder,
                                                parsers: PlayBodyParsers,
                                                messagesApi: MessagesApi,
                                                langs: Langs,
                                                fileMimeTypes: FileMimeTypes,
                                                executionContext: ExecutionContext) extends ControllerComponents
