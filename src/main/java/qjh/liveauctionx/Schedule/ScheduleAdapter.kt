/*
 * Binds each ScheduleModel in dataSet to a schedule_item row and passes taps and context-menu
 * creation to the one listener set with setOnItemClickListener. The caller fills dataSet directly,
 * and the adapter only reads it by position. The isPressed flag is shared by all rows: the first
 * tap sets it, and the screen turns it off again through setPressed(false).
 */
package qjh.liveauctionx.Schedule

import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.Utility

/**
 * One row per paid session: the other side's name and @username, the session text with its amount
 * and the time. A long press opens the context menu that the listener fills.
 */
class ScheduleAdapter : RecyclerView.Adapter<ScheduleAdapter.MyViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(sch_model: ScheduleModel)
        fun onItemLongClick(sch_model: ScheduleModel, contextMenu: ContextMenu)
    }

    /**
     * Filled by the caller. Nothing here calls notify, so changes appear only after the caller
     * notifies the adapter.
     */
    val dataSet = ArrayList<ScheduleModel>()

    private var listener: OnItemClickListener? = null

    // Set by a tap so that repeat taps are ignored; the screen clears it when it stops.
    private var isPressed = false

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * One flag covers every row, so after a tap on any row, taps on all rows are dropped until
     * this is called with false.
     */
    fun setPressed(isPressed: Boolean) {
        this.isPressed = isPressed
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.schedule_name)
        val username = itemView.findViewById<TextView>(R.id.schedule_username)
        val info = itemView.findViewById<TextView>(R.id.schedule_info)
        val time = itemView.findViewById<TextView>(R.id.schedule_time)

        init {
            itemView.setOnClickListener {
                val position: Int = adapterPosition
                // A row being removed, or not yet placed after a data change, has NO_POSITION.
                // Such a tap is dropped without setting isPressed.
                if (position != RecyclerView.NO_POSITION && !isPressed) {
                    isPressed = true
                    listener?.onItemClick(dataSet[position])
                }
            }
            // Runs when a long press builds the menu; the listener adds its items to contextMenu.
            itemView.setOnCreateContextMenuListener { contextMenu, _, _ ->
                val position: Int = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onItemLongClick(dataSet[position], contextMenu)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.schedule_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = dataSet[position]
        holder.name.text = model.name
        // For example, the username ann shows as @ann.
        holder.username.text = "@" + model.username
        holder.info.text = model.info
        holder.time.text = Utility.convertTimeStamp(model.time_stamp.toDate())
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
