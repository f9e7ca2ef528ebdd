package com.galnerex.rapidplay.utils

import com.sendgrid.helpers.mail.Mail
import com.sendgrid.helpers.mail.objects.{Content, Email => SendGridAddress}
import com.sendgrid.{Method, Request, Response, SendGrid}
import play.api.Configuration

/**
 * Sends plain-text mail through SendGrid's mail/send. The key comes from `sendgrid.apiKey`; a
 * `sendgrid.host` setting sends to that host over plain http instead of SendGrid's own API.
 */
object SendgridEmail {
  def sendMail(from: String, subject: String, to: String, content: String)(implicit configuration: Configuration): Response = {
    val key = configuration.get[String]("sendgrid.apiKey")
    val sendGrid = configuration.getOptional[String]("sendgrid.host") match {
      case Some(host) =>
        val client = new SendGrid(key, true)
        client.setHost(host)
        client
      case None => new SendGrid(key)
    }
    val request = new Request()
    request.setMethod(Method.POST)
    request.setEndpoint("mail/send")
    request.setBody(new Mail(new SendGridAddress(from), subject, new SendGridAddress(to), new Content("text/plain", content)).build())
    sendGrid.api(request)
  }
}
