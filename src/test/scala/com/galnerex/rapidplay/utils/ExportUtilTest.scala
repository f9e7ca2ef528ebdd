/*
 * Exports two voters to a temporary .xls file and reads the first sheet back as strings, checking
 * that the header row equals VoterMeta.keys and that values line up under their keys.
 */
package com.galnerex.rapidplay.utils

import java.io.{File, FileInputStream}

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ExportUtilTest {
  @Test def exportsKeysAsHeaderAndRowsThroughOptionalAndNestedValues(): Unit = {
    val voter = VoterMeta(Some(PersonName("Asha", None, Some("Rao"))), None, None, Some("98450"), None, None, None, None,
      Some(41), None, None, None, Some("Ravi"), None, None, None, None, Some(false))
    val file = File.createTempFile("voters", ".xls")
    ExportUtil.exportToExcel(VoterMeta.keys, List(voter, voter.copy(name = None)), file)
    val sheet = new HSSFWorkbook(new FileInputStream(file)).getSheetAt(0)
    val rows = (0 to 2).map(i => sheet.getRow(i).cellIterator.asScala.map(_.getStringCellValue).toList)
    assertEquals(VoterMeta.keys.toList, rows(0))
    // Pairs header with row by position, so each None must still leave an empty cell; e.g. caste
    // maps to "" and age 41 to "41".
    val cells = rows(0).zip(rows(1)).toMap
    assertEquals(List("Asha", "Rao", "Ravi", "41", "98450", "false", ""),
      List("name.first", "name.last", "husbandName", "age", "mobileNumber", "isNri", "caste").map(cells))
    assertEquals("", rows(0).zip(rows(2)).toMap.apply("name.first"))
  }
}
