package wallpaperserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/**
 * Stand-in for the wallpaper server, which can't be had here: serves stubs/wallpapers over HTTP on
 * this machine, at the port of the app's wallpaper_server_url. For the JVM (tests, the README's start).
 */
object WallpaperServer {
    fun start(): HttpServer = HttpServer.create(InetSocketAddress("localhost", 8765), 0).apply {
        createContext("/") { exchange ->
            val file = File("stubs/wallpapers", exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        start()
    }
}
