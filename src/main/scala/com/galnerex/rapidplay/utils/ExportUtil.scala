/*
 * Writes objects to an Excel file through the jxls grid exporter, with one row per object and one
 * column per key.
 */
package com.galnerex.rapidplay.utils

import java.io.File
import java.io.FileOutputStream

import scala.collection.JavaConverters.seqAsJavaListConverter

import org.jxls.template.SimpleExporter

object ExportUtil {
  def exportToExcel(
      keys: Set[String],
      data: List[Object],
      file: File) = {
    val outputStream = new FileOutputStream(file)
    new SimpleExporter().gridExport(
      keys.toList.asJava,
      data.map { x =>
        // Each row's cells follow the same key order as the header.
        new JxlIterableWrapper(x, keys.toList.asJava)
      }.asJava,
      keys.mkString(","),
      outputStream
    )
  }
}
