package qjh.liveauctionx.LiveStreaming

import android.content.DialogInterface

import qjh.liveauctionx.Fragments.DismissOnClickListener

/**
 * OK on the failed-payment dialog only closes it.
 */
internal val hang_flower_fail_ok_listener: DialogInterface.OnClickListener = DismissOnClickListener
