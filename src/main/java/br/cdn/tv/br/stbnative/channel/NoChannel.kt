package br.cdn.tv.br.stbnative.channel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import br.cdn.tv.br.stbnative.R

/**
 * Shown in place of the player when the account has no channels.
 */
class NoChannel : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_no_channel, container, false)
    }
}
