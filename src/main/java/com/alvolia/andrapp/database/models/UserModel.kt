/*
 * Holds a stored user row and builds a User object from it.
 */
package com.alvolia.andrapp.database.models

import com.alvolia.andrapp.objects.user.User

class UserModel(val id: Long, val name: String, val full_name: String, val email: String, val
        photo: String, val updated_at: String) {

    /**
     * Only the six stored fields come from the row; the other User slots are filled with empty
     * strings or null.
     */
    fun toDataObject() : User {
        return User(
                this.id,
                this.name,
                this.full_name,
                this.email,
            this.photo,
                "",
                "",
                this.updated_at,
                null,
                "",
                null)
    }
}
