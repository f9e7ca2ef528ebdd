package example

import javax.inject.Inject
import play.api.inject.Injector
import play.api.routing.Router.Routes
import play.api.routing.{Router, SimpleRouter}

import scala.io.Source

/**
 * Serves the built-in auth routes under /auth and mounts each generated routes line
 * (`-> /<name> <router class>`) under /v1.
 */
class AppRouter @Inject()(injector: Injector, auth: com.galnerex.rapidplay.builtin.auth.Router) extends SimpleRouter {
  private val generated: List[Router] = Source.fromResource("v1.routes").getLines().map(_.trim.split("\\s+")).collect {
    case Array("->", path, router) => injector.instanceOf(Class.forName(router)).asInstanceOf[Router].withPrefix("/v1" + path)
  }.toList

  override def routes: Routes = generated.foldLeft(auth.withPrefix("/auth").routes)(_ orElse _.routes)
}
