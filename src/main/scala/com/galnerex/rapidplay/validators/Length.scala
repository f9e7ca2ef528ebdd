/*
 * Checks that a string's length falls within inclusive bounds.
 */
package com.galnerex.rapidplay.validators

import com.galnerex.rapidplay.definitions.PropertyValidator

class Length(minLength: Int = 0, maxLength: Long = 1000000000) extends PropertyValidator[String] {
    override def run(value: String): Boolean = {
        // With the defaults, an empty string passes because 0 >= 0.
        value.length >= minLength && value.length <= maxLength
    }
}
