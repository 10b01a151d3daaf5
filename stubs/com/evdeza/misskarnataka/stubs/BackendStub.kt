/*
 * STAND-IN for the pageant's backend (AppConfig's backend.example host: <root>/mk/mobile/... behind
 * ApiService, <root>/mk/... behind UpiPayApi), which can't be had here. An in-process HTTP server on
 * 127.0.0.1 written from the app's callers: in-memory state, it stores what the app sends and answers from
 * it. Seed data (config, zones, banners, UPI payee) is stubs/backend-data.json. The admin side (alerts,
 * support replies, audition batches, payment confirmation, the "mailed" sign-in code, token expiry, full
 * zones, config overrides) is plain Kotlin calls made only by tests and the start. Billing stand-in:
 * nothing is marked paid by itself, only by confirmPayment().
 */
package com.evdeza.misskarnataka.stubs

import com.google.gson.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.*
import okio.Buffer
import java.io.*
import java.net.InetAddress
import java.security.SecureRandom
import java.time.*
import java.util.logging.*
import java.util.zip.*

object BackendStub {
    private const val ROOT = "/hcgi/api"

    class StoredFile(val name: String, val type: String, val bytes: ByteArray, val url: String)
    class Message(val id: String, val body: String, val senderType: String, val fromName: String, val createdAt: Instant,
                  val attachment: StoredFile?, val kind: String?, var isRead: Boolean = false)
    class Alert(val id: String, val title: String, val body: String, val type: String, val createdAt: Instant, var isRead: Boolean = false)
    class Contestant(val id: String, val deviceId: String?, val email: String?) {
        var application: JsonObject? = null              // backend keys: "full_name", "status", "has_photo"…
        val uploads = LinkedHashMap<String, StoredFile>() // by slot: photo, full_length_photo, id_proof, age_proof, intro_video
        var screenshot: StoredFile? = null
        val messages = mutableListOf<Message>()
        val alerts = mutableListOf<Alert>()
        var audition: JsonObject? = null
        var paidAt: Instant? = null
        var receiptNumber: String? = null
        var payUrl: String? = null
        internal var lastSeen = 0L
    }
    private class Session(val who: Contestant, var expired: Boolean = false)
    private class Otp(val email: String, val code: String, val until: Long)
    private class Part(val name: String, val fileName: String?, val type: String, val bytes: ByteArray)
    private class Fail(val code: Int, val body: JsonObject) : RuntimeException()

    private val gson = Gson()
    private val rnd = SecureRandom()
    private val quiet = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    private var server: MockWebServer? = null
    private var base = ""
    private var config = JsonObject()
    private val fullZones = mutableSetOf<String>()
    private val contestants = mutableListOf<Contestant>()
    private val sessions = LinkedHashMap<String, Session>()
    private val otps = HashMap<String, Otp>()
    private val mailbox = HashMap<String, String>()
    private val files = HashMap<String, StoredFile>()
    private val pages = HashMap<String, String>()
    private val serial = HashMap<String, Int>()
    private val log = mutableListOf<String>()
    private var seq = 0L
    private var clock = 0L

    private val seed: JsonObject by lazy {
        JsonParser.parseString(BackendStub::class.java.getResourceAsStream("/backend-data.json")?.use { String(it.readBytes()) }
            ?: File("stubs/backend-data.json").readText()).asJsonObject
    }
    private val upi get() = seed.getAsJsonObject("upi")
    private val EDITABLE = setOf("Draft", "Documents Required", "Documents Pending")
    private val REQUIRED = listOf("full_name", "dob", "mobile", "email", "address", "city", "district", "state", "pincode",
        "height_cm", "languages", "education", "bio", "why_participate", "audition_city")
    private val CONSENTS = listOf("consent_info", "consent_terms", "consent_privacy", "consent_media")
    private val WRITABLE = REQUIRED + CONSENTS + listOf("whatsapp", "profession", "talent", "instagram", "facebook",
        "eligibility_accepted", "terms_accepted", "terms_version", "terms_accepted_at")
    private val SLOTS = listOf("photo", "full_length_photo", "id_proof", "age_proof", "intro_video")
    private val MOBILE = Regex("^[6-9]\\d{9}$")
    private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[a-zA-Z]{2,}$")

