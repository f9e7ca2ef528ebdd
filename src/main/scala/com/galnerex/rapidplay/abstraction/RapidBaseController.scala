/*
 * Base controller that takes RapidControllerComponents and exposes their RapidActionBuilder as
 * RapidAction.
 */
package com.galnerex.rapidplay.abstraction

import javax.inject._

import play.api.mvc._

class RapidBaseController @Inject() (pcc: RapidControllerComponents) extends BaseController {
  override def controllerComponents: ControllerComponents = pcc

  def RapidAction: RapidActionBuilder = pcc.actionBuilder
}
