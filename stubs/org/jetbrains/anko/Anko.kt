// Small replacement for Anko (org.jetbrains.anko, 0.9-era API shape), not the real library:
// the alert builder, view DSL, listeners and intent helpers this app calls. Builds real views and a real AlertDialog.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.Serializable

class AlertDialogBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)
    private val viewContext = context

    fun title(title: Int) { builder.setTitle(title) }

    fun customView(dsl: ViewManager.() -> Unit) {
        val holder = ViewHolderManager(viewContext)
        holder.dsl()
        builder.setView(holder.view)
    }

    fun positiveButton(text: String, callback: (DialogInterface) -> Unit = {}) {
        builder.setPositiveButton(text) { dialog, _ -> callback(dialog) }
    }

    fun negativeButton(text: String, callback: (DialogInterface) -> Unit = { it.dismiss() }) {
        builder.setNegativeButton(text) { dialog, _ -> callback(dialog) }
    }

    fun show(): AlertDialogBuilder { builder.show(); return this }
}

fun Context.alert(init: AlertDialogBuilder.() -> Unit): AlertDialogBuilder = AlertDialogBuilder(this).apply(init)

/** Receives the top-level view built inside customView { }. */
private class ViewHolderManager(val ctx: Context) : ViewManager {
    var view: View? = null
    override fun addView(v: View, params: ViewGroup.LayoutParams?) { view = v }
    override fun updateViewLayout(v: View, params: ViewGroup.LayoutParams?) {}
    override fun removeView(v: View) { if (view === v) view = null }
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply(init)
        return this
    }
}

private fun <T : View> ViewManager.ankoView(factory: (Context) -> T, init: T.() -> Unit): T {
    val ctx = when (this) { is ViewGroup -> context; is ViewHolderManager -> ctx; else -> throw IllegalStateException("$this") }
    val v = factory(ctx)
    v.init()
    if (this is ViewGroup) addView(v) else addView(v, v.layoutParams)
    return v
}

fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout =
        ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, init)
fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout = ankoView({ _LinearLayout(it) }, init)
fun ViewManager.textView(init: TextView.() -> Unit): TextView = ankoView({ TextView(it) }, init)
fun ViewManager.editText(init: EditText.() -> Unit): EditText = ankoView({ EditText(it) }, init)
fun ViewManager.button(init: Button.() -> Unit): Button = ankoView({ Button(it) }, init)

/**
 * The getter returns the left padding, whereas Anko's padding and textColor getters throw because
 * those properties are meant to be set only.
 */
var View.padding: Int
    get() = paddingLeft
    set(v) = setPadding(v, v, v, v)

var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { l(it) }

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Context.share(text: String, subject: String = ""): Boolean = try {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)
    startActivity(Intent.createChooser(intent, null))
    true
} catch (e: android.content.ActivityNotFoundException) { false }

inline fun <reified T : Activity> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
        Intent(this, T::class.java).putExtras(extrasOf(params))

inline fun <reified T : Activity> Activity.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(Intent(this, T::class.java).putExtras(extrasOf(params)))

fun extrasOf(params: Array<out Pair<String, Any?>>): Bundle = Bundle().apply {
    // Fewer types than Anko: Float, Double and arrays go in through putSerializable, and a
    // Parcelable that is not Serializable throws IllegalArgumentException here, while Anko puts
    // each with its typed putExtra overload and reports unsupported types with AnkoException.
    for ((k, v) in params) when (v) {
        null -> putSerializable(k, null)
        is String -> putString(k, v)
        is Int -> putInt(k, v)
        is Long -> putLong(k, v)
        is Boolean -> putBoolean(k, v)
        is Serializable -> putSerializable(k, v)
        else -> throw IllegalArgumentException("Intent extra $k has wrong type ${v.javaClass.name}")
    }
}
