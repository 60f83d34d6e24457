package sh.sar.basedbank.stubs

import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.URLDecoder
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import sh.sar.basedbank.util.Totp

/**
 * Stands in for the banks' and wallets' HTTPS servers, which can't be reached here: one local
 * MockWebServer on 127.0.0.1:443 answers every fixed hostname the app calls (the JVM maps them to
 * loopback with -Djdk.net.hosts.file=stubs/hosts), with a certificate for all of them that the app
 * trusts through a trust store written under target/. Each bank is one [Bank] with its own state,
 * seeded from stubs/bank-seed.json; this core routes by hostname and holds what banks share.
 *
 * Tests call [start] in their setup (fresh state from the seed each time); [expire] and [answer]
 * are the test-support calls, and [mfaisaSim], [mfaisaRecipient] and [mfaisaWrong] tell the server
 * what M-Faisa's encrypted fields stand for. A launcher JVM runs [main].
 */
object BankServer {

    const val TRUST_PASSWORD = "changeit"
    val trustStore = File("target/bank-server/truststore.p12").absoluteFile
    private val seedFile get() = File(System.getProperty("bank.seed") ?: "stubs/bank-seed.json")

    /** Every hostname the app calls; stubs/hosts maps the same names. */
    val HOSTS = listOf(
        "www.bankofmaldives.com.mv", "app.bankofmaldives.com.mv", "api.merchants.bankofmaldives.com.mv",
        "faisanet.mib.com.mv", "faisamobilex-wv.mib.com.mv",
        "fahipay.mv", "superapp.ooredoo.mv", "www.ooredoo.mv", "www.dhiraagu.com.mv",
    )

    // Robolectric may load this object once per sandbox class loader, but only one server can
    // bind the port per JVM, so the running one is kept in a JVM-global place.
    private const val RUNNING = "sh.sar.basedbank.stubs.BankServer.running"
    private const val PORT_LOCK = "sh.sar.basedbank.stubs.BankServer.portLock"
    private var server: MockWebServer? = null
    private var stopper: AutoCloseable? = null

    var banks: List<Bank> = emptyList()
        private set
    var usdRate = 15.42
        private set
    private val overrides = HashMap<String, Pair<Int, String>>()

    /** Starts the server if this class loader's one is not running, and resets every bank from the seed. */
    @Synchronized
    fun start(address: String = "127.0.0.1", port: Int = 443) {
        val seed = JSONObject(seedFile.readText())
        usdRate = seed.optDouble("usdRate", usdRate)
        banks = listOf(BmlBank(seed.getJSONObject("bml")), MibBank(seed.getJSONObject("mib")), FahipayBank(seed.getJSONObject("fahipay")),
            MfaisaBank(seed.getJSONObject("mfaisa")), TelcoLookups(seed.getJSONObject("telco")))
        overrides.clear()
        if (server == null || System.getProperties()[RUNNING] !== stopper) launch(address, port)
        // Conscrypt re-reads these for every client it builds, so clients made from now on trust us.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
    }

    private fun launch(address: String, port: Int) {
        (System.getProperties()[RUNNING] as? AutoCloseable)?.close()
        val cert = HeldCertificate.Builder().commonName(HOSTS[0])
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        trustStore.parentFile.mkdirs()
        KeyStore.getInstance("PKCS12").run {
            load(null, null)
            setCertificateEntry("local-bank-server", cert.certificate)
            trustStore.outputStream().use { store(it, TRUST_PASSWORD.toCharArray()) }
        }
        // Test JVMs of other checkouts on this machine bind the same address: one at a time.
        if (System.getProperties()[PORT_LOCK] == null) {
            System.getProperties()[PORT_LOCK] = FileChannel.open(
                File(System.getProperty("java.io.tmpdir"), "basedbank-bank-server.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE,
            ).lock()
        }
        // The port of a server just closed by another loader may take a moment to free, and a test
        // JVM that doesn't take the lock above (an older checkout) may hold it for its whole run.
        val deadline = System.currentTimeMillis() + 10 * 60_000
        var s: MockWebServer
        while (true) {
            s = MockWebServer()
            s.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
            s.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = route(Call(request))
            }
            try { s.start(InetAddress.getByName(address), port); break } catch (e: BindException) {
                runCatching { s.shutdown() }
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200)
            }
        }
        val stop = AutoCloseable { s.shutdown() }
        server = s
        stopper = stop
        System.getProperties()[RUNNING] = stop
    }

    private fun route(call: Call): MockResponse = synchronized(this) {
        overrides[call.path]?.let { (code, body) -> return MockResponse().setResponseCode(code).setBody(body) }
        val bank = banks.firstOrNull { call.host in it.hosts } ?: return notFound()
        try {
            bank.handle(call)
        } catch (e: Exception) {
            e.printStackTrace()
            MockResponse().setResponseCode(500).setBody("Server error")
        }
    }

    // ── Test support ─────────────────────────────────────────────────────────

    /** Expires every live token or session of [bank] ("BML", "MIB", "FAHIPAY", "MFAISA"), as the bank does after a while. */
    @Synchronized
    fun expire(bank: String) = banks.first { it.name == bank }.expireSessions()

    /** Makes [path] (any host, no query) answer [body] with [code] until the next [start]. */
    @Synchronized
    fun answer(path: String, code: Int, body: String) { overrides[path] = code to body }

    // M-Faisa's mobile numbers, mPIN and OTP reach the server encrypted for keys it doesn't hold;
    // these say what the user's phone and typing would have told it (MfaisaBank's top comment).

    /** Puts [msisdn]'s SIM in this phone: M-Faisa's subscriber lookup and login stand for its wallet (or for no wallet). */
    @Synchronized
    fun mfaisaSim(msisdn: String) { mfaisa().sim = msisdn }

    /** M-Faisa's recipient lookups from now on are for [msisdn], the number the user typed. */
    @Synchronized
    fun mfaisaRecipient(msisdn: String) { mfaisa().recipient = msisdn }

    /** The next M-Faisa [secret] ("PIN" at login, "OTP" at a transfer's confirm) the app sends is a wrong one. */
    @Synchronized
    fun mfaisaWrong(secret: String) { mfaisa().wrong.add(secret) }

    private fun mfaisa() = banks.filterIsInstance<MfaisaBank>().single()

    // ── Shared by the banks ──────────────────────────────────────────────────

    /** An account at any bank, for the lookups and transfers that cross banks. */
    data class Holder(val name: String, val account: String, val currency: String, val bic: String)

    fun holder(account: String) = banks.firstNotNullOfOrNull { it.holder(account) }

    fun alias(alias: String) = banks.firstNotNullOfOrNull { it.alias(alias) }

    /** Pays into [account] at another bank than [from]; false when no bank holds it. */
    fun sendOut(from: Bank, account: String, amount: Double, currency: String, fromName: String, reference: String) =
        banks.any { it !== from && it.receive(account, amount, currency, fromName, reference) }

    fun convert(amount: Double, from: String, to: String) = when {
        from == to -> amount
        from == "USD" -> amount * usdRate
        else -> amount / usdRate
    }

    /** Standalone, for a launcher JVM: java -cp <test classpath> sh.sar.basedbank.stubs.BankServer [address] [port] */
    @JvmStatic
    fun main(args: Array<String>) {
        start(args.getOrElse(0) { "127.0.0.1" }, args.getOrElse(1) { "443" }.toInt())
        println("BankServer listening for ${HOSTS.joinToString()}")
        println("trust store ${trustStore.path} (password $TRUST_PASSWORD)")
        Thread.currentThread().join()
    }
}

