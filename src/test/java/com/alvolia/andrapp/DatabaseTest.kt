package com.alvolia.andrapp

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.alvolia.andrapp.database.helpers.JWTDBHelper
import com.alvolia.andrapp.database.models.JWTModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val ctx = RuntimeEnvironment.getApplication() as Context

    @Test
    fun storesAndReplacesTheToken() {
        JWTDBHelper(ctx).insert(JWTModel("token-1", "2030-01-01 00:00:00"))
        assertEquals("token-1", JWTDBHelper(ctx).read()!!.jwt)
        JWTDBHelper(ctx).update(JWTModel("token-2", "2030-01-02 00:00:00"))
        assertEquals("token-2", JWTDBHelper(ctx).read()!!.jwt)
    }
}
