/*
 * Declares a single boolean check run on one property value.
 */
package com.galnerex.rapidplay.definitions

trait PropertyValidator[T] {
  def run(value: T): Boolean
}
