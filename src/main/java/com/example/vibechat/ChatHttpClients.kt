package com.example.vibechat

import okhttp3.OkHttpClient

object ChatHttpClients {

    /** The chat API's address, a setting: runs and tests here point it at this machine. */
    @Volatile
    var chatApiBaseUrl = "https://chat-api.example"

    fun newClient(): OkHttpClient = OkHttpClient()
}
