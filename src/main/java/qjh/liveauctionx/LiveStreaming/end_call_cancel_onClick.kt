package qjh.liveauctionx.LiveStreaming

import android.content.DialogInterface

import qjh.liveauctionx.Fragments.DismissOnClickListener

/**
 * Cancel on the end-stream dialog only closes it; the stream goes on.
 */
internal val end_call_cancel_onClick: DialogInterface.OnClickListener = DismissOnClickListener
