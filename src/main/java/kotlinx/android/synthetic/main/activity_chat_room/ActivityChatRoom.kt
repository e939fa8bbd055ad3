@file:Suppress("ObjectPropertyName")

// View properties of the layout activity_chat_room, in the form the Kotlin Android Extensions
// plugin gave them (that plugin does not run in this build): each one looks its view up by id.
package kotlinx.android.synthetic.main.activity_chat_room

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import qjh.liveauctionx.R

val Activity.block_chat_layout: LinearLayout get() = findViewById(R.id.block_chat_layout)
val Activity.chat_room_tool_bar_main: Toolbar get() = findViewById(R.id.chat_room_tool_bar_main)
val Activity.chat_input_bar_reply_layout: ConstraintLayout get() = findViewById(R.id.chat_input_bar_reply_layout)
val Activity.chat_room_tool_bar_second: LinearLayout get() = findViewById(R.id.chat_room_tool_bar_second)
val Activity.chat_recyclerView: RecyclerView get() = findViewById(R.id.chat_recyclerView)
val Activity.chat_input_bar_reply_name: TextView get() = findViewById(R.id.chat_input_bar_reply_name)
val Activity.chat_input_bar_reply_text_view: TextView get() = findViewById(R.id.chat_input_bar_reply_text_view)
val Activity.chat_room_reply_close: ImageView get() = findViewById(R.id.chat_room_reply_close)
val Activity.chat_send_button: ImageView get() = findViewById(R.id.chat_send_button)
val Activity.chat_msg_edit_text: EditText get() = findViewById(R.id.chat_msg_edit_text)
