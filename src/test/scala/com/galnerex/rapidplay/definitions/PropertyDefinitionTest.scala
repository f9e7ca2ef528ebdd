/*
 * Checks three input rules: a Length-bounded required String property, lowercasing JSON reads of
 * Email, and the UUID path binder's error text.
 */
package com.galnerex.rapidplay.definitions

import com.galnerex.rapidplay.utils.{Email, extractors}
import com.galnerex.rapidplay.validators.Length
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsNumber, JsString}

class PropertyDefinitionTest {
  @Test def lengthBoundsAreInclusiveAndNullPassesOnlyWhenOptional(): Unit = {
    val title = PropertyDefinition[String]("title", Set(new Length(3, 5)), required = true)
    // Lengths 2 and 6 fall outside 3 to 5 while 3 and 5 pass, so both bounds are inclusive.
    assertEquals(List(false, true, true, false), List("ab", "abc", "abcde", "abcdef").map(title.validate))
    assertFalse(title.validate(null))
    // Only flipping required lets null through.
    assertTrue(title.copy(required = false).validate(null))
  }

  @Test def emailReadsLowercaseAndRefuseNonStrings(): Unit = {
    assertEquals(Email("ann@example.com"), JsString("Ann@Example.com").as[Email])
    assertTrue(JsNumber(1).validate[Email].isError)
  }

  @Test def uuidBinderNamesTheMalformedSegment(): Unit =
    assertEquals(Left("id is not a valid UUID"), extractors.bindableUUID.bind("id", "not-a-uuid"))
}
