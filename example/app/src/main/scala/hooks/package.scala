/*
 * Declares the request type that generated routers import, and AppAction, whose run turns an async
 * block over that request into a Play action through RapidActionBuilder.
 */
import com.galnerex.rapidplay.abstraction.{RapidActionBuilder, RapidRequest}
import javax.inject.Inject
import play.api.mvc.{Action, AnyContent, Result}

import scala.concurrent.Future

/**
 * The app's hooks that the generated routers import.
 */
package object hooks {
  type AppRequest = RapidRequest[AnyContent]
}

package hooks {

  class AppAction @Inject()(rapidAction: RapidActionBuilder) {
    def run(block: AppRequest => Future[Result]): Action[AnyContent] = rapidAction.async(block)
  }
}
