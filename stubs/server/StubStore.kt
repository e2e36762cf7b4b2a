/*
 * Builds an in-memory store at construction by reading seed.json from the data directory, together
 * with the audio files it names, so both must exist before the constructor returns. The seed fills
 * keyed maps and lists of records, then links book alternatives in both directions and hashes each
 * seeded password with a fresh salt. After loading, callers read and change these shared
 * collections directly, take new ids from one counter that counts upward from 5000, and read time
 * through the replaceable clock. The store also checks subscription plans, signs and checks HS256
 * tokens, scans MP3 frames to get a duration and a sample clip, and draws PNG placeholders.
 */
package com.alvolia.stubserver

// In-memory data of the stub API server (see StubServer.kt): records, the seed loaded from
// stubs/server/seed.json, and the small helpers it needs (JWT HS256, PNG placeholders, MP3 frame
// scan). Plain JVM only: no android.* classes.

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Random
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Named(val id: Long, val name: String, val bio: String, val verified: Boolean, val hasCover: Boolean,
            val hexColor: String, val createdAt: String, val updatedAt: String)

class TrackRec(val id: Long, val bookId: Long, val number: Int, val name: String, val createdAt: String, val updatedAt: String)

class BookRec(val id: Long, val title: String, val slug: String, val bio: String, val authorIds: List<Long>,
              val readerIds: List<Long>, val genreIds: List<Long>, val seriesId: Long, val seriesNum: Double,
              val forSubscribers: Boolean, val forPatreon: Boolean, val plus18: Boolean, val isPublic: Boolean,
              val publishDate: String, val createdAt: String, val updatedAt: String, val alternatives: MutableSet<Long>,
              val tracks: List<TrackRec>)

class Subscription(var plan: String, var expire: String, var isHold: Boolean, var isDisabled: Boolean)

class UserRec(val id: Long, var email: String, var name: String, var fullName: String, val refCode: String,
              val role: String?, val createdAt: String, var updatedAt: String) {
    var salt = ""
    var passwordHash = ""
    var photo: ByteArray? = null
    var photoType = "image/png"
    var photoVersion = 0
    var emailNotify = true
    var pushNotify = true
    var referredBy: Long? = null
    var subscription: Subscription? = null
    var syncState = createdAt
    val mustListen = mutableListOf<Long>()
    val listened = mutableSetOf<Long>()
    val appRates = mutableMapOf<String, String>()
}

class PositionRec(val id: Long, val userId: Long, val bookId: Long, var trackId: Long, var position: Int,
                  val createdAt: String, var updatedAt: String)

class RatingRec(val id: Long, val userId: Long, val bookId: Long, var rating: Int, var ratingAuthor: Int,
                var ratingReader: Int, val createdAt: String, var updatedAt: String)

class CommentRec(val id: Long, val userId: Long, val type: String, val objectId: Long, var text: String,
                 val parentId: Long, val createdAt: String, var updatedAt: String) {
    val strikes = mutableSetOf<Long>()
}

class BookmarkRec(val id: Long, val slug: String, val userId: Long, var bookId: Long, var trackId: Long,
                  var position: Long, var title: String, var description: String, val createdAt: String, var updatedAt: String)

class DeviceRec(val uuid: String, var userId: Long, var gcmKey: String, var pushState: Boolean, var lastPing: String)

class TicketRec(val id: Long, val userId: Long?, val type: String, val fields: Map<String, String>, val createdAt: String)

/** An MP3 file served as track audio; frames are scanned once for bitrate and duration. */
class AudioFile(val name: String, val bytes: ByteArray) {
    val size = bytes.size.toLong()
    val sha256 = StubStore.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
    var bitrate = 0
    var sampleRate = 0
    private val frameStarts = mutableListOf<Int>()   // audio frames only (no ID3 tag, no Xing/Info frame)
    private val frameSamples = mutableListOf<Int>()

