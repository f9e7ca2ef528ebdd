/*
 * Stand-in for SendGrid's API server, which can't be had here: takes POST /v3/mail/send over plain
 * http on 127.0.0.1, answers 202 and records each mail's from, to, subject and text. GET /mails
 * lists the recorded mails as JSON, and each is printed as it arrives.
 */
package stubs

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.Json

import scala.io.Source

case class Mail(from: String, to: String, subject: String, text: String)

class SendGridStandIn(port: Int) {
  @volatile var mails: List[Mail] = Nil

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/", (exchange: HttpExchange) => {
    val answer = (exchange.getRequestMethod, exchange.getRequestURI.getPath) match {
      case ("POST", "/v3/mail/send") =>
        val body = Json.parse(Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString)
        val mail = Mail((body \ "from" \ "email").as[String], (body \ "personalizations" \ 0 \ "to" \ 0 \ "email").as[String],
          (body \ "subject").as[String], (body \ "content" \ 0 \ "value").as[String])
        println(s"SendGrid stand-in got $mail")
        mails = mails :+ mail
        (202, "")
      case ("GET", "/mails") =>
        (200, Json.toJson(mails.map(m => Json.obj("from" -> m.from, "to" -> m.to, "subject" -> m.subject, "text" -> m.text))).toString)
      case _ => (404, "")
    }
    val bytes = answer._2.getBytes(UTF_8)
    exchange.sendResponseHeaders(answer._1, if (bytes.isEmpty) -1 else bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  })
  server.start()

  def boundPort: Int = server.getAddress.getPort

  def stop(): Unit = server.stop(0)
}

object SendGridStandIn {
  def main(args: Array[String]): Unit = {
    val standIn = new SendGridStandIn(args.headOption.map(_.toInt).getOrElse(8025))
    println(s"SendGrid stand-in listening on 127.0.0.1:${standIn.boundPort}")
  }
}
