// Stand-in for slowtime's backend at CommonUtils.BASEURL, which can't be had here: the endpoints
// that the app's screens call, over HTTP on 127.0.0.1, with users, letters, stamps and orders kept
// in memory. Replies are ResultData JSON {code, message, data}; a login code is printed on the
// console, standing in for the text message.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO

class SlowServer(port: Int) {
    class Account(val phoneNumber: String, var nickname: String, val userHash: String, val accessToken: String,
                  val zipCode: String, var profile: String = "", var sex: String = "男") {
        val stamps = mutableMapOf<String, Int>()
    }

    class Letter(val id: String, val from: Account, val to: Account, var content: String) {
        var sent = false
        var read = false
        var stampIcon = ""
        var updated = Date()
        val deletedBy = mutableSetOf<Account>()
    }

    class Refused(val status: Int, val code: String, message: String) : Exception(message)

    private val gson = Gson()
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val system = Account("66666666666", "从前慢", "fada86a2edd34c4d9e7aaa5f587b4654", hex(16), "100000",
            "我是系统默认好友，如果您对系统有什么疑问或者建议可以直接给我发信，免费的哦～")
    private val accounts = mutableListOf(system)
    private val letters = mutableListOf<Letter>()
    private val loginCodes = mutableMapOf<String, String>()
    private val orders = mutableListOf<Pair<Account, List<Pair<String, Int>>>>()
    /** The stamp catalogue: id to price in fen. */
    private val catalogue = linkedMapOf("1" to 120, "2" to 200, "3" to 500)

    val baseUrl get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    /** The code last sent to this phone, as its owner reads it from the text message. */
    fun loginCode(phone: String) = synchronized(this) { loginCodes[phone] }

