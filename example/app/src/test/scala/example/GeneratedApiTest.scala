/*
 * Drives the generated v1 API and the auth routes end to end through a Guice-built Play
 * application. Its mongodb.uri points at a MongoDB server started with port 0, whose bound port is
 * read back. JUnit makes a new instance per test method, so each test gets a fresh server. Helpers
 * send requests with an optional Authorization header, unwrap the data field of an OK answer, sign
 * a user up and log in for a token, and create flats. The tests check filtering, projection,
 * aggregation, counting, patching, deleting, XLS export, the LatestOne copy and refusals.
 */
package example

import java.io.ByteArrayInputStream

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert._
import org.junit.{After, Before, Test}
import play.api.Application
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsNull, JsObject, JsValue, Json}
import play.api.mvc.Result
import play.api.test.FakeRequest
import play.api.test.Helpers._
import stubs.MongoStandIn

import scala.collection.JavaConverters._
import scala.concurrent.Future

/**
 * The generated API as the example host serves it, on the MongoDB stand-in.
 */
class GeneratedApiTest {
  private val mongo = MongoStandIn.start(0)
  private var app: Application = _

  @Before def start(): Unit =
    app = new GuiceApplicationBuilder().configure("mongodb.uri" -> s"mongodb://127.0.0.1:${MongoStandIn.port(mongo)}/rapidplay").build()

  @After def stop(): Unit = {
    app.stop()
    mongo.shutdownNow()
  }

  /**
   * An empty token sends no Authorization header, and a null body becomes an empty JSON object, so
   * every call carries a JSON body; the .get throws when no route matches the path.
   */
  private def call(method: String, path: String, token: String = "", body: JsValue = null): Future[Result] = {
    val request = FakeRequest(method, path).withHeaders(Seq("Authorization" -> token).filter(_._2.nonEmpty): _*)
    route(app, request.withJsonBody(Option(body).getOrElse(Json.obj()))).get
  }

  /**
   * Fails the test unless the status is 200, using the response text as the failure message, and
   * yields JsNull when the answer has no data field.
   */
  private def data(result: Future[Result]): JsValue = {
    assertEquals(contentAsString(result), OK, status(result))
    (contentAsJson(result) \ "data").getOrElse(JsNull)
  }

  /**
   * The user is created without a token and then logged in; the Authorization header of the login
   * answer is the token that later calls send back unchanged.
   */
  private def signUp(email: String): String = {
    data(call(POST, "/v1/user/", body = Json.obj("name" -> Json.obj("first" -> "Ann"), "email" -> email, "password" -> "pw")))
    header("Authorization", call(POST, "/auth/login", body = Json.obj("email" -> email, "password" -> "pw"))).get
  }

  private def create(token: String, title: String, rent: Int): String =
    (data(call(POST, "/v1/flat/", token, Json.obj("title" -> title, "rent" -> rent, "address" -> Json.obj("city" -> "Pune"), "note" -> "private",
      "contact" -> "Lee@Example.com", "landlord" -> Json.obj("first" -> "Lee", "last" -> "Roy")))) \ "id").as[String]

  private def rents(path: String): Set[Int] = data(call(GET, path)).as[List[JsObject]].map(f => (f \ "rent").as[Int]).toSet

  /**
   * A percent-encoded filter parameter; by the assertions below it matches the flat with rent 150
   * and neither 80 nor 90.
   */
  private val richFilter = "filter=%7Bwhere%3A%7Brent%3A%7B%24gte%3A100%7D%7D%7D"

  @Test def signUpLogsInAndCreatesAndGetsById(): Unit = {
    val token = signUp("ann@example.com")
    signUp("bob@example.com")
    assertEquals(2, data(call(GET, "/v1/user/", token)).as[List[JsObject]].map(u => (u \ "id").as[String]).toSet.size)
    val flat = data(call(GET, s"/v1/flat/${create(token, "Nice flat", 120)}"))
    assertEquals("Nice flat", (flat \ "title").as[String])
    // The note sent on create is missing from the public answer, and the contact comes back
    // lower-cased.
    assertTrue((flat \ "note").isEmpty)
    assertEquals(("lee@example.com", "Roy"), ((flat \ "contact").as[String], (flat \ "landlord" \ "last").as[String]))
  }

  @Test def readsListFilterProjectionAggregateAndCount(): Unit = {
    val token = signUp("ann@example.com")
    create(token, "Big flat", 150)
    create(token, "Small flat", 80)
    assertEquals(Set(150), rents(s"/v1/flat/?$richFilter"))
    // A projected answer holds just the projected key and _id.
    assertEquals(Set("title", "_id"), data(call(GET, "/v1/flat/projected?projection=%7Btitle%3A1%7D")).as[List[JsObject]].head.keys.toSet)
    val groups = data(call(GET, "/v1/flat/aggr?aggregate=%5B%7B%24group%3A%7B_id%3A%22%24address.city%22%2Ctotal%3A%7B%24sum%3A1%7D%7D%7D%5D"))
    assertEquals(Json.arr(Json.obj("_id" -> "Pune", "total" -> 2)), groups)
    assertEquals(1, data(call(GET, s"/v1/flat/count?$richFilter")).as[Int])
  }

