package br.cdn.tv.br.stbnative.channel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives the local broadcast CHANNEL_PLAYER that MainActivity.onKeyUp sends for each key. The
 * player handles the key itself through the EventBus, so this only logs it.
 */
class ChannelPlayerBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("ChannelPlayer", "key " + intent.getIntExtra("KEY_CODE", -1))
    }
}
