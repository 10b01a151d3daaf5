/*
 * Request body whose device identifier Gson writes under the key device_id.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

data class GuestAuthRequest(@SerializedName("device_id") val deviceId: String)
