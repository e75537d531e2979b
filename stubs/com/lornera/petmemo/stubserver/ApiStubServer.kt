/*
 * Stand-in for the publisher's API server (the host AppConfig names), which cannot be reached
 * from here. A JDK HttpServer on loopback answers the routes of AuthApiService, ContentApiService
 * and FeedbackApiService in the ApiResponse envelope: login codes (kept per phone and printed to
 * this log, as an SMS would show them), logins, content from content.json beside this file, and
 * feedback kept in memory. start() binds 127.0.0.1 on a free port; point the app at baseUrl
 * through the system property ApiConfig.BASE_URL_PROPERTY (StartApp does both).
 */
package com.lornera.petmemo.stubserver

import com.google.gson.Gson
import com.lornera.petmemo.net.api.ApiResponse
import com.lornera.petmemo.net.api.ContentCategory
import com.lornera.petmemo.net.api.ContentDetail
import com.lornera.petmemo.net.api.ContentItem
import com.lornera.petmemo.net.api.FeedbackReceipt
import com.lornera.petmemo.net.api.FeedbackRequest
import com.lornera.petmemo.net.api.LoginData
import com.lornera.petmemo.net.api.LoginReq
import com.lornera.petmemo.net.api.PagedData
import com.lornera.petmemo.net.api.SendCodeReq
import com.lornera.petmemo.net.api.UserDto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ApiStubServer(dataFile: File = File("stubs/com/lornera/petmemo/stubserver/content.json")) {

    /** content.json: categories and items, each with its kind; items carry species and body. */
    private class Category(val kind: String, val id: String, val name: String)
    private class Item(
        val kind: String, val species: String?, val id: String, val categoryId: String,
        val categoryName: String, val title: String, val summary: String, val body: List<String>, val readingMinutes: Int,
    )
    private class Data(val categories: List<Category>, val items: List<Item>)

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val codes = ConcurrentHashMap<String, String>()

    /** 收到的反馈，按提交顺序。 */
    val feedback = CopyOnWriteArrayList<FeedbackRequest>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** 最近发给该手机号、尚未用掉的验证码。 */
    fun sentCode(phone: String): String? = codes[phone]

    fun start(): ApiStubServer {
        server.createContext("/api/v2/") { handle(it) }
        server.start()
        log("listening on $baseUrl")
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/v2/")
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val resp = when ("${ex.requestMethod} $path") {
            "POST auth/sms-code" -> sendCode(gson.fromJson(body, SendCodeReq::class.java))
            "POST auth/login" -> login(gson.fromJson(body, LoginReq::class.java))
            "GET content/categories" ->
                ok(data.categories.filter { it.kind == query["kind"] }.map { ContentCategory(it.id, it.name) })
            "GET content/items" -> items(query)
            "POST feedback" -> feedback(gson.fromJson(body, FeedbackRequest::class.java))
            else -> if (ex.requestMethod == "GET" && path.startsWith("content/items/")) detail(path.substringAfterLast('/'))
            else ApiResponse(404, "接口不存在", null)
        }
        val bytes = gson.toJson(resp).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sendCode(req: SendCodeReq): ApiResponse<Any> {
        if (!req.phone.matches(Regex("\\d{11}"))) return ApiResponse(400, "手机号格式不正确", null)
        val code = (100000..999999).random().toString()
        codes[req.phone] = code
        log("SMS to ${req.phone}: 验证码 $code")
        return ok(emptyMap<String, String>())
    }

    private fun login(req: LoginReq): ApiResponse<LoginData> {
        if (codes[req.phone] != req.code) return ApiResponse(401, "验证码错误或已失效", null)
        codes.remove(req.phone)
        val user = UserDto("u${req.phone.takeLast(4)}", req.phone, "宠友${req.phone.takeLast(4)}")
        return ok(LoginData(UUID.randomUUID().toString(), "Bearer", user))
    }

    private fun items(q: Map<String, String>): ApiResponse<PagedData<ContentItem>> {
        val all = data.items.filter {
            it.kind == q["kind"] && (q["categoryId"] == null || it.categoryId == q["categoryId"]) &&
                (q["species"] == null || it.species == q["species"])
        }
        val page = q["page"]?.toIntOrNull() ?: 1
        val size = q["pageSize"]?.toIntOrNull() ?: 20
        val items = all.drop((page - 1) * size).take(size)
            .map { ContentItem(it.id, it.categoryId, it.categoryName, it.title, it.summary, it.readingMinutes) }
        return ok(PagedData(items, page, size, all.size))
    }

    private fun detail(id: String): ApiResponse<ContentDetail> {
        val it = data.items.find { it.id == id } ?: return ApiResponse(404, "内容不存在", null)
        return ok(ContentDetail(it.id, it.categoryId, it.categoryName, it.title, it.summary, it.body, it.readingMinutes))
    }

    private fun feedback(req: FeedbackRequest): ApiResponse<FeedbackReceipt> {
        if (req.content.isNullOrBlank()) return ApiResponse(400, "反馈内容不能为空", null)
        feedback.add(req)
        return ok(FeedbackReceipt("fb-${feedback.size}", System.currentTimeMillis()))
    }

    private fun <T> ok(data: T) = ApiResponse(200, "ok", data)

    private fun log(msg: String) = println("[ApiStubServer] $msg")
}
