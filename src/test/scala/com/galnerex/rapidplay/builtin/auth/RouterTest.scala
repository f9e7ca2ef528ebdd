/*
 * Runs the built-in auth Router as the application's router in a Guice-built Play app. Users are
 * kept in a MongoDB server started on port 0, and mail goes to a local server named by
 * sendgrid.host, which records each mail's recipient and text. Two users sharing the password
 * secret are inserted before every test. The tests cover JSON login, cookie login and logout, the
 * forgot-password mail and the password reset.
 */
package com.galnerex.rapidplay.builtin.auth

import java.util.UUID

import com.galnerex.rapidplay.utils.{Email, PersonName}
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.Application
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}
import play.api.mvc.Result
import play.api.test.FakeRequest
import play.api.test.Helpers._
import play.modules.reactivemongo.ReactiveMongoModule
import stubs.{MongoStandIn, SendGridStandIn}

import scala.concurrent.Future

/**
 * The auth routes as Play serves them, on the MongoDB and SendGrid stand-ins.
 */
class RouterTest {
  private val mongo = MongoStandIn.start(0)
  private val sendGrid = new SendGridStandIn(0)
  private var app: Application = _
  private val ann = User(UUID.randomUUID(), Some(Email("ann@example.com")), "secret", None, PersonName("Ann", None, None), Set())
  /**
   * Has the same fields as the first user except id and email, so a reset for one must leave the
   * other's password alone.
   */
  private val bob = ann.copy(id = UUID.randomUUID(), email = Some(Email("bob@example.com")))

  @Before def start(): Unit = {
    // ReactiveMongoModule is bound so RepositoryImpl can be injected; sendgrid.host makes
    // SendgridEmail post over plain http to the recording server.
    app = new GuiceApplicationBuilder()
      .bindings(new ReactiveMongoModule)
      .configure(
        "mongodb.uri" -> s"mongodb://127.0.0.1:${MongoStandIn.port(mongo)}/rapidplay",
        "play.http.router" -> classOf[Router].getName,
        "play.http.secret.key" -> "a test secret that is long enough for the signer",
        "sendgrid.apiKey" -> "test-key",
        "sendgrid.host" -> s"127.0.0.1:${sendGrid.boundPort}",
        "application.apiHost" -> "localhost")
      .build()
    val users = app.injector.instanceOf[RepositoryImpl]
    // The inserts are awaited so every test starts with both users stored.
    await(users.create(ann))
    await(users.create(bob))
  }

  @After def stop(): Unit = {
    app.stop()
    sendGrid.stop()
    mongo.shutdownNow()
  }

  private def login(email: String, password: String): Future[Result] =
    route(app, FakeRequest(POST, "/login").withJsonBody(Json.obj("email" -> email, "password" -> password))).get

  /**
   * The token is the text of the newest recorded mail after its Reset Token prefix, so it must be
   * read right after the forgot call.
   */
  private def resetToken(): String = sendGrid.mails.last.text.stripPrefix("Reset Token - ")

  private def reset(body: JsValue): Future[Result] = route(app, FakeRequest(PATCH, "/reset").withJsonBody(body)).get

  @Test def loginAnswersThePublicUserAndAToken(): Unit = {
    val ok = login("ann@example.com", "secret")
    assertEquals(OK, status(ok))
    assertEquals(ann.id.toString, (contentAsJson(ok) \ "data" \ "id").as[String])
    val token = header("Authorization", ok).get
    assertEquals(UNAUTHORIZED, status(login("ann@example.com", "wrong")))
    // Logging in again while carrying a token is answered 400, yet the answer still holds a Bearer
    // Authorization header.
    val again = route(app, FakeRequest(POST, "/login").withHeaders("Authorization" -> token)
      .withJsonBody(Json.obj("email" -> "ann@example.com", "password" -> "secret"))).get
    assertEquals(BAD_REQUEST, status(again))
    assertTrue(header("Authorization", again).get.startsWith("Bearer "))
  }

  @Test def cookieLoginSetsTheCookies(): Unit = {
    val done = route(app, FakeRequest(POST, "/cookie-login").withFormUrlEncodedBody("email" -> "ann@example.com", "password" -> "secret")).get
    assertEquals(SEE_OTHER, status(done))
    assertEquals(ann.id.toString, cookies(done).get("userId").get.value)
    assertTrue(cookies(done).get("Authorization").isDefined)
    // A form without an email is answered 400.
    assertEquals(BAD_REQUEST, status(route(app, FakeRequest(POST, "/cookie-login").withFormUrlEncodedBody("password" -> "secret")).get))
  }

  @Test def cookieLogoutDiscardsTheCookieAndRenewsTheSessionOfAGet(): Unit = {
    val token = cookies(route(app, FakeRequest(POST, "/cookie-login")
      .withFormUrlEncodedBody("email" -> "ann@example.com", "password" -> "secret")).get).get("Authorization").get
    val out = route(app, FakeRequest(GET, "/cookie-logout").withCookies(token)).get
    assertEquals(SEE_OTHER, status(out))
    // A maxAge of zero or less tells the browser to drop the cookie. The GET logout answer also
    // carries max-age=100 caching and an Authorization header, while a login answer has no
    // Cache-Control.
    assertTrue(cookies(out).get("Authorization").get.maxAge.exists(_ <= 0))
    assertEquals(Some("max-age=100"), header("Cache-Control", out))
    assertTrue(header("Authorization", out).isDefined)
    assertEquals(None, header("Cache-Control", login("ann@example.com", "secret")))
  }

  @Test def forgotMailsAResetToken(): Unit = {
    assertEquals(OK, status(route(app, FakeRequest(POST, "/forgot").withJsonBody(Json.obj("email" -> "ann@example.com"))).get))
    assertEquals("ann@example.com", sendGrid.mails.last.to)
    assertTrue(sendGrid.mails.last.text.startsWith("Reset Token - "))
    assertEquals(NOT_FOUND, status(route(app, FakeRequest(POST, "/forgot").withJsonBody(Json.obj("email" -> "nobody@example.com"))).get))
  }

  @Test def resetSetsTheNewPasswordForTheTokensOwnerOnly(): Unit = {
    status(route(app, FakeRequest(POST, "/forgot").withJsonBody(Json.obj("email" -> "ann@example.com"))).get)
    val token = resetToken()
    // The first user's token with the second user's email is refused; after the valid reset, only
    // the first user's password has changed.
    assertEquals(BAD_REQUEST, status(reset(Json.obj("email" -> "bob@example.com", "token" -> token, "newPassword" -> "new"))))
    assertEquals(OK, status(reset(Json.obj("email" -> "ann@example.com", "token" -> token, "newPassword" -> "new"))))
    assertEquals(OK, status(login("ann@example.com", "new")))
    assertEquals(UNAUTHORIZED, status(login("ann@example.com", "secret")))
    assertEquals(OK, status(login("bob@example.com", "secret")))
  }
}
