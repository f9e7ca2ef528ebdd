package com.galnerex.rapidplay.utils

/**
 * Shared JSON implicits for the built-in auth types.
 */
object implicits
