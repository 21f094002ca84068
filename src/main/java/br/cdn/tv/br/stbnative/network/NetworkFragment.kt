package br.cdn.tv.br.stbnative.network

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import br.cdn.tv.br.stbnative.MainActivity
import br.cdn.tv.br.stbnative.R

/**
 * Says that the server cannot be reached; its button runs MainActivity's start again.
 */
class NetworkFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_network, container, false)
        view.findViewById<Button>(R.id.try_again).setOnClickListener {
            (requireActivity() as MainActivity).init()
        }
        return view
    }
}
