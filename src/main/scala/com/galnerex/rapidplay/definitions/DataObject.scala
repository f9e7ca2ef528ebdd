/*
 * Abstract record shape: an id, a creation time, an optional update time, a manager id set and
 * four access-rule string sets.
 */
package com.galnerex.rapidplay.definitions

import java.util.{Date, UUID}

abstract class DataObject {
  val id: UUID

  val time: Date

  val updateTime: Option[Date]

  val __manager__ : Set[UUID]

  val __readableTo__ : Set[String]

  val __updatableBy__ : Set[String]

  val __deletableBy__ : Set[String]

  val __aclEditableBy__ : Set[String]

}
