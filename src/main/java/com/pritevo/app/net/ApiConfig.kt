package com.pritevo.app.net

object ApiConfig {
    /**
     * Only this URL's host ever receives the device token, so changing it redirects that secret.
     */
    const val BASE_URL = "https://api.example/api"
}
