/*
 * Creates, edits, deletes, strikes and reads comments through ApiRequest, using POST, PUT, DELETE
 * and GET on paths built from comment or object ids. Every write call turns caching off. Each read
 * parses the reply with Gson and returns null when the reply is shorter than five characters.
 * delete and strike ignore the reply and report true once sendReq returns.
 */
package com.alvolia.andrapp.api

import android.content.Context
import com.alvolia.andrapp.objects.comments.Comment
import com.alvolia.andrapp.objects.comments.Comments
import com.alvolia.andrapp.support.RemoteConfigFB
import com.google.gson.Gson

class CommentsApi(private val context: Context) {

    private val gson = Gson()
    private val api_domain = RemoteConfigFB(context).getString("api_domain", "https://audiobooks.example")
    private val apiRequest = ApiRequest(context)

    fun add(comment_to: Long, type: String, comment: String, parent_id: Long = 0, wlr: Boolean = true): Comment? {
        val url = "$api_domain/api/v1/comments/add"
        // Every value is sent as a string; with the default parent_id, the field is sent as "0".
        val post_data = mapOf(
            "comment_to" to comment_to.toString(),
            "comment" to comment,
            "parent_id" to parent_id.toString(),
            "comment_type" to type
        )
        val response = apiRequest.sendReq(url, "POST", post_data, use_cache = false, wlr = wlr)
        if(response.length < 5) return null
        return gson.fromJson(response, Comment::class.java)
    }

    fun edit(comment_id: Long, comment: String, wlr: Boolean = true): Comment? {
        val url = "$api_domain/api/v1/comment/$comment_id/edit"
        val post_data = mapOf(
            "comment" to comment
        )
        val response = apiRequest.sendReq(url, "PUT", post_data, use_cache = false, wlr = wlr)
        if(response.length < 5) return null
        return gson.fromJson(response, Comment::class.java)
    }

    fun delete(comment_id: Long, wlr: Boolean = true): Boolean {
        val url = "$api_domain/api/v1/comment/$comment_id"
        // Unlike add and edit, delete also passes short_cache as false, and strike does the same.
        apiRequest.sendReq(url, "DELETE", null, use_cache = false, short_cache = false, wlr = wlr)
        return true
    }

    fun get(comment_id: Long, wlr: Boolean = true): Comment? {
        val url = "$api_domain/api/v1/comment/$comment_id"
        val response = apiRequest.sendReq(url, "GET", null, wlr = wlr)
        if(response.length < 5) return null
        return gson.fromJson(response, Comment::class.java)
    }

    fun getChilds(comment_id: Long, args: Map<String, String>? = null, wlr: Boolean = true): Comments? {
        val url = "$api_domain/api/v1/comment/$comment_id/childs"
        val response = apiRequest.sendReq(url, "GET", args, wlr = wlr)
        if(response.length < 5) return null
        return gson.fromJson(response, Comments::class.java)
    }

    fun getComments(type: String, object_id: Long, args: Map<String, String>? = null, wlr: Boolean = true): Comments? {
        // The type string goes straight into the path, so type "x" with id 7 requests
        // "/api/v1/x/7/comments". It must therefore match a path segment the server knows.
        val url = "$api_domain/api/v1/$type/$object_id/comments"
        val response = apiRequest.sendReq(url, "GET", args, wlr = wlr)
        if(response.length < 5) return null
        return gson.fromJson(response, Comments::class.java)
    }

    fun strike(comment_id: Long, wlr: Boolean = true): Boolean {
        val url = "$api_domain/api/v1/comment/$comment_id/strike"
        // An empty map, not null, is passed as the body of this PUT.
        apiRequest.sendReq(url, "PUT", mapOf(), use_cache = false, short_cache = false, wlr = wlr)
        return true
    }
}
