package br.cdn.tv.br.stbnative.utils.config

import android.content.Context

import java.util.Properties

/**
 * The app's settings, read from assets/config.properties.
 */
class Config(context: Context) {
    private val properties = Properties().apply {
        context.assets.open("config.properties").use { load(it) }
    }

    operator fun get(key: PropertiesEnum): String? {
        return properties.getProperty(key.name)
    }
}
