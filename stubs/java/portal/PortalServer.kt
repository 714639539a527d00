/*
 * Stand-in for the portal, a server that can't be had here. It serves the files of one folder over
 * HTTPS on 127.0.0.1:443 with the key of the JVM's javax.net.ssl.keyStore: a self-signed
 * certificate for portal.example that the build makes with keytool. The hosts file
 * stubs/portal/hosts points portal.example at this machine (see README.md).
 */
package portal

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

class PortalServer(private val folder: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { file.inputStream().copyTo(it) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