    init {
        var i = if (bytes.size > 10 && String(bytes, 0, 3, Charsets.ISO_8859_1) == "ID3")
            10 + ((bytes[6].toInt() and 0x7f) shl 21 or ((bytes[7].toInt() and 0x7f) shl 14) or
                    ((bytes[8].toInt() and 0x7f) shl 7) or (bytes[9].toInt() and 0x7f)) else 0
        while (i + 4 <= bytes.size) {
            val h = ByteBuffer.wrap(bytes, i, 4).int
            val version = (h ushr 19) and 3          // 3 = MPEG1, 2 = MPEG2, 0 = MPEG2.5
            val brIdx = (h ushr 12) and 15
            val srIdx = (h ushr 10) and 3
            if ((h ushr 21) and 0x7ff != 0x7ff || version == 1 || (h ushr 17) and 3 != 1 || brIdx == 0 || brIdx == 15 || srIdx == 3) {
                i++; continue
            }
            val kbps = (if (version == 3) MPEG1_KBPS else MPEG2_KBPS)[brIdx]
            val rate = (when (version) {
                3 -> intArrayOf(44100, 48000, 32000)
                2 -> intArrayOf(22050, 24000, 16000)
                else -> intArrayOf(11025, 12000, 8000)
            })[srIdx]
            val samples = if (version == 3) 1152 else 576
            val length = samples / 8 * kbps * 1000 / rate + ((h ushr 9) and 1)
            val tag = String(bytes, i + 4, minOf(64, bytes.size - i - 4), Charsets.ISO_8859_1)
            if (!(frameStarts.isEmpty() && (tag.contains("Xing") || tag.contains("Info")))) {
                frameStarts.add(i); frameSamples.add(samples); bitrate = kbps; sampleRate = rate
            }
            i += length
        }
    }

    val durationMillis: Long get() = if (sampleRate == 0) 0 else frameSamples.sum() * 1000L / sampleRate
    /** Whole seconds, rounded, at least 1. */
    val durationSeconds: Long get() = maxOf(1L, (durationMillis + 500) / 1000)

    /** The first [seconds] of audio, cut at a frame boundary (the sample of a book). */
    fun head(seconds: Int): ByteArray {
        var samples = 0L
        var end = frameStarts.size
        for (k in frameStarts.indices) {
            if (samples >= seconds.toLong() * sampleRate) { end = k; break }
            samples += frameSamples[k]
        }
        if (frameStarts.isEmpty()) return bytes
        val stop = if (end < frameStarts.size) frameStarts[end] else bytes.size
        return bytes.copyOfRange(frameStarts[0], stop)
    }

    companion object {
        val MPEG1_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        val MPEG2_KBPS = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    }
}

class StubStore(val dataDir: File) {
    private val gson = Gson()
    private val random = SecureRandom()
    /** Milliseconds since the epoch; replace in tests to move time. */
    var clock: () -> Long = { System.currentTimeMillis() }

    val genres = linkedMapOf<Long, Named>()
    val authors = linkedMapOf<Long, Named>()
    val readers = linkedMapOf<Long, Named>()
    val series = linkedMapOf<Long, Named>()
    val books = linkedMapOf<Long, BookRec>()
    val tracks = linkedMapOf<Long, TrackRec>()
    val users = linkedMapOf<Long, UserRec>()
    val positions = mutableListOf<PositionRec>()
    val ratings = mutableListOf<RatingRec>()
    val comments = linkedMapOf<Long, CommentRec>()
    val bookmarks = linkedMapOf<Long, BookmarkRec>()
    val devices = linkedMapOf<String, DeviceRec>()
    val tickets = mutableListOf<TicketRec>()
    val audio = linkedMapOf<String, AudioFile>()      // quality -> file
    val plans = linkedMapOf<String, JsonObject>()
    val subsList = mutableListOf<JsonObject>()
    val startMessages = mutableListOf<JsonObject>()
    val news = linkedMapOf<Long, JsonObject>()

    var jwtSecret = ""
    var tokenTtlSeconds = 7 * 24 * 3600L
    /** A token past its exp is still taken (and replaced through the Authorization header) for this long. */
    var refreshTtlSeconds = 60 * 24 * 3600L
    var audioLinkTtlSeconds = 3 * 3600L
    var sampleSeconds = 2
    var releaseVersion = 1L
    var rewardPlan = "ads"
    var censorAfterStrikes = 1
    private var nextId = 5000L

