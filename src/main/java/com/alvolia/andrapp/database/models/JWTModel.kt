/*
 * Holds a token string and its expiry date exactly as given.
 */
package com.alvolia.andrapp.database.models

class JWTModel(jwt: String, exp_date: String) {
    val jwt: String
    val exp_date: String

    init {
        this.jwt = jwt
        this.exp_date = exp_date
    }
}
