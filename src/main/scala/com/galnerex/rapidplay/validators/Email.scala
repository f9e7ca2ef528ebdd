/*
 * run returns true for any input, so every string passes.
 */
package com.galnerex.rapidplay.validators

import com.galnerex.rapidplay.definitions.PropertyValidator

class Email extends PropertyValidator[String] {
    override def run(value: String): Boolean = true
}
