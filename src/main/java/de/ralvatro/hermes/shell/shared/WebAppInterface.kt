package de.ralvatro.hermes.shell.shared

import android.content.Context

// The object that MainActivity hands to the page as "Android"
class WebAppInterface(context: Context)
