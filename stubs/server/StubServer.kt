/*
 * Stand-in for the app's REST server: every Api class of com.alvolia.andrapp calls
 * "$api_domain/api/v1/..." (api_domain from the RemoteConfigData shared preferences), and that
 * server is out of reach here. This one serves the same endpoints with the JSON shapes the app's
 * Gson classes read, from an in-memory store seeded from stubs/server/seed.json (StubStore.kt),
 * plus the covers, photos and MP3 audio those replies point at. JDK HttpServer + Gson, no android.*.
 *
 * Start: StubServer(0).start() (then .url / .port, .stop()), or main(args) with the port as args[0].
 * Bodies of POST/PUT/DELETE are application/x-www-form-urlencoded. Errors never use 400/402 (the
 * app sends the user to the login screen on those); 401 means a missing, bad or expired token.
 */
package com.alvolia.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HttpError(val status: Int, val code: String) : RuntimeException(code)

class Resp(val status: Int, val type: String, val body: ByteArray, val headers: MutableMap<String, String> = mutableMapOf())

class Call(val path: String, val groups: List<String>, val query: Map<String, String>, val form: Map<String, String>,
           val base: String, val headers: Headers) {
    var user: UserRec? = null
    val me: UserRec get() = user!!
    fun p(k: String): String? = form[k] ?: query[k]
    fun need(k: String): String = p(k)?.takeIf { it.isNotBlank() } ?: throw HttpError(422, "missing_$k")
    fun long(k: String): Long = need(k).trim().toLongOrNull() ?: throw HttpError(422, "bad_$k")
    fun id(i: Int = 0): Long = groups[i].toLong()
    fun pageUrl(page: Int): String = base + path + "?" + (query + ("page" to page.toString())).entries
        .joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
}

class StubServer @JvmOverloads constructor(private val requestedPort: Int, dataDir: File = StubStore.defaultDataDir()) {
    val store = StubStore(dataDir)
    /** Maintenance switch: every /api/ request then gets 503 with retry-after (minutes). */
    @Volatile var maintenance = false
    @Volatile var maintenanceRetryMinutes = 5

    private enum class Auth { NONE, OPTIONAL, USER }
    private class Route(val method: String, val regex: Regex, val auth: Auth, val handler: (Call) -> Resp)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    val port: Int get() = http?.address?.port ?: requestedPort
    val url: String get() = "http://127.0.0.1:$port"

    init { routes() }