    // ── admin side (tests, the start). `who`: device id, email, token or contestant id; null = the latest to sign in

    /** Starts the server once per JVM (later calls reuse it); returns the API root http://127.0.0.1:PORT/hcgi/api. */
    @Synchronized fun start(): String {
        if (server == null) {
            server = MockWebServer().apply {
                dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = handle(request) }
                start(InetAddress.getByName("127.0.0.1"), 0)
            }
            base = "http://127.0.0.1:${server!!.port}"
            reset()
        }
        return "$base$ROOT"
    }

    /** Back to backend-data.json: no contestants, tokens, codes or files; config overrides and full zones dropped. */
    @Synchronized fun reset() {
        config = seed.getAsJsonObject("config").deepCopy()
        listOf(fullZones, contestants, sessions.keys, otps.keys, mailbox.keys, files.keys, pages.keys, serial.keys, log).forEach { it.clear() }
    }

    @Synchronized fun contestant(who: String? = null): Contestant =
        (if (who == null) contestants.maxByOrNull { it.lastSeen }
        else contestants.find { it.id == who || it.deviceId == who || it.email.equals(who, true) } ?: sessions[who.removePrefix("Bearer ")]?.who)
            ?: error("BackendStub: no contestant matches ${who ?: "(latest)"}")

    @Synchronized fun contestantCount() = contestants.size
    /** The newest token issued to the contestant (it may be expired). */
    @Synchronized fun tokenOf(who: String? = null): String? = contestant(who).let { c -> sessions.entries.lastOrNull { it.value.who == c }?.key }
    /** A copy of the stored application (backend keys), null if none. */
    @Synchronized fun application(who: String? = null): JsonObject? = contestant(who).application?.deepCopy()
    @Synchronized fun uploads(who: String? = null): Map<String, StoredFile> = LinkedHashMap(contestant(who).uploads)
    @Synchronized fun screenshot(who: String? = null): StoredFile? = contestant(who).screenshot
    @Synchronized fun supportMessages(who: String? = null): List<Message> = contestant(who).messages.toList()
    @Synchronized fun notifications(who: String? = null): List<Alert> = contestant(who).alerts.toList()
    @Synchronized fun lastMailedCode(email: String): String? = mailbox[email.trim().lowercase()]
    /** "METHOD /path" of every request since the last reset. */
    @Synchronized fun requests(): List<String> = log.toList()

    @Synchronized fun postAlert(title: String, body: String, who: String? = null, type: String = "info"): String =
        Alert("n-${++seq}", title, body, type, now()).also { contestant(who).alerts += it }.id

    /** An admin reply in the support thread (support has then read the contestant's messages); returns its id. */
    @Synchronized fun replyInSupport(body: String, who: String? = null, fromName: String = str(seed, "support_name")!!): String {
        val c = contestant(who)
        c.messages.forEach { if (it.senderType == "contestant") it.isRead = true }
        return addMessage(c, body, "admin", fromName, null, null).id
    }

    @Synchronized fun scheduleBatch(name: String, date: String, time: String, venue: String, venueAddress: String? = null,
                                    seat: String? = null, who: String? = null, status: String = "Confirmed", message: String? = null,
                                    interviewDate: String? = null, interviewTime: String? = null, interviewVenue: String? = null) {
        contestant(who).audition = obj("scheduled" to true, "message" to message, "seat" to seat,
            "batch" to obj("name" to name, "date" to date, "time" to time, "venue" to venue, "venue_address" to venueAddress, "status" to status),
            "interview" to interviewDate?.let { obj("date" to it, "time" to interviewTime, "venue" to interviewVenue) })
    }

    /** Billing confirms the fee (tests only): payment "paid", paid_at, a receipt; returns the receipt number. */
    @Synchronized fun confirmPayment(who: String? = null): String {
        val c = contestant(who)
        (c.application ?: error("BackendStub: no application")).addProperty("payment_status", "paid")
        c.paidAt = now()
        return (c.receiptNumber ?: "MK-RCPT-%05d".format(++seq)).also { c.receiptNumber = it }
    }

    /** Admin review, e.g. "Under Review", "Shortlisted", "Documents Required". */
    @Synchronized fun setApplicationStatus(status: String, who: String? = null) =
        (contestant(who).application ?: error("BackendStub: no application")).addProperty("status", status)

    @Synchronized fun expireTokens() = sessions.values.forEach { it.expired = true }
    @Synchronized fun expireToken(token: String) { sessions[token.removePrefix("Bearer ")]?.expired = true }
    /** A full zone answers 409 ZONE_FULL when newly chosen and is listed with registration_open false. */
    @Synchronized fun setZoneFull(city: String, full: Boolean = true) { if (full) fullZones.add(city.lowercase()) else fullZones.remove(city.lowercase()) }
    /** Overrides an AppConfig key (backend name, e.g. "registration_open", "min_age"); null removes it. */
    @Synchronized fun setConfig(key: String, value: Any?) { if (value == null) config.remove(key) else config.add(key, gson.toJsonTree(value)) }
    fun setRegistrationOpen(open: Boolean) = setConfig("registration_open", open)

    // ── HTTP

    @Synchronized private fun handle(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath
        val m = r.method ?: "GET"
        log += "$m $path"
        return try {
            when {
                path.startsWith("$ROOT/mk/mobile/") -> mobile("$m ${path.removePrefix("$ROOT/mk/mobile/")}", r)
                path.startsWith("$ROOT/mk/") -> upi("$m ${path.removePrefix("$ROOT/mk/")}", r)
                m == "GET" && path.startsWith("/files/") -> files[path.split('/')[2]]?.let { raw(it.type, it.bytes) } ?: notFound()
                m == "GET" && path.startsWith("/pages/") -> pages[path.split('/')[2]]?.let { raw("text/html", it.toByteArray()) } ?: notFound()
                else -> notFound()
            }
        } catch (f: Fail) {
            json(f.code, f.body)
        } catch (e: Exception) {
            json(500, obj("success" to false, "error" to "SERVER_ERROR", "message" to "The server had a problem ($e)."))
        }
    }

    private fun mobile(call: String, r: RecordedRequest): MockResponse = when (call) {
        "POST auth/guest" -> {
            val device = str(body(r), "device_id")?.trim()
            if (device.isNullOrEmpty()) invalid("device_id", "A device id is required.")
            ok("data" to signIn(contestants.find { it.deviceId == device } ?: newContestant(device, null)))
        }
        "POST auth/refresh" -> { val s = session(r); sessions.remove(bearer(r)); ok("data" to obj("token" to issue(s.who))) }
        "POST auth/logout" -> { session(r); sessions.remove(bearer(r)); ok() }
        "POST auth/request-otp" -> {
            val email = str(body(r), "email")?.trim()?.lowercase()
            if (email == null || !EMAIL.matches(email)) invalid("email", "Please enter a valid email address.")
            val otp = Otp(email, "%06d".format(rnd.nextInt(1_000_000)), System.currentTimeMillis() + 600_000)
            val id = hex(12).also { otps[it] = otp }
            mailbox[email] = otp.code // the "mail", read by lastMailedCode(email)
            ok("data" to obj("otpId" to id, "message" to "We sent a 6-digit code to $email."))
        }
        "POST auth/verify-otp" -> {
            val b = body(r)
            val o = otps[str(b, "otpId")]?.takeIf { it.until > System.currentTimeMillis() } ?: fail(401, "INVALID_OTP", "This code has expired. Please request a new one.")
            if (str(b, "otp")?.trim() != o.code) fail(401, "INVALID_OTP", "That code is not correct. Please try again.")
            otps.values.remove(o)
            ok("data" to signIn(contestants.find { it.email.equals(o.email, true) } ?: newContestant(null, o.email)))
        }
        "GET me" -> ok("data" to profile(me(r)))
        "POST application" -> createApp(me(r), body(r))
        "GET application" -> ok("data" to me(r).application?.let(::appView))
        "PATCH application" -> updateApp(me(r), body(r))
        "POST application/photos" -> upload(me(r), r, "photo", "full_length_photo")
        "POST application/documents" -> upload(me(r), r, "id_proof", "age_proof")
        "POST application/video" -> upload(me(r), r, "intro_video")
        "GET payment" -> ok("data" to payment(me(r)))
        "POST payment/link" -> {
            val c = me(r)
            val reg = str(needApp(c), "registration_id")
            if (paid(c)) fail(409, "ALREADY_PAID", "Your registration fee is already paid.")
            c.payUrl = page("Registration fee for $reg: ${currency()} ${fee()} by UPI to ${str(upi, "upi_id")}; then send the screenshot from the app.")
            ok("data" to obj("payment_url" to c.payUrl, "short_url" to c.payUrl, "amount" to fee(), "currency" to currency()))
        }
        "POST payment/receipt-link" -> {
            val c = me(r)
            val reg = str(needApp(c), "registration_id")
            val number = c.receiptNumber ?: fail(409, "NOT_PAID", "Your receipt will be ready once your payment is confirmed.")
            ok("data" to obj("receipt_url" to page("Receipt $number: ${currency()} ${fee()} received for $reg on ${c.paidAt}."), "receipt_number" to number))
        }
        "GET support/messages" -> supportPage(me(r), r)
        "POST support/messages" -> sendSupport(me(r), r)
        "PATCH support/messages/read" -> {
            val unread = me(r).messages.filter { it.senderType == "admin" && !it.isRead }
            unread.forEach { it.isRead = true }
            ok("data" to obj("updated" to unread.size))
        }
        "GET zones" -> ok("data" to obj("zones" to zones().map { z -> z.deepCopy().apply { if (!zoneOpen(z)) addProperty("registration_open", false) } }))
        "GET config" -> ok("data" to config.deepCopy())
        "GET banners" -> ok("data" to seed.get("banners").deepCopy())
        "GET notifications" -> ok("data" to me(r).alerts.reversed().map {
            obj("id" to it.id, "title" to it.title, "body" to it.body, "type" to it.type, "created_at" to "${it.createdAt}", "is_read" to it.isRead) })
        "GET audition" -> me(r).let { c ->
            ok("data" to (c.audition?.deepCopy() ?: obj("scheduled" to false, "message" to
                if (c.application == null) "Your audition slot is shared here once you have applied."
                else "Your audition slot will be announced here once your application is reviewed.")))
        }
        else -> Regex("PATCH notifications/([^/]+)/read").matchEntire(call)?.let { g ->
            (me(r).alerts.find { it.id == g.groupValues[1] } ?: fail(404, "NOT_FOUND", "That alert does not exist.")).isRead = true
            ok()
        } ?: notFound()
    }

    private fun upi(call: String, r: RecordedRequest): MockResponse = when (call) {
        "GET public-config" -> json(200, obj("upi_id" to str(upi, "upi_id"), "payee_name" to str(upi, "payee_name"),
            "qr_url" to "$ROOT/mk/upi-qr.png", "fee" to fee(), "currency" to currency()))
        "GET upi-qr.png" -> raw("image/png", qrPng())
        "POST pay/application" -> {
            // PayApplicationEnvelope: a refusal's user-facing reason is in "error".
            fun refuse(code: Int, text: String): Nothing = throw Fail(code, obj("success" to false, "error" to text, "message" to text))
            val c = me(r)
            val a = c.application ?: refuse(404, "We couldn't find your application. Please apply first.")
            val parts = multipart(r)
            val reg = parts.find { it.name == "registration_id" }?.let { String(it.bytes).trim() }
            if (reg.isNullOrEmpty() || reg != str(a, "registration_id")) refuse(422, "The registration ID does not match your application.")
            if (paid(c)) refuse(409, "Your registration fee is already paid.")
            val shot = parts.find { it.name == "screenshot" && it.bytes.isNotEmpty() } ?: refuse(422, "Please attach the screenshot of your payment.")
            if (!shot.type.startsWith("image/")) refuse(422, "The payment screenshot must be an image.")
            c.screenshot = store(shot.fileName ?: "screenshot", shot.type, shot.bytes)
            a.addProperty("payment_status", "pending_verification")
            json(200, obj("success" to true, "message" to "Thank you! We received your screenshot and will confirm your payment shortly."))
        }
        else -> notFound()
    }

    // ── application

    private fun createApp(c: Contestant, b: JsonObject): MockResponse {
        if (c.application != null) fail(409, "APPLICATION_EXISTS", "You already have an application.")
        if (!regOpen()) fail(403, "REGISTRATION_CLOSED", "Registrations are closed.")
        val a = JsonObject()
        merge(a, b, creating = true)
        val prefix = zoneOf(str(a, "audition_city"))?.let { str(it, "prefix") } ?: str(seed, "generic_prefix")!!
        serial[prefix] = (serial[prefix] ?: 0) + 1
        a.addProperty("id", "app-%04d".format(++seq))
        a.addProperty("registration_id", "%s-%04d".format(prefix, serial[prefix]))
        a.addProperty("status", "Draft")
        SLOTS.forEach { a.addProperty("has_$it", false) }
        a.addProperty("is_verified", false)
        a.add("active_season", config.get("season"))
        c.application = a
        return json(201, obj("success" to true, "message" to "Application created.", "data" to appView(a)))
    }

    private fun updateApp(c: Contestant, b: JsonObject): MockResponse {
        val a = needApp(c)
        editable(a)
        merge(a, b, creating = false)
        if (str(b, "action") != "submit") return ok("message" to "Application saved.", "data" to appView(a))
        if (!regOpen()) fail(403, "REGISTRATION_CLOSED", "Registrations are closed.")
        val missing = LinkedHashMap<String, String>()
        REQUIRED.forEach { if (str(a, it).isNullOrBlank()) missing[it] = "This field is required" }
        SLOTS.dropLast(1).forEach { if (!flag(a, "has_$it")) missing[it] = "Please upload this file" }
        CONSENTS.forEach { if (!flag(a, it)) missing[it] = "Please accept this declaration" }
        if (missing.isNotEmpty()) fail(422, "APPLICATION_INCOMPLETE", "Please complete your application before submitting.", missing)
        a.addProperty("status", "Submitted")
        a.addProperty("submitted_at", "${now()}")
        if (str(a, "payment_status").isNullOrBlank()) a.addProperty("payment_status", "unpaid")
        return ok("message" to "Application submitted.", "data" to appView(a))
    }

    /** Validates the client's fields (backend names), then copies the writable ones; server-managed keys are never taken. */
    private fun merge(a: JsonObject, b: JsonObject, creating: Boolean) {
        val f = LinkedHashMap<String, String>()
        fun s(k: String) = str(b, k)?.trim()?.takeIf { it.isNotEmpty() }
        fun check(k: String, ok: (String) -> Boolean, msg: String) { if (s(k)?.let(ok) == false) f[k] = msg }
        if ((creating || b.has("full_name")) && s("full_name") == null) f["full_name"] = "Full name is required"
        if (creating || b.has("dob")) dobError(s("dob"))?.let { f["dob"] = it }
        check("mobile", MOBILE::matches, "Enter a valid 10-digit mobile number")
        check("whatsapp", MOBILE::matches, "Enter a valid 10-digit number")
        check("email", EMAIL::matches, "Enter a valid email address")
        check("pincode", Regex("\\d{6}")::matches, "PIN code must be exactly 6 digits")
        check("height_cm", { (it.toIntOrNull() ?: 0) in 120..220 }, "Height must be 120–220 cm")
        val zone = s("audition_city")?.let { zoneOf(it) ?: null.also { f["audition_city"] = "Choose one of the listed audition zones" } }
        if (f.isNotEmpty()) fail(422, "VALIDATION_ERROR", "Please correct the highlighted fields.", f)
        if (zone != null && !str(zone, "city").equals(str(a, "audition_city"), true) && !zoneOpen(zone))
            fail(409, "ZONE_FULL", "Registrations for ${str(zone, "city")} are full. Please choose another zone.")
        WRITABLE.forEach { k -> b.get(k)?.takeIf { it.isJsonPrimitive }?.let { a.add(k, it) } }
        if (zone != null) { a.add("audition_city", zone.get("city")); a.add("audition_zone", zone.get("zone")) }
    }

    private fun dobError(dob: String?): String? {
        val g = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(dob ?: return "Date of birth is required")?.groupValues ?: return "Use format YYYY-MM-DD"
        val date = runCatching { LocalDate.of(g[1].toInt(), g[2].toInt(), g[3].toInt()) }.getOrNull() ?: return "Enter a valid date of birth"
        val age = Period.between(date, LocalDate.now()).years
        val min = config.get("min_age")?.asInt ?: 18
        val max = config.get("max_age")?.asInt ?: 24
        return if (age < min) "You must be at least $min years old" else if (age > max) "You must be $max years or younger" else null
    }

    private fun appView(a: JsonObject) = a.deepCopy().apply { addProperty("amount", fee()); addProperty("currency", currency()) }

    /** Stores the parts actually sent (non-empty) and sets only their has_* flags. */
    private fun upload(c: Contestant, r: RecordedRequest, vararg slots: String): MockResponse {
        val a = c.application ?: fail(404, "NO_APPLICATION", "Please save your application form before uploading files.")
        editable(a)
        val parts = multipart(r).filter { it.name in slots && it.bytes.isNotEmpty() }
        if (parts.isEmpty()) fail(422, "VALIDATION_ERROR", "Please choose a file to upload.", slots.associateWith { "No file received" })
        parts.forEach { p ->
            val f = store(p.fileName ?: p.name, p.type, p.bytes).also { c.uploads[p.name] = it }
            a.addProperty("has_${p.name}", true)
            if (p.name == "intro_video") a.addProperty("intro_video_url", f.url)
        }
        return ok("message" to "Upload received.", "data" to JsonObject().apply { SLOTS.forEach { addProperty("has_$it", flag(a, "has_$it")) } })
    }

    private fun payment(c: Contestant) = obj("payment_status" to (str(needApp(c), "payment_status") ?: "unpaid"),
        "amount" to fee(), "currency" to currency(), "payment_url" to c.payUrl, "paid_at" to c.paidAt?.toString(),
        "receipt_available" to (c.receiptNumber != null), "receipt_number" to c.receiptNumber,
        "payments_enabled" to flag(config, "payments_enabled"), "mode" to config.get("payment_mode"),
        "support_email" to config.get("support_email"), "support_whatsapp" to config.get("support_whatsapp"))

    // ── support

    /** The newest `limit` messages older than `before` (a message id or a timestamp), oldest first. */
    private fun supportPage(c: Contestant, r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val older = url.queryParameter("before")?.takeIf { it.isNotBlank() }?.let { before ->
            val cut = c.messages.find { it.id == before }?.createdAt ?: runCatching { Instant.parse(before) }.getOrNull()
                ?: before.toLongOrNull()?.let(Instant::ofEpochMilli) ?: invalid("before", "Invalid page cursor.")
            c.messages.filter { it.createdAt < cut }
        } ?: c.messages
        val page = older.takeLast((url.queryParameter("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200))
        return ok("data" to obj("status" to "open", "has_more" to (older.size > page.size), "messages" to page.map(::msgJson)))
    }

    /** JSON {body}, or multipart: part "body" (text) + part "attachment" (an image or a PDF). */
    private fun sendSupport(c: Contestant, r: RecordedRequest): MockResponse {
        var text = ""
        var file: StoredFile? = null
        var kind: String? = null
        if (r.getHeader("Content-Type")?.startsWith("multipart/", true) == true) {
            val parts = multipart(r)
            text = parts.find { it.name == "body" }?.let { String(it.bytes) }.orEmpty()
            val att = parts.find { it.name == "attachment" && it.bytes.isNotEmpty() } ?: invalid("attachment", "Please attach a file.")
            kind = if (att.type == "application/pdf") "pdf" else if (att.type.startsWith("image/")) "image"
                else invalid("attachment", "Unsupported attachment. Use an image or a PDF.")
            file = store(att.fileName ?: "attachment", att.type, att.bytes)
        } else text = str(body(r), "body").orEmpty()
        if (text.isBlank() && file == null) invalid("body", "Please write a message.")
        val msg = addMessage(c, text.trim(), "contestant", c.application?.let { str(it, "full_name") } ?: "You", file, kind)
        return json(201, obj("success" to true, "message" to "Message sent.", "data" to msgJson(msg)))
    }

    private fun addMessage(c: Contestant, body: String, sender: String, from: String, file: StoredFile?, kind: String?) =
        Message("m-${++seq}", body, sender, from, now(), file, kind).also { c.messages += it }

    private fun msgJson(m: Message) = obj("id" to m.id, "body" to m.body, "sender_type" to m.senderType, "from_name" to m.fromName,
        "is_read" to m.isRead, "created_at" to "${m.createdAt}", "attachment_name" to m.attachment?.name,
        "attachment_url" to m.attachment?.url, "attachment_kind" to m.kind)

    // ── helpers

    private fun newContestant(device: String?, email: String?) = Contestant("ct-%04d".format(++seq), device, email).also { contestants += it }
    private fun issue(c: Contestant): String = hex(24).also { sessions[it] = Session(c); c.lastSeen = ++seq }
    private fun signIn(c: Contestant) = obj("token" to issue(c), "user" to obj("id" to c.id, "email" to email(c), "name" to name(c), "role" to "contestant"))
    private fun name(c: Contestant) = c.application?.get("full_name")
    private fun email(c: Contestant) = c.email ?: c.application?.get("email")
    private fun profile(c: Contestant) = obj("id" to c.id, "email" to email(c), "name" to name(c), "role" to "contestant",
        "phone" to c.application?.get("mobile"), "application" to c.application?.let { a ->
            obj(*listOf("id", "registration_id", "status", "payment_status").map { it to a.get(it) }.toTypedArray()) })

    private fun bearer(r: RecordedRequest) = Regex("^Bearer\\s+(\\S+)$").find(r.getHeader("Authorization")?.trim().orEmpty())?.groupValues?.get(1)
    private fun session(r: RecordedRequest): Session {
        val s = bearer(r)?.let { sessions[it] } ?: fail(401, "INVALID_TOKEN", "Please sign in to continue.")
        if (s.expired) fail(401, "TOKEN_EXPIRED", "Your session has expired. Please sign in again.")
        return s
    }
    private fun me(r: RecordedRequest) = session(r).who
    private fun needApp(c: Contestant) = c.application ?: fail(404, "NO_APPLICATION", "You have not started an application yet.")
    private fun editable(a: JsonObject) { if (str(a, "status") !in EDITABLE) fail(409, "APPLICATION_LOCKED", "A submitted application can't be changed.") }
    private fun paid(c: Contestant) = c.application?.let { str(it, "payment_status") } == "paid"

    private fun zones() = seed.getAsJsonArray("zones").map { it.asJsonObject }
    private fun zoneOf(city: String?) = zones().find { str(it, "city").equals(city?.trim(), true) && flag(it, "active") }
    private fun zoneOpen(z: JsonObject) = flag(z, "registration_open") && str(z, "city")!!.lowercase() !in fullZones
    private fun regOpen() = config.get("registration_open") == null || flag(config, "registration_open")
    private fun fee() = config.get("registration_fee")?.asInt ?: 0
    private fun currency() = str(seed, "currency") ?: "INR"
    private fun flag(o: JsonObject, k: String) = str(o, k) == "true"
    private fun str(o: JsonObject, k: String?): String? = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString

    private fun body(r: RecordedRequest): JsonObject = runCatching { JsonParser.parseString(r.body.readUtf8()).asJsonObject }
        .getOrElse { fail(400, "BAD_REQUEST", "The request body must be a JSON object.") }

    private fun multipart(r: RecordedRequest): List<Part> {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.takeIf { it.type == "multipart" }?.parameter("boundary")
            ?: fail(400, "BAD_REQUEST", "Expected a multipart/form-data body.")
        val out = mutableListOf<Part>()
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val p = reader.nextPart() ?: break
                val cd = p.headers["Content-Disposition"].orEmpty()
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
                out += Part(name, Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1),
                    p.headers["Content-Type"]?.substringBefore(';')?.trim()?.lowercase() ?: "text/plain", p.body.readByteArray())
            }
        }
        return out
    }

    private fun store(name: String, type: String, bytes: ByteArray): StoredFile {
        val id = hex(10)
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }
        return StoredFile(safe, type, bytes, "$base/files/$id/$safe").also { files[id] = it }
    }
    private fun page(text: String) = hex(10).also { pages[it] = "<html><body><p>${text.replace("&", "&amp;").replace("<", "&lt;")}</p></body></html>" }.let { "$base/pages/$it" }

    private fun now(): Instant { clock = maxOf(System.currentTimeMillis(), clock + 1); return Instant.ofEpochMilli(clock) }
    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }

    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> if (v != null && !(v is JsonElement && v.isJsonNull)) add(k, tree(v)) } }
    private fun tree(v: Any): JsonElement = when (v) {
        is JsonElement -> v
        is Iterable<*> -> JsonArray().apply { v.forEach { add(it?.let(::tree)) } }
        else -> gson.toJsonTree(v)
    }
    private fun ok(vararg kv: Pair<String, Any?>) = json(200, obj("success" to true, *kv))
    private fun notFound() = json(404, obj("success" to false, "error" to "NOT_FOUND", "message" to "Not found."))
    private fun invalid(field: String, msg: String): Nothing = fail(422, "VALIDATION_ERROR", msg, mapOf(field to msg))
    private fun fail(code: Int, error: String, message: String, fields: Map<String, String> = emptyMap()): Nothing =
        throw Fail(code, obj("success" to false, "error" to error, "message" to message, "fields" to fields.takeIf { it.isNotEmpty() }))
    private fun json(code: Int, body: JsonElement) = raw("application/json; charset=utf-8", gson.toJson(body).toByteArray()).setResponseCode(code)
    private fun raw(type: String, bytes: ByteArray) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

    /** A grayscale PNG of the UPI QR code: the payment URI with the payee, the current fee and the currency. */
    private fun qrPng(): ByteArray {
        val payee = java.net.URLEncoder.encode(str(upi, "payee_name").orEmpty(), "UTF-8").replace("+", "%20")
        val uri = "upi://pay?pa=${str(upi, "upi_id")}&pn=$payee&am=${fee()}&cu=${currency()}"
        val qr = com.google.zxing.qrcode.QRCodeWriter().encode(uri, com.google.zxing.BarcodeFormat.QR_CODE, 0, 0)
        val size = qr.width * 8
        val rows = ByteArrayOutputStream()
        for (y in 0 until size) { rows.write(0); for (x in 0 until size) rows.write(if (qr.get(x / 8, y / 8)) 0 else 255) }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        fun chunk(type: String, data: ByteArray) {
            d.writeInt(data.size); d.write(type.toByteArray()); d.write(data)
            d.writeInt(CRC32().apply { update(type.toByteArray()); update(data) }.value.toInt())
        }
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 0, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(rows.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
