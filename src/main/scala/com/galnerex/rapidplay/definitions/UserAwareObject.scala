/*
 * Marks an object that carries a user's UUID identifier.
 */
package com.galnerex.rapidplay.definitions

import java.util.UUID

trait UserAwareObject {
  val userId: UUID
}