    fun start(): StubServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        log("listening on $url (data: ${store.dataDir})")
        return this
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
    }

    private fun log(msg: String) = println("[stub-server] $msg")

    // ---- HTTP plumbing --------------------------------------------------------------------------

    private fun on(method: String, path: String, auth: Auth, handler: (Call) -> Resp) {
        routes += Route(method, Regex(path.replace("{id}", "(\\d+)").replace("{s}", "([^/]+)")), auth, handler)
    }

    private fun handle(ex: HttpExchange) {
        val resp = try {
            dispatch(ex)
        } catch (e: HttpError) {
            error(e.status, e.code)
        } catch (e: IllegalArgumentException) {
            error(422, "bad_request")
        } catch (e: Exception) {
            log("error on ${ex.requestURI}: $e")
            error(500, "server_error")
        }
        log("${ex.requestMethod} ${ex.requestURI.path} -> ${resp.status}")
        try {
            ex.responseHeaders.set("Content-Type", resp.type)
            resp.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            val noBody = ex.requestMethod == "HEAD" || resp.body.isEmpty()
            ex.sendResponseHeaders(resp.status, if (noBody) -1 else resp.body.size.toLong())
            if (!noBody) ex.responseBody.write(resp.body)
        } catch (e: IOException) {
            // the client went away
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Resp {
        val path = ex.requestURI.path
        val method = ex.requestMethod.uppercase().let { if (it == "HEAD") "GET" else it }
        if (maintenance && path.startsWith("/api/"))
            return error(503, "server_maintaince").also { it.headers["Retry-After"] = maintenanceRetryMinutes.toString() }
        val matching = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }
        if (matching.isEmpty()) throw HttpError(404, "not_found")
        val (route, match) = matching.firstOrNull { it.first.method == method } ?: throw HttpError(405, "method_not_allowed")
        val body = String(ex.requestBody.readBytes(), Charsets.UTF_8)
        val call = Call(path, match.groupValues.drop(1), parseForm(ex.requestURI.rawQuery),
            if (method == "GET") emptyMap() else parseForm(body),
            "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"), ex.requestHeaders)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        synchronized(store) {
            var renewed: String? = null
            if (route.auth != Auth.NONE) {
                val verified = if (token.isEmpty()) null else store.verifyToken(token)
                val nowSec = store.clock() / 1000
                if (verified != null && nowSec <= verified.second + store.refreshTtlSeconds) {
                    call.user = verified.first
                    // past exp but within the refresh window: the app takes a new token from this header
                    if (nowSec > verified.second) renewed = store.signToken(verified.first)
                } else if (route.auth == Auth.USER) {
                    throw HttpError(401, if (token.isEmpty()) "token_absent" else if (verified == null) "token_invalid" else "token_expired")
                }
            }
            val resp = route.handler(call)
            if (renewed != null && resp.status in 200..201) resp.headers["Authorization"] = "Bearer $renewed"
            return resp
        }
    }

    private fun parseForm(s: String?): Map<String, String> {
        if (s.isNullOrEmpty()) return emptyMap()
        return s.split('&').filter { it.isNotEmpty() }.associate { kv ->
            val i = kv.indexOf('=')
            URLDecoder.decode(if (i < 0) kv else kv.substring(0, i), "UTF-8") to
                    URLDecoder.decode(if (i < 0) "" else kv.substring(i + 1), "UTF-8")
        }
    }

    private fun json(obj: Any?, status: Int = 200) = Resp(status, "application/json; charset=utf-8", gson.toJson(obj).toByteArray())
    private fun text(s: String, status: Int = 200) = Resp(status, "text/plain; charset=utf-8", s.toByteArray())
    private fun error(status: Int, code: String) = json(mapOf("error" to code), status)
    private fun status(s: String, vararg more: Pair<String, Any?>) = json(linkedMapOf<String, Any?>("status" to s, *more))

    /** Whole body, or one byte range (players seek with Range requests). */
    private fun bytes(c: Call, data: ByteArray, type: String): Resp {
        val range = c.headers.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return Resp(200, type, data, mutableMapOf("Accept-Ranges" to "bytes"))
        val (a, b) = range.destructured
        val size = data.size.toLong()
        val start = if (a.isEmpty()) maxOf(0L, size - (b.toLongOrNull() ?: 0L)) else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(size - 1, b.toLong())
        if (start > end) return Resp(416, type, ByteArray(0), mutableMapOf("Content-Range" to "bytes */$size"))
        return Resp(206, type, data.copyOfRange(start.toInt(), end.toInt() + 1),
            mutableMapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $start-$end/${data.size}"))
    }

    /** Laravel-style page: total, per_page, current_page, last_page, next/prev_page_url, from, to, data. */
    private fun <T> paged(c: Call, items: List<T>, defaultPerPage: Int = 15, view: (T) -> Any?): MutableMap<String, Any?> {
        val perPage = (c.p("per_page")?.toIntOrNull() ?: defaultPerPage).coerceIn(1, 100)
        val page = (c.p("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val last = maxOf(1, (items.size + perPage - 1) / perPage)
        val from = (page - 1).toLong() * perPage
        val slice = if (from < items.size) items.subList(from.toInt(), minOf(items.size, from.toInt() + perPage)) else emptyList()
        return linkedMapOf("total" to items.size, "per_page" to perPage, "current_page" to page, "last_page" to last,
            "next_page_url" to (if (page < last) c.pageUrl(page + 1) else null),
            "prev_page_url" to (if (page > 1) c.pageUrl(page - 1) else null),
            "from" to (if (slice.isEmpty()) 0 else from + 1), "to" to (if (slice.isEmpty()) 0 else from + slice.size),
            "data" to slice.map(view))
    }

    // ---- views (field names as the app's objects/* classes read them) -----------------------------

    private fun color(kind: String, id: Long) = ((kind.hashCode() * 31L + id) * 2654435761L).toInt() and 0xffffff or 0x303030
    private fun coverUrl(c: Call, kind: String, id: Long) = "${c.base}/storage/covers/$kind/$id.png"
    private fun photoUrl(c: Call, u: UserRec) = "${c.base}/storage/photos/${u.id}/${u.photoVersion}"
    private fun names(ids: List<Long>, from: Map<Long, Named>) = ids.mapNotNull { from[it] }

    private fun userView(c: Call, u: UserRec) = linkedMapOf("id" to u.id, "name" to u.name, "full_name" to u.fullName,
        "email" to u.email, "photo" to photoUrl(c, u), "sync_state" to u.syncState, "created_at" to u.createdAt,
        "updated_at" to u.updatedAt, "email_notify" to u.emailNotify, "ref_code" to u.refCode, "must_listen_list" to u.mustListen)

    private fun personView(c: Call, kind: String, n: Named) = linkedMapOf("id" to n.id, "name" to n.name, "bio" to n.bio,
        "photo" to coverUrl(c, kind, n.id), "created_at" to n.createdAt, "updated_at" to n.updatedAt,
        "rating" to (if (kind == "author") store.authorRating(n.id) else store.readerRating(n.id)),
        "books_count" to store.books.values.count { it.isPublic && n.id in (if (kind == "author") it.authorIds else it.readerIds) },
        "verified" to n.verified)

    private fun genreView(c: Call, g: Named): Map<String, Any?> {
        val cover = if (g.hasCover) coverUrl(c, "genre", g.id) else null
        return linkedMapOf("id" to g.id, "name" to g.name, "hex_color" to g.hexColor, "cover" to cover,
            "created_at" to g.createdAt, "updated_at" to g.updatedAt, "cover_uri" to (cover ?: ""), "origin_cover_uri" to (cover ?: ""))
    }

    private fun seriesView(c: Call, s: Named): Map<String, Any?> {
        val cover = if (s.hasCover) coverUrl(c, "series", s.id) else null
        return linkedMapOf("id" to s.id, "name" to s.name, "bio" to s.bio, "cover" to cover, "cover_uri" to cover,
            "origin_cover_uri" to cover, "books_count" to store.books.values.count { it.isPublic && it.seriesId == s.id },
            "created_at" to s.createdAt, "updated_at" to s.updatedAt)
    }

    private fun positionView(p: PositionRec) = linkedMapOf("id" to p.id, "user_id" to p.userId, "book_id" to p.bookId,
        "track_id" to p.trackId, "position" to p.position, "created_at" to p.createdAt, "updated_at" to p.updatedAt,
        "listen_tracks_time" to store.listenTracksTime(p))

    private fun trackView(t: TrackRec): Map<String, Any?> {
        val b = store.books[t.bookId]!!
        return linkedMapOf("id" to t.id, "book_id" to b.id, "book_title" to b.title, "author_id" to b.authorIds.first(),
            "author_name" to names(b.authorIds, store.authors).joinToString(", ") { it.name },
            "reader_id" to b.readerIds.first(), "reader_name" to names(b.readerIds, store.readers).joinToString(", ") { it.name },
            "name" to t.name, "number" to t.number, "duration" to store.trackDuration(t), "format" to "mp3",
            "bitrate" to store.audio["medium"]!!.bitrate, "next_id" to b.tracks.firstOrNull { it.number == t.number + 1 }?.id,
            "prev_id" to b.tracks.firstOrNull { it.number == t.number - 1 }?.id, "created_at" to t.createdAt, "updated_at" to t.updatedAt)
    }

    private fun bookView(c: Call, b: BookRec): Map<String, Any?> {
        val authors = names(b.authorIds, store.authors)
        val readers = names(b.readerIds, store.readers)
        val series = store.series[b.seriesId]
        val position = c.user?.let { u -> store.positions.firstOrNull { it.userId == u.id && it.bookId == b.id } }
        return linkedMapOf("id" to b.id, "author_id" to b.authorIds.first(), "author_name" to authors.joinToString(", ") { it.name },
            "reader_id" to b.readerIds.first(), "reader_name" to readers.joinToString(", ") { it.name }, "title" to b.title,
            "slug" to b.slug, "bio" to b.bio, "cover" to coverUrl(c, "book", b.id), "duration" to store.bookDuration(b),
            "public" to b.isPublic, "created_at" to b.createdAt, "updated_at" to b.updatedAt, "publish_date" to b.publishDate,
            "rating" to store.bookRating(b.id), "saved_position" to position?.let { positionView(it) },
            "tracks_count" to b.tracks.size, "for_subscribers" to b.forSubscribers, "for_patreon" to b.forPatreon,
            "plus_18" to b.plus18, "sizes" to store.audio.keys.associateWith { store.bookSize(b, it).toString() },
            "url" to "${c.base}/book/${b.id}--${b.slug}", "series_name" to (series?.name ?: ""),
            "series_num" to b.seriesNum, "series_id" to b.seriesId,
            "genres_ids" to names(b.genreIds, store.genres).joinToString(",") { it.name },
            "comments_count" to store.comments.values.count { it.type == "book" && it.objectId == b.id },
            "authorsid" to authors.map { mapOf("id" to it.id, "name" to it.name) },
            "readersid" to readers.map { mapOf("id" to it.id, "name" to it.name) },
            "alternatives" to b.alternatives.sorted().mapNotNull { store.books[it] }.filter { it.isPublic }.map {
                linkedMapOf("id" to it.id, "title" to it.title,
                    "author_name" to names(it.authorIds, store.authors).joinToString(", ") { a -> a.name },
                    "reader_name" to names(it.readerIds, store.readers).joinToString(", ") { r -> r.name })
            })
    }

    private val commentTypes = listOf("book", "author", "reader", "series")

    private fun commentView(c: Call, cm: CommentRec): Map<String, Any?> {
        val author = store.users[cm.userId]
        val censored = cm.strikes.size >= store.censorAfterStrikes
        val authorMap = linkedMapOf("id" to cm.userId.toString(), "name" to (author?.name ?: ""),
            "author_full_name" to (author?.fullName ?: ""), "photo" to (author?.let { photoUrl(c, it) } ?: ""))
        author?.role?.let { authorMap["role_name"] = it }
        return linkedMapOf("id" to cm.id, "user_id" to cm.userId, "comment_to" to cm.objectId,
            "comment" to (if (censored && c.user?.id != cm.userId) "" else cm.text), "parent_id" to cm.parentId,
            "comment_type" to commentTypes.indexOf(cm.type) + 1, "created_at" to cm.createdAt, "updated_at" to cm.updatedAt,
            "is_have_childs" to store.comments.values.any { it.parentId == cm.id }, "comment_type_slug" to cm.type,
            "comment_author" to authorMap, "censored" to censored)
    }

    private fun audioUrl(c: Call, t: TrackRec, quality: String, expires: Long): String {
        val sig = StubStore.hex(store.hmac("audio:${t.id}:$quality:$expires")).take(32)
        return "${c.base}/storage/audio/${t.id}/$quality.mp3?expires=$expires&sig=$sig"
    }

    private fun bookmarkView(c: Call, bm: BookmarkRec): Map<String, Any?> {
        val book = store.books[bm.bookId]!!
        val track = store.tracks[bm.trackId]!!
        // the full track for whoever may play the book, otherwise the book's public sample
        val audio = if (store.mayPlay(c.user, book)) audioUrl(c, track, "medium", store.clock() / 1000 + store.audioLinkTtlSeconds)
                    else "${c.base}/storage/audio/samples/${book.id}.mp3"
        return linkedMapOf("id" to bm.id, "slug" to bm.slug, "user_id" to bm.userId, "book_id" to bm.bookId,
            "for_book" to bm.bookId, "book_title" to book.title, "track_id" to bm.trackId, "track_name" to track.name,
            "position" to bm.position, "seek_to" to bm.position, "title" to bm.title, "description" to bm.description,
            "share_link" to "${c.base}/bookmarks/${bm.slug}", "audio_link" to audio,
            "created_at" to bm.createdAt, "updated_at" to bm.updatedAt)
    }

    private fun billingView(u: UserRec): Map<String, Any?> {
        val plan = store.activePlan(u)
        val names = store.plans[plan.plan]
        return linkedMapOf("user_id" to u.id, "name" to plan.plan, "name_ru" to (names?.get("name_ru")?.asString ?: plan.plan),
            "name_en" to (names?.get("name_en")?.asString ?: plan.plan), "expire" to plan.expire,
            "is_hold" to plan.isHold, "is_disabled" to plan.isDisabled)
    }

    // ---- queries --------------------------------------------------------------------------------

    private fun book(id: Long) = store.books[id]?.takeIf { it.isPublic } ?: throw HttpError(404, "book_not_found")
    private fun ids(c: Call, k: String): Set<Long>? = c.p(k)?.split(',')?.mapNotNull { it.trim().toLongOrNull() }?.toSet()

    /** The filters and sort of GET /books: billed, for_subscribers, hide_listened, genres, authors, readers, sort, sort_by. */
    private fun bookList(c: Call, source: Collection<BookRec>, defaultSortBy: String, defaultSort: String): List<BookRec> {
        var list = source.filter { it.isPublic }
        when (c.p("billed")) {
            null, "", "full" -> {}
            "limited" -> list = list.filter { !it.forPatreon }   // patron editions only for full billing
            else -> throw HttpError(422, "bad_billed")
        }
        when (c.p("for_subscribers")) {
            "1" -> list = list.filter { it.forSubscribers }
            "0" -> list = list.filter { !it.forSubscribers }
        }
        val user = c.user
        if (c.p("hide_listened") == "1" && user != null) list = list.filter { it.id !in user.listened }
        ids(c, "genres")?.let { g -> list = list.filter { b -> b.genreIds.any { it in g } } }
        ids(c, "authors")?.let { a -> list = list.filter { b -> b.authorIds.any { it in a } } }
        ids(c, "readers")?.let { r -> list = list.filter { b -> b.readerIds.any { it in r } } }
        val order: Comparator<BookRec> = when (c.p("sort_by") ?: defaultSortBy) {
            "publish_date" -> compareBy { it.publishDate }
            "created_at" -> compareBy { it.createdAt }
            "updated_at" -> compareBy { it.updatedAt }
            "rating" -> compareBy { store.bookRating(it.id) }
            "title" -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.title }
            "series_num" -> compareBy { it.seriesNum }
            else -> throw HttpError(422, "bad_sort_by")
        }
        return when ((c.p("sort") ?: defaultSort).uppercase()) {
            "ASC" -> list.sortedWith(order.thenBy { it.id })
            "DESC" -> list.sortedWith(order.thenBy { it.id }.reversed())
            else -> throw HttpError(422, "bad_sort")
        }
    }

    private fun ownBookmark(c: Call): BookmarkRec {
        val bm = store.bookmarks[c.id()] ?: throw HttpError(404, "bookmark_not_found")
        if (bm.userId != c.me.id) throw HttpError(403, "not_your_bookmark")
        return bm
    }

    private fun trackOf(c: Call, b: BookRec): TrackRec =
        store.tracks[c.long("track_id")]?.takeIf { it.bookId == b.id } ?: throw HttpError(422, "track_not_in_book")

    private fun commentObjectExists(type: String, id: Long) = when (type) {
        "book" -> store.books[id]?.isPublic == true
        "author" -> id in store.authors
        "reader" -> id in store.readers
        "series" -> id in store.series
        else -> false
    }

    /** The comment of the path, if the caller wrote it (a moderator may also delete it). */
    private fun ownComment(c: Call, moderatorMay: Boolean = false): CommentRec {
        val cm = store.comments[c.id()] ?: throw HttpError(404, "comment_not_found")
        if (cm.userId != c.me.id && !(moderatorMay && c.me.role != null)) throw HttpError(403, "not_your_comment")
        return cm
    }

    /** Comment text without markup (the app renders it as HTML). */
    private fun commentText(c: Call): String {
        val text = c.need("comment").replace(Regex("<[^>]*>"), "").trim()
        if (text.isEmpty()) throw HttpError(422, "missing_comment")
        if (text.length > 5000) throw HttpError(422, "comment_too_long")
        return text
    }

    private fun thread(root: CommentRec) = listOf(root) +
        store.comments.values.filter { it.parentId == root.id }.sortedWith(compareBy({ it.createdAt }, { it.id }))

    private fun newPassword(u: UserRec, why: String) {
        val password = store.randomString(10)
        store.setPassword(u, password)
        log("mail to ${u.email} ($why): your password is $password")
    }

    // ---- routes ---------------------------------------------------------------------------------

    private fun routes() {
        val v1 = "/api/v1"

        // sign-in, registration, tokens
        on("GET", "$v1/auth", Auth.NONE) { c ->
            val u = store.userByEmail(c.need("email"))
            if (u == null || !store.checkPassword(u, c.need("password"))) json(mapOf("token" to null, "error" to "invalid_credentials"), 403)
            else json(mapOf("token" to store.signToken(u), "error" to null))
        }
        on("POST", "$v1/auth/google", Auth.NONE) { c ->
            // no Google here: the id token is opaque and names the account google-<sha256(token)[0..16]>@google.example
            val email = "google-" + StubStore.hex(StubStore.sha256(c.need("token"))).take(16) + "@google.example"
            val u = store.userByEmail(email) ?: store.createUser(email, "Google user " + email.substring(7, 13)).also { nu ->
                nu.referredBy = c.p("ref_code")?.let { code -> store.users.values.firstOrNull { it.refCode.equals(code, true) && it !== nu }?.id }
                newPassword(nu, "google sign-up")
            }
            json(mapOf("token" to store.signToken(u), "error" to null))
        }
        on("GET", "$v1/auth/check", Auth.USER) { c -> status("valid", "user_id" to c.me.id) }
        on("GET", "$v1/auth/refresh", Auth.USER) { c -> json(mapOf("token" to store.signToken(c.me), "error" to null)) }
        on("GET", "$v1/auth/reset-password", Auth.NONE) { c ->
            val u = store.userByEmail(c.need("email")) ?: throw HttpError(404, "email_not_found")
            newPassword(u, "password reset")
            u.updatedAt = store.now()
            status("password_sent")
        }
        on("POST", "$v1/user", Auth.NONE) { c ->
            val email = c.need("email").trim()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw HttpError(422, "bad_email")
            val fullName = c.need("full_name")
            if (store.userByEmail(email) != null) throw HttpError(409, "email_already_used")
            val u = store.createUser(email, fullName)
            u.referredBy = c.p("ref_code")?.let { code -> store.users.values.firstOrNull { it.refCode.equals(code, true) && it !== u }?.id }
            newPassword(u, "registration")
            json(linkedMapOf("status" to "registered", "user_id" to u.id), 201)
        }

        // profile
        on("GET", "$v1/me", Auth.USER) { c -> json(userView(c, c.me)) }
        on("PUT", "$v1/me", Auth.USER) { c ->
            val name = c.need("name").trim()
            val fullName = c.need("full_name").trim()
            if (name.length !in 2..40) throw HttpError(422, "bad_name")
            if (store.nameTaken(name, c.me)) throw HttpError(409, "name_already_used")
            c.me.name = name
            c.me.fullName = fullName
            c.me.updatedAt = store.now()
            json(userView(c, c.me))
        }
        on("POST", "$v1/me/check/name", Auth.USER) { c ->
            text(if (store.nameTaken(c.need("name"), c.me)) "name_already_used" else "name_is_free_to_use")
        }
        on("PUT", "$v1/me/photo", Auth.USER) { c ->
            val m = Regex("data:(image/[a-z+.-]+);base64,(.*)", RegexOption.DOT_MATCHES_ALL).matchEntire(c.need("photo"))
                ?: throw HttpError(422, "bad_photo")
            val data = Base64.getMimeDecoder().decode(m.groupValues[2])
            val isImage = data.size > 4 && ((data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte()) || String(data, 1, 3, Charsets.ISO_8859_1) == "PNG")
            if (!isImage) throw HttpError(422, "bad_photo")
            if (data.size > 5 * 1024 * 1024) throw HttpError(413, "photo_too_large")
            c.me.photo = data
            c.me.photoType = m.groupValues[1]
            c.me.photoVersion++
            c.me.updatedAt = store.now()
            json(userView(c, c.me))
        }
        on("PUT", "$v1/me/password", Auth.USER) { c ->
            val password = c.need("password")
            if (password.length < 6) throw HttpError(422, "password_too_short")
            store.setPassword(c.me, password)
            c.me.updatedAt = store.now()
            text("ok")
        }
        on("PUT", "$v1/me/app-rate/{s}", Auth.USER) { c ->
            val rate = c.need("rate").toFloatOrNull()?.takeIf { it in 0f..5f } ?: throw HttpError(422, "bad_rate")
            c.me.appRates[c.groups[0]] = rate.toString()
            text("ok")
        }

        // saved positions, my books, listened
        on("PUT", "$v1/me/savedPosition", Auth.USER) { c ->
            val b = book(c.long("book_id"))
            val t = trackOf(c, b)
            val position = c.long("position").takeIf { it >= 0 } ?: throw HttpError(422, "bad_position")
            val now = store.now()
            val p = store.positions.firstOrNull { it.userId == c.me.id && it.bookId == b.id }
                ?: PositionRec(store.newId(), c.me.id, b.id, t.id, 0, now, now).also { store.positions += it }
            p.trackId = t.id
            p.position = position.toInt()
            p.updatedAt = now
            c.me.syncState = now
            json(positionView(p))
        }
        on("GET", "$v1/me/savedPosition", Auth.USER) { c ->
            json(store.positions.filter { it.userId == c.me.id }.sortedByDescending { it.updatedAt }.map { positionView(it) })
        }
        on("POST", "$v1/me/mustListen", Auth.USER) { c ->
            val b = book(c.long("book_id"))
            if (b.id !in c.me.mustListen) c.me.mustListen += b.id
            c.me.syncState = store.now()
            status("ok", "must_listen_list" to c.me.mustListen)
        }
        on("DELETE", "$v1/me/mustListen", Auth.USER) { c ->
            c.me.mustListen.remove(c.long("book_id"))
            c.me.syncState = store.now()
            status("ok", "must_listen_list" to c.me.mustListen)
        }
        on("POST", "$v1/book/{id}/listened/set", Auth.USER) { c ->
            c.me.listened += book(c.id()).id
            status("ok", "listened" to c.me.listened.sorted())
        }
        on("POST", "$v1/book/{id}/listened/unset", Auth.USER) { c ->
            c.me.listened.remove(book(c.id()).id)
            status("ok", "listened" to c.me.listened.sorted())
        }
        on("GET", "$v1/me/listened", Auth.USER) { c -> json(c.me.listened.sorted()) }

        // push / e-mail notifications
        on("POST", "$v1/me/gcm", Auth.USER) { c ->
            val gcmKey = c.need("gcm_key")
            val uuid = c.p("install_uuid")?.trim()?.takeIf { it.length > 5 } ?: UUID.randomUUID().toString()
            val device = store.devices.getOrPut(uuid) { DeviceRec(uuid, c.me.id, gcmKey, c.me.pushNotify, store.now()) }
            device.userId = c.me.id
            device.gcmKey = gcmKey
            json(mapOf("uuid" to uuid))
        }
        on("POST", "$v1/me/uuid-ping", Auth.USER) { c ->
            val device = store.devices[c.need("uuid")] ?: throw HttpError(404, "unknown_uuid")
            device.userId = c.me.id
            device.lastPing = store.now()
            status("ok", "last_ping" to device.lastPing)
        }
        on("PUT", "$v1/me/notify/email", Auth.USER) { c ->
            c.me.emailNotify = when (c.need("email_state")) { "1" -> true; "0" -> false; else -> throw HttpError(422, "bad_email_state") }
            c.me.updatedAt = store.now()
            text("ok")
        }
        on("PUT", "$v1/me/notify/push", Auth.USER) { c ->
            val state = when (c.need("push_state")) { "1" -> true; "0" -> false; else -> throw HttpError(422, "bad_push_state") }
            c.me.pushNotify = state
            c.p("uuid")?.let { store.devices[it] }?.takeIf { it.userId == c.me.id }?.pushState = state
            text("ok")
        }

        // bookmarks
        on("GET", "$v1/me/bookmarks", Auth.USER) { c ->
            val mine = store.bookmarks.values.filter { it.userId == c.me.id && store.books[it.bookId] != null }
            if (c.p("group_by_books") == "1") {
                val groups = mine.groupBy { it.bookId }.entries.sortedByDescending { e -> e.value.maxOf { it.createdAt } }
                return@on json(paged(c, groups) { e ->
                    val b = store.books[e.key]!!
                    linkedMapOf("book_id" to b.id, "bkm_count" to e.value.size, "title" to b.title,
                        "reader_name" to names(b.readerIds, store.readers).joinToString(", ") { it.name },
                        "series_name" to (store.series[b.seriesId]?.name ?: ""), "series_num" to b.seriesNum)
                })
            }
            val forBook = c.p("for_book")?.toLongOrNull()
            val list = if (forBook == null) mine.sortedByDescending { it.createdAt }
                       else mine.filter { it.bookId == forBook }.sortedWith(compareBy({ store.tracks[it.trackId]?.number }, { it.position }))
            val page = paged(c, list, if (forBook == null) 15 else 100) { bookmarkView(c, it) }
            page["Success"] = true
            forBook?.let { store.books[it] }?.let { b ->
                page["book_data"] = linkedMapOf("id" to b.id, "title" to b.title,
                    "author" to names(b.authorIds, store.authors).joinToString(", ") { it.name })
            }
            json(page)
        }
        on("POST", "$v1/me/bookmarks", Auth.USER) { c ->
            val b = book(c.long("book_id"))
            val t = trackOf(c, b)
            val position = (c.need("position").toDoubleOrNull() ?: throw HttpError(422, "bad_position")).toLong()
                .coerceIn(0, store.trackDuration(t))
            var slug = store.randomString(8)
            while (store.bookmarks.values.any { it.slug == slug }) slug = store.randomString(8)
            val title = c.p("title")?.takeIf { it.isNotBlank() } ?: "${b.title} %d:%02d".format(position / 60, position % 60)
            val now = store.now()
            val bm = BookmarkRec(store.newId(), slug, c.me.id, b.id, t.id, position, title, c.p("description") ?: "", now, now)
            store.bookmarks[bm.id] = bm
            json(bookmarkView(c, bm), 201)
        }
        on("PUT", "$v1/me/bookmarks/{id}", Auth.USER) { c ->
            val bm = ownBookmark(c)
            c.p("title")?.takeIf { it.isNotBlank() }?.let { bm.title = it }
            c.p("description")?.let { bm.description = it }
            if (c.p("book_id") != null) bm.bookId = book(c.long("book_id")).id
            if (c.p("track_id") != null) bm.trackId = trackOf(c, store.books[bm.bookId]!!).id
            else if (store.tracks[bm.trackId]?.bookId != bm.bookId) throw HttpError(422, "track_not_in_book")
            c.p("position")?.let { p ->
                bm.position = (p.toDoubleOrNull() ?: throw HttpError(422, "bad_position")).toLong()
                    .coerceIn(0, store.trackDuration(store.tracks[bm.trackId]!!))
            }
            bm.updatedAt = store.now()
            json(bookmarkView(c, bm))
        }
        on("DELETE", "$v1/me/bookmarks/{id}", Auth.USER) { c ->
            val bm = ownBookmark(c)
            store.bookmarks.remove(bm.id)
            json(linkedMapOf("Success" to true, "id" to bm.id))
        }
        on("GET", "$v1/me/bkmcount", Auth.USER) { c -> text(store.bookmarks.values.count { it.userId == c.me.id }.toString()) }
        on("GET", "$v1/bookmarks/{s}", Auth.OPTIONAL) { c ->
            json(bookmarkView(c, store.bookmarks.values.firstOrNull { it.slug == c.groups[0] } ?: throw HttpError(404, "bookmark_not_found")))
        }

        // subscription (BillingApi) and rewards
        on("GET", "$v1/me/subscription", Auth.USER) { c -> json(billingView(c.me)) }
        on("POST", "$v1/system/user/reward-subs", Auth.USER) { c ->
            val days = c.need("amount").toIntOrNull()?.takeIf { it in 1..31 } ?: throw HttpError(422, "bad_amount")
            val current = store.activePlan(c.me)
            if (current.plan != "free" && current.plan != store.rewardPlan) return@on status("already_subscribed", "billing" to billingView(c.me))
            val from = if (current.plan == store.rewardPlan) store.parseTime(current.expire) else store.clock()
            c.me.subscription = Subscription(store.rewardPlan, store.formatTime(from + days * 86_400_000L), false, true)
            log("reward (${c.p("currency")}): user ${c.me.id} has ${store.rewardPlan} until ${c.me.subscription!!.expire}")
            status("rewarded", "billing" to billingView(c.me))
        }

        // books and tracks
        on("GET", "$v1/books", Auth.OPTIONAL) { c ->
            json(paged(c, bookList(c, store.books.values, "publish_date", "DESC")) { bookView(c, it) })
        }
        on("GET", "$v1/books/recomends", Auth.OPTIONAL) { c ->
            // not yet in the user's books nor listened, sharing a genre with what the user took, listened or rated 4+
            val u = c.user
            var candidates = store.books.values.toList()
            if (u != null) {
                candidates = candidates.filter { it.id !in u.mustListen && it.id !in u.listened }
                val taste = (u.mustListen + u.listened + store.ratings.filter { it.userId == u.id && it.rating >= 4 }.map { it.bookId })
                    .mapNotNull { store.books[it] }.flatMap { it.genreIds }.toSet()
                if (taste.isNotEmpty()) candidates = candidates.filter { b -> b.genreIds.any { it in taste } }
            }
            json(paged(c, bookList(c, candidates, "rating", "DESC")) { bookView(c, it) })
        }
        on("GET", "$v1/books/search", Auth.OPTIONAL) { c ->
            val words = c.need("terms").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            json(store.books.values.filter { b -> b.isPublic && words.all { b.title.lowercase().contains(it) } }
                .sortedBy { it.title.lowercase() }.map { bookView(c, it) })
        }
        on("GET", "$v1/book/{id}", Auth.OPTIONAL) { c -> json(bookView(c, book(c.id()))) }
        on("GET", "$v1/book/{id}/tracks", Auth.NONE) { c -> json(book(c.id()).tracks.map { trackView(it) }) }
        on("GET", "$v1/track/{id}", Auth.NONE) { c ->
            json(trackView(store.tracks[c.id()]?.takeIf { store.books[it.bookId]?.isPublic == true } ?: throw HttpError(404, "track_not_found")))
        }
        on("GET", "$v1/track/{id}/play/{s}/{s}", Auth.USER) { c ->
            val t = store.tracks[c.id()] ?: throw HttpError(404, "track_not_found")
            val quality = c.groups[2]
            val file = store.audio[quality]?.takeIf { c.groups[1] == "mp3" } ?: throw HttpError(404, "no_such_format")
            val b = book(t.bookId)
            if (!store.mayPlay(c.me, b)) throw HttpError(403, "subscription_required")
            val expires = store.clock() / 1000 + store.audioLinkTtlSeconds
            json(linkedMapOf("id" to t.id * 10 + store.audio.keys.indexOf(quality) + 1, "track_id" to t.id, "format" to "mp3",
                "bitrate" to file.bitrate, "path" to "audio/${t.id}/$quality.mp3", "created_at" to t.createdAt,
                "updated_at" to t.updatedAt, "next_id" to b.tracks.firstOrNull { it.number == t.number + 1 }?.id,
                "prev_id" to b.tracks.firstOrNull { it.number == t.number - 1 }?.id,
                "download_url" to audioUrl(c, t, quality, expires), "link_expire_time" to store.formatTime(expires * 1000),
                "size" to file.size, "sha256" to file.sha256))
        }
        on("GET", "$v1/book/{id}/size/{s}", Auth.NONE) { c ->
            text((store.bookSize(book(c.id()), c.groups[1]) ?: throw HttpError(404, "no_such_quality")).toString())
        }
        on("GET", "$v1/book/{id}/rating/user", Auth.USER) { c ->
            val r = store.ratings.firstOrNull { it.userId == c.me.id && it.bookId == book(c.id()).id } ?: throw HttpError(404, "not_rated")
            json(linkedMapOf("id" to r.id, "book_id" to r.bookId, "user_id" to r.userId, "rating" to r.rating,
                "rating_reader" to r.ratingReader, "rating_author" to r.ratingAuthor, "created_at" to r.createdAt, "updated_at" to r.updatedAt))
        }
        on("POST", "$v1/book/{id}/rating", Auth.USER) { c ->
            val b = book(c.id())
            fun stars(k: String) = c.need(k).trim().toFloatOrNull()?.toInt()?.takeIf { it in 0..5 } ?: throw HttpError(422, "bad_$k")
            val now = store.now()
            val r = store.ratings.firstOrNull { it.userId == c.me.id && it.bookId == b.id }
                ?: RatingRec(store.newId(), c.me.id, b.id, 0, 0, 0, now, now).also { store.ratings += it }
            r.rating = stars("book_rating")
            r.ratingAuthor = stars("author_rating")
            r.ratingReader = stars("reader_rating")
            r.updatedAt = now
            text("ok")
        }

        // catalogue: series, genres, readers, authors
        on("GET", "$v1/book-series", Auth.NONE) { c ->
            val list = store.series.values.filter { c.p("only_with_cover") != "1" || it.hasCover }
            json(paged(c, list) { seriesView(c, it) })
        }
        on("GET", "$v1/book-series/{id}", Auth.NONE) { c ->
            json(seriesView(c, store.series[c.id()] ?: throw HttpError(404, "series_not_found")))
        }
        on("GET", "$v1/book-series/{id}/books", Auth.OPTIONAL) { c ->
            val s = store.series[c.id()] ?: throw HttpError(404, "series_not_found")
            json(paged(c, bookList(c, store.books.values.filter { it.seriesId == s.id }, "series_num", "ASC")) { bookView(c, it) })
        }
        on("GET", "$v1/genres", Auth.NONE) { c ->
            val list = store.genres.values.filter { c.p("only_with_cover") != "1" || it.hasCover }
            // GenresApi parses the same URL as a bare array (no paging asked) or as the paged wrapper
            if (c.p("page") == null && c.p("per_page") == null) json(list.map { genreView(c, it) })
            else json(paged(c, list) { genreView(c, it) })
        }
        on("GET", "$v1/genre/{id}", Auth.NONE) { c -> json(genreView(c, store.genres[c.id()] ?: throw HttpError(404, "genre_not_found"))) }
        for ((kind, plural, source) in listOf(Triple("reader", "readers", store.readers), Triple("author", "authors", store.authors))) {
            on("GET", "$v1/$plural", Auth.NONE) { c -> json(paged(c, source.values.sortedBy { it.name }) { personView(c, kind, it) }) }
            on("GET", "$v1/$kind/{id}", Auth.NONE) { c -> json(personView(c, kind, source[c.id()] ?: throw HttpError(404, "${kind}_not_found"))) }
            on("GET", "$v1/$plural/list/names", Auth.NONE) { _ ->
                json(source.values.sortedBy { it.name }.map { linkedMapOf("id" to it.id, "name" to it.name) })
            }
        }

        // comments
        on("GET", "$v1/{s}/{id}/comments", Auth.OPTIONAL) { c ->
            val type = c.groups[0]
            if (!commentObjectExists(type, c.id(1))) throw HttpError(404, "object_not_found")
            val roots = store.comments.values.filter { it.type == type && it.objectId == c.id(1) && it.parentId == 0L }
                .sortedWith(compareByDescending<CommentRec> { it.createdAt }.thenByDescending { it.id })
            json(paged(c, roots.flatMap { thread(it) }) { commentView(c, it) })
        }
        on("GET", "$v1/comment/{id}", Auth.OPTIONAL) { c ->
            json(commentView(c, store.comments[c.id()] ?: throw HttpError(404, "comment_not_found")))
        }
        on("GET", "$v1/comment/{id}/childs", Auth.OPTIONAL) { c ->
            val root = store.comments[c.id()] ?: throw HttpError(404, "comment_not_found")
            json(paged(c, thread(root).drop(1)) { commentView(c, it) })
        }
        on("POST", "$v1/comments/add", Auth.USER) { c ->
            val type = c.need("comment_type")
            val objectId = c.long("comment_to")
            if (!commentObjectExists(type, objectId)) throw HttpError(404, "object_not_found")
            val text = commentText(c)
            val parentId = c.p("parent_id")?.toLongOrNull() ?: 0L
            val root = if (parentId == 0L) 0L else {
                val parent = store.comments[parentId]?.takeIf { it.type == type && it.objectId == objectId }
                    ?: throw HttpError(422, "bad_parent_id")
                if (parent.parentId == 0L) parent.id else parent.parentId   // replies hang under the thread's root
            }
            val now = store.now()
            val cm = CommentRec(store.newId(), c.me.id, type, objectId, text, root, now, now)
            store.comments[cm.id] = cm
            json(commentView(c, cm), 201)
        }
        on("PUT", "$v1/comment/{id}/edit", Auth.USER) { c ->
            val cm = ownComment(c)
            cm.text = commentText(c)
            cm.updatedAt = store.now()
            json(commentView(c, cm))
        }
        on("DELETE", "$v1/comment/{id}", Auth.USER) { c ->
            val cm = ownComment(c, moderatorMay = true)
            store.comments.values.removeAll { it.id == cm.id || it.parentId == cm.id }
            status("deleted", "id" to cm.id)
        }
        on("PUT", "$v1/comment/{id}/strike", Auth.USER) { c ->
            val cm = store.comments[c.id()] ?: throw HttpError(404, "comment_not_found")
            if (cm.userId == c.me.id) throw HttpError(422, "own_comment")
            cm.strikes += c.me.id
            status("ok", "censored" to (cm.strikes.size >= store.censorAfterStrikes))
        }

        // system
        on("GET", "$v1/system/start-message", Auth.NONE) { _ ->
            val m = store.startMessages.lastOrNull { it.get("active")?.asBoolean == true } ?: throw HttpError(404, "no_message")
            json(JsonObject().apply { m.entrySet().filter { it.key != "active" }.forEach { add(it.key, it.value) } })
        }
        on("GET", "$v1/system/release-version", Auth.NONE) { _ -> text(store.releaseVersion.toString()) }
        on("GET", "$v1/system/news/{id}", Auth.NONE) { c ->
            val n = store.news[c.id()] ?: throw HttpError(404, "news_not_found")
            json(n.entrySet().associate { it.key to it.value.asString })
        }
        on("GET", "$v1/system/subs-list/{s}/{id}", Auth.NONE) { c ->
            if (c.groups[0] != "android") throw HttpError(404, "unknown_platform")
            val at = c.id(1) * 1000
            json(store.subsList.filter { s ->
                (s.get("from")?.let { store.parseTime(it.asString) <= at } ?: true) && (s.get("till")?.let { at < store.parseTime(it.asString) } ?: true)
            }.map { it.get("sku").asString })
        }
        on("POST", "$v1/system/suport/{s}", Auth.OPTIONAL) { c ->
            val type = c.groups[0]
            if (type != "support" && type != "feedback") throw HttpError(404, "unknown_ticket_type")
            c.need("message")
            val ticket = TicketRec(store.newId(), c.user?.id, type, c.form.mapValues { (k, v) -> if (k == "image") "<${v.length} chars>" else v }, store.now())
            store.tickets += ticket
            log("ticket ${ticket.id} ($type) from user ${ticket.userId}: ${ticket.fields["subject"]}")
            status("received", "ticket_id" to ticket.id)
        }
        on("GET", "$v1/message/subscribe/{s}", Auth.NONE) { c ->
            // the page PeriodicalStartOps shows in a WebView: the plans on sale now, in Russian or English
            val ru = c.groups[0] == "rus"
            val now = store.clock()
            val items = store.subsList.filter { s ->
                (s.get("from")?.let { store.parseTime(it.asString) <= now } ?: true) && (s.get("till")?.let { now < store.parseTime(it.asString) } ?: true)
            }.mapNotNull { store.plans[it.get("sku").asString]?.get(if (ru) "name_ru" else "name_en")?.asString }
            Resp(200, "text/html; charset=utf-8", ("<html><body><h3>" + (if (ru) "Подписка" else "Subscription") + "</h3><ul>" +
                items.joinToString("") { "<li>$it</li>" } + "</ul></body></html>").toByteArray())
        }

        // files the JSON points at: covers, photos, audio
        on("GET", "/storage/covers/{s}/(\\d+)\\.png", Auth.NONE) { c ->
            val kind = c.groups[0]
            val id = c.id(1)
            val exists = when (kind) {
                "book" -> id in store.books
                "genre" -> store.genres[id]?.hasCover == true
                "series" -> store.series[id]?.hasCover == true
                "author" -> id in store.authors
                "reader" -> id in store.readers
                else -> false
            }
            if (!exists) throw HttpError(404, "no_cover")
            val rgb = if (kind == "genre") store.genres[id]!!.hexColor.removePrefix("#").toInt(16) else color(kind, id)
            // Covers here are generated one-colour PNGs, unlike a real catalogue server, which
            // serves the actual cover art.
            Resp(200, "image/png", StubStore.png(64, 64, rgb), mutableMapOf("Cache-Control" to "public, max-age=86400"))
        }
        on("GET", "$v1/book/{id}/cover/fullsize", Auth.NONE) { c ->
            Resp(200, "image/png", StubStore.png(256, 256, color("book", book(c.id()).id)))
        }
        on("GET", "/storage/photos/{id}/{id}", Auth.NONE) { c ->
            val u = store.users[c.id()] ?: throw HttpError(404, "no_photo")
            val photo = u.photo
            if (photo != null) Resp(200, u.photoType, photo) else Resp(200, "image/png", StubStore.png(48, 48, color("user", u.id)))
        }
        on("GET", "/storage/audio/{id}/([a-z]+)\\.mp3", Auth.NONE) { c ->
            val expires = c.p("expires")?.toLongOrNull() ?: throw HttpError(403, "unsigned_link")
            val t = store.tracks[c.id()] ?: throw HttpError(404, "track_not_found")
            val expected = StubStore.hex(store.hmac("audio:${t.id}:${c.groups[1]}:$expires")).take(32)
            if (c.p("sig") != expected || expires < store.clock() / 1000) throw HttpError(403, "link_expired_or_forged")
            // Every track gets the same audio bytes for a given quality here, unlike a real
            // audiobook server, which serves each track's own recording.
            bytes(c, store.audio[c.groups[1]]!!.bytes, "audio/mpeg")
        }
        on("GET", "/storage/audio/samples/{id}\\.mp3", Auth.NONE) { c ->
            book(c.id())
            bytes(c, store.audio["medium"]!!.head(store.sampleSeconds), "audio/mpeg")
        }
    }
}

/** Starts the server on args[0] (0 or none: a free port) and prints its URL; runs until the JVM stops. */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toIntOrNull() ?: 0).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Stub API server: ${server.url}  (use it as api_domain; sign in as listener@example.com / listen123)")
}
