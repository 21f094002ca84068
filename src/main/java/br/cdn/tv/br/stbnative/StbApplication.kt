package br.cdn.tv.br.stbnative

import android.app.Application

import dagger.hilt.android.HiltAndroidApp

/** The app's start: Hilt's long form, as there is no Hilt Gradle plugin to rewrite the base class. */
@HiltAndroidApp(Application::class)
class StbApplication : Hilt_StbApplication()
