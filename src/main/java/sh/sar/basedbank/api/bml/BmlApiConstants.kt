/*
 * Shared settings for Bank of Maldives HTTP calls: an app version string, a device-derived user
 * agent, the base URL, a client factory with 30-second timeouts and a JSON request builder.
 */
package sh.sar.basedbank.api.bml

import android.os.Build

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

internal const val BML_APP_VERSION = "2.1.44.348"

/**
 * Built from the running device's manufacturer, Android release and model, so it is computed at
 * load time rather than being a compile-time constant.
 */
internal val BML_USER_AGENT = "bml-mobile-banking/348 (" +
    "${Build.MANUFACTURER}; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

internal const val BML_BASE_URL = "https://www.bankofmaldives.com.mv/internetbanking"

fun newBmlApiClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()

/**
 * Sends the session's access token as a bearer token; no method is set, so OkHttp issues a GET.
 */
fun bmlApiRequest(session: BmlSession, url: String): Request =
    Request.Builder()
        .url(url)
        .header("accept", "application/json")
        .header("x-app-version", BML_APP_VERSION)
        .header("user-agent", BML_USER_AGENT)
        .header("authorization", "Bearer ${session.accessToken}")
        .build()
