@file:Suppress("ObjectPropertyName")

// View properties of the layout activity_conversation, in the form the Kotlin Android Extensions
// plugin gave them (that plugin does not run in this build): each one looks its view up by id.
package kotlinx.android.synthetic.main.activity_conversation.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import qjh.liveauctionx.R

val View.conversation_recyclerView: RecyclerView get() = findViewById(R.id.conversation_recyclerView)
val View.conversation_info: TextView get() = findViewById(R.id.conversation_info)
