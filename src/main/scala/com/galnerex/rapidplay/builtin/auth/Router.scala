/*
 * Maps the auth HTTP method and path pairs to the Controller's actions through Play's sird pattern
 * matching. A pair that matches no case is not handled here, because routes is a partial function.
 */
package com.galnerex.rapidplay.builtin.auth

import javax.inject.Inject
import play.api.routing.Router.Routes
import play.api.routing.SimpleRouter
import play.api.routing.sird.{GET, PATCH, POST, UrlContext}

class Router @Inject()(controller: Controller) extends SimpleRouter {

  override def routes: Routes = {

    // GET and POST on /login reach the same login action, so the model sees both methods.
    case GET(p"/login") => controller.login()
    case POST(p"/login") => controller.login()
    case POST(p"/cookie-login") => controller.cookieLogin()

    case GET(p"/cookie-logout") => controller.cookieLogout()

    case PATCH(p"/reset") => controller.reset()

    case POST(p"/forgot") => controller.forgot()

  }
}
