/*
 * Serves the built-in auth endpoints as Play async actions. Each action hands the implicit request
 * to the matching method on the injected Model and returns that method's Future result. The
 * controller keeps no state of its own.
 */
package com.galnerex.rapidplay.builtin.auth

import com.galnerex.rapidplay.abstraction.{RapidBaseController, RapidControllerComponents}
import javax.inject.Inject
import play.api.mvc.{Action, AnyContent}

import scala.concurrent.ExecutionContext

/**
 * The ExecutionContext is an implicit val so that it is in scope for the async action bodies
 * below.
 */
case class Controller @Inject()(cc: RapidControllerComponents, model: Model)
                               (implicit val executionContext: ExecutionContext) extends RapidBaseController(cc) {

  def login(): Action[AnyContent] = RapidAction.async { implicit request => model.login() }

  def cookieLogin(): Action[AnyContent] = RapidAction.async { implicit request => model.cookieLogin() }

  def cookieLogout(): Action[AnyContent] = RapidAction.async { implicit request => model.cookieLogout() }

  def reset(): Action[AnyContent] = RapidAction.async { implicit request => model.reset() }

  def forgot(): Action[AnyContent] = RapidAction.async { implicit request => model.forgot() }
}
