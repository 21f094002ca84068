package br.cdn.tv.br.stbnative.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import br.cdn.tv.br.stbnative.MainActivity
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.utils.Status

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        val user = view.findViewById<EditText>(R.id.user)
        val password = view.findViewById<EditText>(R.id.password)
        view.findViewById<Button>(R.id.login).setOnClickListener {
            val userName = user.text.toString().trim()
            val pass = password.text.toString()
            if (userName.isEmpty() || pass.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.fill_user_password), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val authService = AuthService(requireContext())
            lifecycleScope.launch(Dispatchers.IO) {
                val response = authService.login(userName, pass)
                withContext(Dispatchers.Main) {
                    if (response.status == Status.SUCCESS && response.data != null) {
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                            .putString("rtoken", response.data.rtoken)
                            .putString("userData", Gson().toJson(response.data, AuthRenewResponseDTO::class.java))
                            .putString("userName", userName)
                            .apply()
                        (requireActivity() as MainActivity).init()
                    } else {
                        Toast.makeText(requireContext(), response.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        return view
    }
}
