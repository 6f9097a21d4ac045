package com.tallelia.tamenyapp.UI

import android.support.v7.app.AppCompatActivity
import android.view.View

/**
 * The screens call the typed findViewById<T>() of support library 26+; support 25.3.1, which this
 * build uses, declares an untyped one on AppCompatActivity. This gives the typed form, through it.
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> AppCompatActivity.findViewById(id: Int): T = findViewById(id) as T
