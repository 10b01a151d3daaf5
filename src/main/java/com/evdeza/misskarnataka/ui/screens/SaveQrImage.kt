package com.evdeza.misskarnataka.ui.screens

import android.content.Context
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.util.saveImage

/**
 * Any exception, a null download or a failed save all yield false.
 */
private suspend fun saveQrImage(url: String, context: Context): Boolean = runCatching {
    RetrofitClient.downloadBytes(url)?.let { saveImage(context, it) } ?: false
}.getOrDefault(false)