/** One bank's part of the server: its hostnames, state and endpoints. */
abstract class Bank(val name: String) {
    abstract val hosts: Set<String>
    abstract fun handle(call: Call): MockResponse
    abstract fun expireSessions()
    open fun holder(account: String): BankServer.Holder? = null
    open fun alias(alias: String): BankServer.Holder? = null
    /** Credits money sent from another bank when [account] is one of this bank's. */
    open fun receive(account: String, amount: Double, currency: String, fromName: String, reference: String) = false
}

/** A request as the banks read it. Over h2 the hostname comes as ':authority', over h1 as 'Host'. */
class Call(private val req: RecordedRequest) {
    val host = (req.getHeader(":authority") ?: req.getHeader("Host") ?: "").substringBefore(':')
    val method = req.method ?: "GET"
    val path = (req.path ?: "/").substringBefore('?')
    val query = parseForm((req.path ?: "").substringAfter('?', ""))
    val body = req.body.readUtf8()
    val form by lazy { parseForm(body) }
    val json by lazy { try { JSONObject(body) } catch (_: Exception) { JSONObject() } }
    val cookies = req.headers.values("Cookie").flatMap { it.split(';') }
        .mapNotNull { c -> c.trim().split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()

    fun header(name: String): String? = req.getHeader(name)
}

// ── Small helpers the banks share ───────────────────────────────────────────

private val random = SecureRandom()
private const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
val MALDIVES: ZoneOffset = ZoneOffset.ofHours(5)

fun randomToken(n: Int) = (1..n).map { ALNUM[random.nextInt(ALNUM.length)] }.joinToString("")
fun randomDigits(n: Int) = (1..n).map { random.nextInt(10) }.joinToString("")

fun sha256Hex(text: String, upper: Boolean = false) = MessageDigest.getInstance("SHA-256")
    .digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { (if (upper) "%02X" else "%02x").format(it) }

/** A real check of a TOTP code: the previous, current or next 30 s period of the user's seed. */
fun totpOk(seed: String, code: String?) = !code.isNullOrBlank() &&
    (-1L..1L).any { Totp.generate(seed, periodOffset = it) == code }

fun now(): ZonedDateTime = ZonedDateTime.now(MALDIVES)
fun ZonedDateTime.fmt(pattern: String): String = format(DateTimeFormatter.ofPattern(pattern, Locale.US))

/** A seeded time: "daysAgo" days before now at "at" (HH:mm). */
fun seededTime(o: JSONObject): ZonedDateTime {
    val (h, m) = o.optString("at", "10:00").split(':').map { it.toInt() }
    return now().minusDays(o.optLong("daysAgo")).withHour(h).withMinute(m).withSecond(0).withNano(0)
}

fun money(d: Double) = String.format(Locale.US, "%.2f", d)

fun parseForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun JSONObject.list(key: String): List<JSONObject> = optJSONArray(key)?.objects() ?: emptyList()
fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray().also { put(key, it) }

/** Adds [item] at the top of the [key] list, where the newest entries go. */
fun JSONObject.prepend(key: String, item: JSONObject) {
    val old = array(key)
    put(key, JSONArray().put(item).apply { for (i in 0 until old.length()) put(old.get(i)) })
}

fun jsonResponse(body: Any, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json").setBody(body.toString())

fun htmlResponse(body: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "text/html; charset=UTF-8").setBody(body)

fun redirect(location: String, code: Int = 302): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Location", location)

fun notFound(): MockResponse = MockResponse().setResponseCode(404).setBody("Not Found")

fun htmlEscape(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
    .replace("<", "&lt;").replace(">", "&gt;")
