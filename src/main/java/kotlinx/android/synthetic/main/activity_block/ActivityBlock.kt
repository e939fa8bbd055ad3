@file:Suppress("ObjectPropertyName")

// View properties of the layout activity_block, in the form the Kotlin Android Extensions
// plugin gave them (that plugin does not run in this build): each one looks its view up by id.
package kotlinx.android.synthetic.main.activity_block

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import qjh.liveauctionx.R

val Activity.block_recycler_view: RecyclerView get() = findViewById(R.id.block_recycler_view)