  @Test def patchesAndDeletesByIdAndByFilter(): Unit = {
    val token = signUp("ann@example.com")
    val big = create(token, "Big flat", 150)
    val small = create(token, "Small flat", 80)
    data(call(PATCH, s"/v1/flat/$small", token, Json.obj("rent" -> 90)))
    data(call(PATCH, s"/v1/flat/?$richFilter", token, Json.obj("rent" -> 200)))
    assertEquals(Set(90, 200), rents("/v1/flat/"))
    data(call(DELETE, s"/v1/flat/$big", token))
    assertEquals(Set(90), rents("/v1/flat/"))
    // An encoded filter with an empty where clause, which by the next assertion deletes every
    // remaining flat.
    data(call(DELETE, "/v1/flat/?filter=%7Bwhere%3A%7B%7D%7D", token))
    assertEquals(Set(), rents("/v1/flat/"))
  }

  @Test def exportsTheKeysAndItemsAsXls(): Unit = {
    create(signUp("ann@example.com"), "Nice flat", 120)
    val exported = call(GET, "/v1/flat/export")
    // contentAsBytes needs a materializer, taken from the running app; the export is read from the
    // first sheet.
    val sheet = new HSSFWorkbook(new ByteArrayInputStream(contentAsBytes(exported)(defaultAwaitTimeout, app.materializer).toArray)).getSheetAt(0)
    val Seq(header, row) = (0 to 1).map(i => sheet.getRow(i).cellIterator.asScala.map(_.getStringCellValue).toList)
    assertEquals(v1.generated.flat.Flat.keys, header.toSet)
    val cells = header.zip(row).toMap
    // Nested values appear under dotted keys such as address.city, and the rent is written as
    // text.
    assertEquals(("Nice flat", "120", "Pune", "lee@example.com"), (cells("title"), cells("rent"), cells("address.city"), cells("contact")))
    assertTrue(cells("landlord").contains("Roy"))
  }

  @Test def latestOneHoldsTheCreatorsLatestItem(): Unit = {
    val token = signUp("ann@example.com")
    create(token, "First flat", 100)
    val latest = create(token, "Second flat", 110)
    create(signUp("bob@example.com"), "Bob's flat", 130)
    // The LatestOne collection keeps one flat per creator: the second flat replaced the first,
    // while the main list keeps all three.
    assertEquals(Set(110, 130), rents("/v1/flat/latestone"))
    assertEquals(110, (data(call(GET, s"/v1/flat/latestone/$latest", token)) \ "rent").as[Int])
    assertEquals(Set(100, 110, 130), rents("/v1/flat/"))
    val flats = app.injector.instanceOf[v1.generated.flat.RepositoryImpl]
    // Read straight from the repository with order 1, the items come oldest first.
    assertEquals((List(100, 110, 130), List(110, 130)), (await(flats.get(Json.obj(), 1, 0)).map(_.rent), await(flats.latestOneGet(Json.obj(), 1, 0)).map(_.rent)))
  }

  @Test def refusesRequestsOutsideTheAclAndBadBodies(): Unit = {
    val ann = signUp("ann@example.com")
    val bob = signUp("bob@example.com")
    // Without a token the create acl refuses the request before the body is ever validated.
    assertEquals(FORBIDDEN, status(call(POST, "/v1/flat/", body = Json.obj("title" -> "Nice flat", "rent" -> 1))))
    val flat = create(ann, "Nice flat", 120)
    // The second user may not patch the first user's flat.
    assertEquals(FORBIDDEN, status(call(PATCH, s"/v1/flat/$flat", bob, Json.obj("rent" -> 1))))
    val visit = (data(call(POST, "/v1/visit/", ann, Json.obj("flatId" -> flat, "comment" -> "ok"))) \ "id").as[String]
    assertEquals(FORBIDDEN, status(call(GET, s"/v1/visit/$visit", bob)))
    // A list is narrowed rather than refused: the second user gets an empty list and the creator
    // gets one visit.
    assertEquals(Nil, data(call(GET, "/v1/visit/", bob)).as[List[JsObject]])
    assertEquals(1, data(call(GET, "/v1/visit/", ann)).as[List[JsObject]].size)
    assertEquals(BAD_REQUEST, status(call(POST, "/v1/flat/", ann, Json.obj("title" -> "ab", "rent" -> 1))))
    // __manager__ in an update body is refused by the query check, and guarded turns that
    // exception into 400.
    assertEquals(BAD_REQUEST, status(call(PATCH, s"/v1/flat/$flat", ann, Json.obj("__manager__" -> Json.arr()))))
    // A plain-text body instead of JSON is answered 400.
    assertEquals(BAD_REQUEST, status(route(app, FakeRequest(POST, "/v1/flat/").withHeaders("Authorization" -> ann).withTextBody("a flat")).get))
  }
}
