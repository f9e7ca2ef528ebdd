package com.galnerex.rapidplay.utils

class JxlIterableWrapper(data: Object, fieldNames: java.util.List[String]) extends java.lang.Iterable[String] {
  override def iterator(): java.util.Iterator[String] = {
    new InnerIterator(data, fieldNames.iterator)
  }

  private class InnerIterator(data: Object, fieldNames: java.util.Iterator[String]) extends java.util.Iterator[String] {
    override def hasNext(): Boolean = fieldNames.hasNext

    override def next(): String = {
      // Follows the dotted property path through no-argument accessor methods
      def getValue(value: Object, path: Array[String]): Object = {
        // A None ends the walk early and is then rendered as an empty cell; a Some is walked through.
        if (value.isInstanceOf[Some[_]]) getValue(value.asInstanceOf[Some[Object]].get, path)
        else if (value != None && path.headOption.isDefined) {
          getValue(
            value.getClass.getMethod(path.head).invoke(value),
            path.tail)
        } else value
      }

      val field = fieldNames.next
      try {
        val fields = if (field.contains(".")) field.split("\\.") else Array(field)

        getValue(data, fields) match {
          case None           => ""
          case value          => value.toString
        }
      } catch {
        // A missing accessor or a null on the path gives an empty cell instead of aborting the
        // export.
        case _: Throwable => ""
      }
    }
  }
}
