/*
 * Stand-in for MongoDB, which can't be had here: mongo-java-server's in-memory backend, speaking
 * MongoDB's wire protocol on 127.0.0.1. Its data lives as long as the process.
 */
package stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

object MongoStandIn {
  /**
   * Serves on the given port, or on a free one for 0; the bound port is `port(server)`.
   */
  def start(port: Int): MongoServer = {
    val server = new MongoServer(new MemoryBackend())
    server.bind("127.0.0.1", port)
    server
  }

  def port(server: MongoServer): Int = server.getLocalAddress.getPort

  def main(args: Array[String]): Unit = {
    val server = start(args.headOption.map(_.toInt).getOrElse(27017))
    println(s"MongoDB stand-in listening on 127.0.0.1:${port(server)}")
    Thread.currentThread.join()
  }
}
