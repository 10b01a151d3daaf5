/*
 * Holds a user's id, email, name and role, each nullable and null by default.
 */
package com.evdeza.misskarnataka.data.model

data class AuthUser(
    val id: String? = null,
    val email: String? = null,
    val name: String? = null,
    val role: String? = null,
)