    private fun handle(exchange: HttpExchange) = synchronized(this) {
        val path = exchange.requestURI.path.trim('/').split('/')
        if (path[0] == "icons") {
            return@synchronized send(exchange, 200, "image/png", icon(path[1].substringBefore('.')))
        }
        val text = exchange.requestBody.reader().readText()
        @Suppress("UNCHECKED_CAST")
        val body = (if (text.isBlank()) emptyMap<String, Any?>() else gson.fromJson(text, Map::class.java)) as Map<String, Any?>
        val reply = try {
            val data = route(exchange.requestMethod, path, body, exchange.requestHeaders.getFirst("X-User-AccessToken"))
            200 to mapOf("code" to "OK", "message" to "", "data" to data)
        } catch (e: Refused) {
            e.status to mapOf("code" to e.code, "message" to e.message)
        }
        send(exchange, reply.first, "application/json; charset=utf-8", gson.toJson(reply.second).toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, body: Map<String, Any?>, token: String?): Any? {
        val call = "$method ${path.joinToString("/")}"
        if (call == "POST user/loginCode") {
            val phone = "${body["phoneNumber"]}"
            loginCodes[phone] = String.format("%06d", random.nextInt(1000000))
            println("slowtime server: login code for $phone is ${loginCodes[phone]}")
            return null
        }
        if (call == "POST user/login") {
            val phone = "${body["phoneNumber"]}"
            if (loginCodes[phone] == null || loginCodes[phone] != body["loginCode"]) throw Refused(400, "CODE_ERROR", "验证码错误")
            loginCodes.remove(phone)
            val user = accounts.find { it.phoneNumber == phone } ?: Account(phone, "", hex(16), hex(16),
                    String.format("%06d", random.nextInt(1000000))).also {
                // paying can't complete here, so a new user starts with a few stamps
                it.stamps["1"] = 3
                accounts += it
            }
            return mapOf("user" to user(user))
        }
        val me = accounts.find { token != null && it.accessToken == token } ?: throw Refused(401, "UNAUTHORIZED", "请重新登录")
        val friends = letters.filter { it.sent && (it.from === me || it.to === me) }.map { if (it.from === me) it.to else it.from }
        return when {
            call == "POST user/profile" -> {
                me.nickname = "${body["nickName"]}"
                me.profile = "${body["profile"]}"
                me.sex = "${body["sex"]}"
                mapOf("user" to user(me))
            }
            call == "GET feed/friends" -> mapOf("users" to (listOf(system) + friends).distinct().map { friend(it, me) })
            call == "GET feed/recommends" -> mapOf("users" to accounts.filter { it !== me && it !== system && it.nickname.isNotEmpty() && it !in friends }
                    .map { friend(it, me) })
            call == "GET stamps" -> mapOf("stamps" to catalogue.keys.map { stamp(it, 0) })
            call == "GET stamps/user" -> mapOf("stamps" to me.stamps.filter { it.value > 0 }.map { stamp(it.key, it.value) })
            call == "POST wxpay" -> order(me, body)
            call == "POST mail" -> {
                val to = accounts.find { it.userHash == body["toUser"] } ?: throw Refused(404, "NO_USER", "收信人不存在")
                val letter = Letter("${letters.size + 1}", me, to, "${body["content"]}")
                // feedback to the system user is sent at once, with no stamp
                letter.sent = to === system
                letters += letter
                mapOf("mail" to mail(letter, me))
            }
            path[0] != "mail" || path.size < 2 -> throw Refused(404, "NOT_FOUND", "没有这个接口")
            method == "GET" && path[1] == "inbox" -> mapOf("mails" to letters
                    .filter { visible(it, me) && (it.from.userHash == path[2] && it.to === me || it.to.userHash == path[2] && it.from === me) }
                    .sortedByDescending { it.updated }
                    .map { mapOf("id" to it.id, "abstract" to it.content.take(20), "isRead" to (it.read || it.to !== me),
                            "emailType" to type(it, me), "updateTime" to day(it.updated)) })
            method == "PATCH" && path[1] == "send" -> {
                val letter = draft(path[2], me)
                val stampId = "${body["stampId"]}"
                val count = me.stamps[stampId] ?: 0
                if (count <= 0) throw Refused(400, "NO_STAMP", "邮票不足，请先购买")
                me.stamps[stampId] = count - 1
                letter.sent = true
                letter.stampIcon = "${baseUrl}icons/$stampId.png"
                letter.updated = Date()
                null
            }
            method == "PATCH" -> draft(path[1], me).let {
                it.content = "${body["content"]}"
                it.updated = Date()
                mapOf("mail" to mail(it, me))
            }
            method == "GET" -> letter(path[1], me).let {
                if (it.to === me) it.read = true
                mapOf("mail" to mail(it, me))
            }
            method == "DELETE" -> letter(path[1], me).let {
                if (it.sent) it.deletedBy += me else letters.remove(it)
                null
            }
            else -> throw Refused(404, "NOT_FOUND", "没有这个接口")
        }
    }

    private fun visible(letter: Letter, me: Account) = me !in letter.deletedBy && (letter.from === me || letter.to === me && letter.sent)

    private fun letter(id: String, me: Account) = letters.find { it.id == id && visible(it, me) } ?: throw Refused(404, "NO_MAIL", "信件不存在")

    private fun draft(id: String, me: Account) = letter(id, me).takeIf { it.from === me && !it.sent } ?: throw Refused(400, "NOT_DRAFT", "信件已寄出")

    /** 1 received, 2 sent, 3 a draft, seen from me. */
    private fun type(letter: Letter, me: Account) = if (!letter.sent) 3 else if (letter.from === me) 2 else 1

    private fun day(date: Date) = SimpleDateFormat("yyyy-MM-dd").format(date)

    private fun user(a: Account) = mapOf("id" to a.userHash, "sex" to a.sex, "nickname" to a.nickname, "phoneNumber" to a.phoneNumber,
            "userHash" to a.userHash, "profile" to a.profile, "accessToken" to a.accessToken, "zipCode" to a.zipCode)

    private fun friend(a: Account, me: Account) = mapOf("sex" to a.sex, "nickname" to a.nickname, "userHash" to a.userHash, "profile" to a.profile,
            "zipCode" to a.zipCode, "hasNewMail" to letters.any { it.from === a && it.to === me && it.sent && !it.read && visible(it, me) })

    private fun mailUser(a: Account) = mapOf("nickname" to a.nickname, "userHash" to a.userHash, "zipCode" to a.zipCode)

    private fun mail(letter: Letter, me: Account) = mapOf("id" to letter.id, "content" to letter.content, "isRead" to letter.read,
            "emailType" to type(letter, me), "updateTime" to day(letter.updated), "fromUser" to mailUser(letter.from),
            "toUser" to mailUser(letter.to), "stampIcon" to letter.stampIcon)

    private fun stamp(id: String, count: Int) = mapOf("id" to id, "count" to count, "price" to "${catalogue[id]}", "icon" to "${baseUrl}icons/$id.png")

    /** Records an unpaid order; with no payment app here, it never adds stamps. */
    private fun order(me: Account, body: Map<String, Any?>): Map<String, Any> {
        val lines = (body["stamps"] as? List<*> ?: emptyList<Any>()).map { it as Map<*, *> }
                .map { "${it["stampId"]}" to "${it["count"]}".toDouble().toInt() }
        if (lines.isEmpty() || lines.any { it.first !in catalogue || it.second <= 0 }) throw Refused(400, "BAD_ORDER", "订单有误")
        orders += me to lines
        val pay = linkedMapOf("appID" to "stand-in", "partnerId" to "stand-in-merchant", "prepayID" to "prepay-${orders.size}",
                "nonceStr" to hex(8), "tempStamp" to "${System.currentTimeMillis() / 1000}")
        val signed = "appid=${pay["appID"]}&noncestr=${pay["nonceStr"]}&package=Sign=WXPay&partnerid=${pay["partnerId"]}" +
                "&prepayid=${pay["prepayID"]}&timestamp=${pay["tempStamp"]}"
        // The sign here is the uppercase hex MD5 of the pay fields joined in key order with
        // package=Sign=WXPay and nothing appended. WeChat Pay's MD5 signature is different: it is
        // taken over that same string followed by &key= and the merchant's API key.
        pay["sign"] = MessageDigest.getInstance("MD5").digest(signed.toByteArray()).joinToString("") { String.format("%02X", it) }
        return mapOf("wxpayResponse" to pay)
    }

    private fun icon(stampId: String): ByteArray {
        val image = BufferedImage(48, 56, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.getHSBColor((stampId.hashCode() % 12) / 12f, 0.6f, 0.8f)
            fillRect(0, 0, 48, 56)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { String.format("%02x", it) }
}
