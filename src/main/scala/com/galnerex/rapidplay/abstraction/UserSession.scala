/*
 * Session identity: user UUID, login provider, role names, and an optional user object.
 */
package com.galnerex.rapidplay.abstraction

import java.util.UUID

import com.galnerex.rapidplay.enums._

case class UserSession[U](id: UUID, loginProvider: LoginProvider.Value, roles: Set[String], user: Option[U] = None)
