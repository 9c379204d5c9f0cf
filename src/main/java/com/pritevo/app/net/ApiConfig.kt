package com.pritevo.app.net

object ApiConfig {
    /**
     * Only this URL's host ever receives the device token, so changing it redirects that secret.
     * The one setting for every backend URL of the app: the system property narea.api, else the
     * backend replacement (stubs/) on this machine.
     */
    val BASE_URL: String get() = System.getProperty("narea.api") ?: "http://localhost:8787/api"
}
