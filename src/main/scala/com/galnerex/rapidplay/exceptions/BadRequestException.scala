/*
 * Exception whose message is exactly the string given to it.
 */
package com.galnerex.rapidplay.exceptions

case class BadRequestException(s: String) extends Exception(s)
