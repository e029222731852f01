package nl.solvitec.jdbc

import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.sql.Connection
import java.sql.DriverManager

/** One browser: its session cookie keeps the page instances of one session. */
val client: HttpClient = HttpClient.newBuilder().cookieHandler(CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build()

fun connect(database: String): Connection = DriverManager.getConnection("jdbc:stat:h2:mem:$database")

fun get(path: String): String =
    client.send(HttpRequest.newBuilder(URI("http://localhost:18080$path")).build(), BodyHandlers.ofString()).body()

/** A form posted to [path]; with [click], as the page's script sends a click. */
fun post(path: String, form: String, click: Boolean = false): String {
    val request = HttpRequest.newBuilder(URI("http://localhost:18080$path"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form))
    if (click) request.header("Partials-Update", "true")
    return client.send(request.build(), BodyHandlers.ofString()).body()
}
