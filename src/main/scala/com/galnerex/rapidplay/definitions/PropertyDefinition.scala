/*
 * Checks one property value against every attached validator.
 */
package com.galnerex.rapidplay.definitions

case class PropertyDefinition[T](
    name: String,
    validators: Set[PropertyValidator[T]],
    required: Boolean) {
  final def validate(value: T): Boolean = value match {
    // Null passes only when the property is optional, and validators never see it.
    case null => !required
    case _    => validators.forall(validator => validator.run(value))
  }
}