    init { load(File(dataDir, "seed.json")) }

    // ---- seed ---------------------------------------------------------------------------------

    private fun load(file: File) {
        val s = gson.fromJson(file.readText(Charsets.UTF_8), JsonObject::class.java)
        val seeded = s.str("seeded_at")
        jwtSecret = s.str("jwt_secret")
        tokenTtlSeconds = s.long("token_ttl_hours", 168) * 3600
        refreshTtlSeconds = s.long("refresh_ttl_hours", 1440) * 3600
        audioLinkTtlSeconds = s.long("audio_link_ttl_minutes", 180) * 60
        sampleSeconds = s.long("sample_seconds", 2).toInt()
        releaseVersion = s.long("release_version", 1)
        rewardPlan = s.str("reward_plan", "ads")
        censorAfterStrikes = s.long("censor_after_strikes", 1).toInt()
        for ((quality, name) in s.getAsJsonObject("audio").entrySet())
            audio[quality] = AudioFile(name.asString, File(dataDir, name.asString).readBytes())
        s.objs("plans").forEach { plans[it.str("sku")] = it }
        subsList += s.objs("subs_list")
        startMessages += s.objs("start_messages")
        s.objs("news").forEach { news[it.long("id")] = it }

        fun named(o: JsonObject) = Named(o.long("id"), o.str("name"), o.str("bio", ""), o.bool("verified"),
            o.bool("cover"), o.str("hex_color", "#777777"), o.str("created_at", seeded), o.str("updated_at", seeded))
        s.objs("genres").forEach { genres[it.long("id")] = named(it) }
        s.objs("authors").forEach { authors[it.long("id")] = named(it) }
        s.objs("readers").forEach { readers[it.long("id")] = named(it) }
        s.objs("series").forEach { series[it.long("id")] = named(it) }
        for (o in s.objs("books")) {
            val id = o.long("id")
            val created = o.str("created_at", seeded)
            val trackList = o.getAsJsonArray("tracks").mapIndexed { i, t ->
                TrackRec(id * 100 + i + 1, id, i + 1, t.asString, created, o.str("updated_at", created))
            }
            books[id] = BookRec(id, o.str("title"), o.str("slug"), o.str("bio", ""), o.longs("authors"), o.longs("readers"),
                o.longs("genres"), o.long("series_id", 0), o.double("series_num"), o.bool("for_subscribers"),
                o.bool("for_patreon"), o.bool("plus_18"), o.bool("public", true), o.str("publish_date"), created,
                o.str("updated_at", created), o.longs("alternatives").toMutableSet(), trackList)
            trackList.forEach { tracks[it.id] = it }
        }
        // alternatives are mutual: a book listed as another's version lists that one too
        for (b in books.values) for (a in b.alternatives.toList()) books[a]?.alternatives?.add(b.id)
        for (o in s.objs("users")) {
            val u = UserRec(o.long("id"), o.str("email"), o.str("name"), o.str("full_name"), o.str("ref_code"),
                o.opt("role")?.asString, o.str("created_at", seeded), o.str("updated_at", o.str("created_at", seeded)))
            setPassword(u, o.str("password"))
            u.mustListen += o.longs("must_listen")
            u.listened += o.longs("listened")
            o.opt("subscription")?.asJsonObject?.let {
                u.subscription = Subscription(it.str("plan"), it.str("expire"), it.bool("is_hold"), it.bool("is_disabled"))
            }
            users[u.id] = u
        }
        for (o in s.objs("ratings")) {
            val at = o.str("created_at", seeded)
            ratings += RatingRec(newId(), o.long("user_id"), o.long("book_id"), o.long("rating").toInt(),
                o.long("rating_author").toInt(), o.long("rating_reader").toInt(), at, at)
        }
        for (o in s.objs("comments")) {
            val at = o.str("created_at", seeded)
            comments[o.long("id")] = CommentRec(o.long("id"), o.long("user_id"), o.str("type"), o.long("object_id"),
                o.str("comment"), o.long("parent_id", 0), at, at)
        }
        for (o in s.objs("bookmarks")) {
            val at = o.str("created_at", seeded)
            bookmarks[o.long("id")] = BookmarkRec(o.long("id"), o.str("slug"), o.long("user_id"), o.long("book_id"),
                o.long("track_id"), o.long("position"), o.str("title"), o.str("description", ""), at, at)
        }
        for (o in s.objs("saved_positions")) {
            val at = o.str("updated_at", seeded)
            positions += PositionRec(newId(), o.long("user_id"), o.long("book_id"), o.long("track_id"),
                o.long("position").toInt(), at, at)
        }
    }

