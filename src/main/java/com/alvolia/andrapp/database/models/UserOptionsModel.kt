/*
 * Holds one user's stored options row, with numeric settings kept as Int and the three quality
 * settings as String.
 */
package com.alvolia.andrapp.database.models

class UserOptionsModel(val user_id: Long, val click_vibro: Int, val download_wifi_on: Int,
                       val saving_traffic: Int, val download_quality: String, val
                       online_wifi_quality: String, val online_mobile_quality: String, val
                      delete_after_listen:Int)
