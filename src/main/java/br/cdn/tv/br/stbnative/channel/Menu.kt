package br.cdn.tv.br.stbnative.channel

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import br.cdn.tv.br.stbnative.R

/**
 * The in-player channel list of the MENU key: the page of channels that holds the current one (or
 * the first page), the current one marked, and the app's version and the stream quality below.
 */
class Menu(private val channels: Channels?, private val context: Context) {
    val menuView = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT)
        setBackgroundColor(ContextCompat.getColor(context, R.color.graymenu))
        visibility = View.GONE
    }
    private var page = 0

    fun updateMenuPage(resetCurrent: Boolean) {
        val list = channels ?: return
        page = if (resetCurrent) 0 else list.channels.indexOf(list.currentChannel) / PAGE_SIZE
    }

    fun showChannelsMenu(version: String?, quality: String?) {
        val list = channels ?: return
        list.channels.drop(page * PAGE_SIZE).take(PAGE_SIZE).forEach { channel ->
            val row = text(channel.number.toString() + " - " + channel.name, 20f)
            if (channel === list.currentChannel) {
                row.setBackgroundColor(ContextCompat.getColor(context, R.color.current))
            }
            menuView.addView(row)
        }
        menuView.addView(text(listOfNotNull("v$version", quality).joinToString("  "), 12f))
        menuView.visibility = View.VISIBLE
    }

    fun hide() {
        menuView.visibility = View.GONE
    }

    private fun text(value: String, size: Float): TextView {
        return TextView(context).apply {
            text = value
            textSize = size
            setTextColor(Color.WHITE)
            setPadding(25, 10, 25, 10)
        }
    }

    companion object {
        const val PAGE_SIZE = 8
    }
}