    // ---- derived values -------------------------------------------------------------------------

    fun newId(): Long = ++nextId

    fun trackDuration(t: TrackRec): Long = audio["medium"]!!.durationSeconds
    fun bookDuration(b: BookRec): Long = b.tracks.sumOf { trackDuration(it) }
    fun bookSize(b: BookRec, quality: String): Long? = audio[quality]?.let { it.size * b.tracks.size }

    private fun avg(values: List<Int>): Double =
        if (values.isEmpty()) 0.0 else Math.round(values.average() * 100) / 100.0

    fun bookRating(bookId: Long) = avg(ratings.filter { it.bookId == bookId && it.rating > 0 }.map { it.rating })
    fun authorRating(id: Long) = avg(ratings.filter { r -> r.ratingAuthor > 0 && books[r.bookId]?.authorIds?.contains(id) == true }.map { it.ratingAuthor })
    fun readerRating(id: Long) = avg(ratings.filter { r -> r.ratingReader > 0 && books[r.bookId]?.readerIds?.contains(id) == true }.map { it.ratingReader })

    /** Seconds listened in the book up to this position: earlier tracks in full plus the position. */
    fun listenTracksTime(p: PositionRec): Long {
        val book = books[p.bookId] ?: return p.position.toLong()
        val number = tracks[p.trackId]?.number ?: 1
        return book.tracks.filter { it.number < number }.sumOf { trackDuration(it) } + p.position
    }

    /** The user's current plan: the stored one while it has not expired, otherwise "free". */
    fun activePlan(u: UserRec?): Subscription {
        val sub = u?.subscription
        if (sub != null && sub.plan != "free" && parseTime(sub.expire) > clock()) return sub
        return Subscription("free", sub?.expire ?: now(), false, sub?.isDisabled ?: false)
    }

    /** Whether the user may get the audio of a book (subscriber and patron books need a plan). */
    fun mayPlay(u: UserRec?, b: BookRec): Boolean {
        val plan = activePlan(u)
        if (b.forPatreon) return !plan.isHold && (plan.plan == "patreon" || plan.plan == "admins")
        if (b.forSubscribers) return plan.plan != "free" && !plan.isHold
        return true
    }

    // ---- users, passwords, tokens -------------------------------------------------------------

    fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun nameTaken(name: String, except: UserRec?) =
        users.values.any { it !== except && it.name.equals(name.trim(), ignoreCase = true) }

    fun setPassword(u: UserRec, password: String) {
        u.salt = randomString(16)
        u.passwordHash = hex(sha256("${u.salt}:$password"))
    }

    fun checkPassword(u: UserRec, password: String) =
        MessageDigest.isEqual(hex(sha256("${u.salt}:$password")).toByteArray(), u.passwordHash.toByteArray())

    fun createUser(email: String, fullName: String): UserRec {
        var name = email.substringBefore('@').lowercase().replace(Regex("[^a-z0-9_.-]"), "").ifEmpty { "user" }
        val base = name
        var n = 1
        while (nameTaken(name, null)) name = base + n++
        val at = now()
        val u = UserRec(newId(), email.trim(), name, fullName.trim(), randomString(8).uppercase(), null, at, at)
        users[u.id] = u
        return u
    }

