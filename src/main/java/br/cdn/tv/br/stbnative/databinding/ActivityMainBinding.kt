package br.cdn.tv.br.stbnative.databinding

import android.view.LayoutInflater

import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewbinding.ViewBinding

import br.cdn.tv.br.stbnative.R

/**
 * The view binding of layout activity_main, written by hand: there is no Gradle to generate it.
 */
class ActivityMainBinding private constructor(private val rootView: DrawerLayout) : ViewBinding {
    override fun getRoot(): DrawerLayout {
        return rootView
    }

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            return ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout)
        }
    }
}
