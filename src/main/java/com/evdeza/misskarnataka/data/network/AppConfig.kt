package com.evdeza.misskarnataka.data.network

/**
 * Shared URL configuration for the backend.
 *
 * - [MK_BASE_URL]     → `/mk/` endpoints.
 * - [MOBILE_BASE_URL] → `/mk/mobile/` endpoints.
 * - [HOST]            → Backend host, used to resolve relative asset paths returned
 *   by the API.
 */
object AppConfig {
    /**
     * Every other URL here derives from this root, with a trailing slash kept so relative Retrofit
     * paths resolve under it.
     */
    const val API_ROOT = "https://backend.example/hcgi/api"
    const val MK_BASE_URL = "$API_ROOT/mk/"
    const val MOBILE_BASE_URL = "$API_ROOT/mk/mobile/"
    /**
     * No path suffix, so relative asset paths returned by the API must start with a slash.
     */
    const val HOST = "https://backend.example"
}