    fun signToken(u: UserRec): String {
        val iat = clock() / 1000
        val header = b64(gson.toJson(mapOf("typ" to "JWT", "alg" to "HS256")).toByteArray())
        val payload = b64(gson.toJson(mapOf("iss" to "stub-server", "sub" to u.id.toString(), "email" to u.email,
            "iat" to iat, "exp" to iat + tokenTtlSeconds, "jti" to randomString(12))).toByteArray())
        return "$header.$payload.${b64(hmac("$header.$payload"))}"
    }

    /** The token's user and exp (seconds), or null when the token is malformed, forged or for an unknown user. */
    fun verifyToken(token: String): Pair<UserRec, Long>? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = b64(hmac("${parts[0]}.${parts[1]}"))
        if (!MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        return try {
            val claims = gson.fromJson(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8), JsonObject::class.java)
            val user = users[claims.get("sub").asString.toLong()] ?: return null
            user to claims.get("exp").asLong
        } catch (e: RuntimeException) {
            null
        }
    }

    fun hmac(data: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(jwtSecret.toByteArray(), "HmacSHA256"))
        return mac.doFinal(data.toByteArray())
    }

    fun randomString(length: Int): String {
        val chars = "abcdefghijkmnpqrstuvwxyz23456789"
        return (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    // ---- time ---------------------------------------------------------------------------------

    fun now(): String = formatTime(clock())
    fun formatTime(millis: Long): String = FORMAT.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC))
    fun parseTime(s: String): Long = LocalDateTime.parse(s, FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli()

    companion object {
        val FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** stubs/server under -Dstubserver.dir, or found from the working directory upwards. */
        fun defaultDataDir(): File {
            System.getProperty("stubserver.dir")?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val candidate = File(dir, "stubs/server")
                if (File(candidate, "seed.json").isFile) return candidate
                dir = dir.parentFile
            }
            throw IllegalStateException("stubs/server/seed.json not found; set -Dstubserver.dir")
        }

        fun sha256(s: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

        /**
         * A w x h RGB PNG: a colour with a darker 2-pixel frame, and a fine grain (each channel off
         * by up to 7, from a generator seeded by the colour) that keeps it the size of a real image.
         */
        fun png(w: Int, h: Int, rgb: Int): ByteArray {
            val raw = ByteArrayOutputStream()
            val grain = Random(rgb.toLong())
            for (y in 0 until h) {
                raw.write(0)
                for (x in 0 until w) {
                    val c = (if (x < 2 || y < 2 || x >= w - 2 || y >= h - 2) (rgb shr 1) and 0x7f7f7f else rgb) xor (grain.nextInt() and 0x070707)
                    raw.write(c shr 16 and 255); raw.write(c shr 8 and 255); raw.write(c and 255)
                }
            }
            val idat = ByteArrayOutputStream()
            DeflaterOutputStream(idat).use { it.write(raw.toByteArray()) }
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, data: ByteArray) {
                out.write(ByteBuffer.allocate(4).putInt(data.size).array())
                val td = type.toByteArray() + data
                out.write(td)
                out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
            }
            chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
            chunk("IDAT", idat.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}

// small JsonObject readers for the seed
private fun JsonObject.opt(k: String): JsonElement? = get(k)?.takeIf { !it.isJsonNull }
private fun JsonObject.str(k: String, def: String? = null): String = opt(k)?.asString ?: def ?: throw IllegalArgumentException("seed: missing $k")
private fun JsonObject.long(k: String, def: Long? = null): Long = opt(k)?.asLong ?: def ?: throw IllegalArgumentException("seed: missing $k")
private fun JsonObject.double(k: String): Double = opt(k)?.asDouble ?: 0.0
private fun JsonObject.bool(k: String, def: Boolean = false): Boolean = opt(k)?.asBoolean ?: def
private fun JsonObject.longs(k: String): List<Long> = (opt(k) as? JsonArray)?.map { it.asLong } ?: emptyList()
private fun JsonObject.objs(k: String): List<JsonObject> = (opt(k) as? JsonArray)?.map { it.asJsonObject } ?: emptyList()
