/*
 * Request header that combines Play message lookup with preferred-language messages.
 */
package com.galnerex.rapidplay.abstraction

import play.api.mvc._

trait RapidRequestHeader extends MessagesRequestHeader with PreferredMessagesProvider {
}
