/*
 * Loops forever, posting an empty keep-alive request every 25 seconds for each stored MIB session
 * so the sessions stay usable. It stops only when the calling coroutine is cancelled at the delay.
 */
package sh.sar.basedbank.ui.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import sh.sar.basedbank.BasedBankApp

internal suspend fun keepMibSessionsAlive(activity: HomeActivity) {
    while (true) {
        delay(25_000)
        val app = activity.application as BasedBankApp
        // The values are copied so sessions added or replaced during the loop don't disturb
        // iteration.
        for (session in app.mibSessions.values.toList()) {
            withContext(Dispatchers.IO) {
                try {
                    // The session's xxid fills both the xxid and IBSID cookies.
                    val cookie = "mbmodel=IOS-1.0; xxid=${session.xxid}; IBSID=${session.xxid}; " +
                            "mbnonce=${session.nonceGenerator}; time-tracker=597"

                    val req = Request.Builder()
                        .url("https://faisamobilex-wv.mib.com.mv/aProfile/keepAlive")
                        .post(ByteArray(0).toRequestBody())
                        .header("Cookie", cookie)
                        .header("User-Agent", "okhttp/4.11.0")
                        .header("Accept", "application/json, text/plain, */*")
                        .header("Accept-Encoding", "gzip")
                        .header("Connection", "Keep-Alive")
                        .build()

                    // The response is closed unread, and any failure is swallowed so one dead
                    // session doesn't stop the others.
                    OkHttpClient().newCall(req).execute().close()
                } catch (_: Exception) {}
            }
        }
    }
}
