package com.galnerex.rapidplay.utils

import java.io.File

object TempFile {
  /**
   * A new empty file in the system's temporary folder, removed when the JVM exits.
   */
  def create(prefix: String, suffix: String): File = {
    val file = File.createTempFile(prefix, suffix)
    file.deleteOnExit()
    file
  }
}
