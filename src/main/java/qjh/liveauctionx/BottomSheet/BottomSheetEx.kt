package qjh.liveauctionx.BottomSheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.Fragments.OnOptionClicked
import qjh.liveauctionx.R

/**
 * Photo options sheet: open the gallery, or remove the photo. The choice goes to the listener
 * given to the constructor, or else to the host when it implements BottomSheetListener; the sheet
 * then closes. "Remove" is hidden when canRemove is false.
 */
class BottomSheetEx private constructor(
    private val canRemove: Boolean,
    private val optionListener: OnOptionClicked?
) : BottomSheetDialogFragment() {

    constructor(canRemove: Boolean) : this(canRemove, null)

    constructor(listener: OnOptionClicked) : this(true, listener)

    private var mBottomSheetListener: BottomSheetListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_ex, container, false)

        view.findViewById<TextView>(R.id.bottom_sheet_ex_open_gallery).setSafeOnClickListener {
            report(OPEN_GALLERY)
        }

        val remove = view.findViewById<TextView>(R.id.bottom_sheet_ex_remove)
        remove.visibility = if (canRemove) View.VISIBLE else View.GONE
        remove.setSafeOnClickListener {
            report(REMOVE_PROFILE_IMAGE)
        }
        return view
    }

    private fun report(option: Int) {
        if (optionListener != null) {
            optionListener.onOptionClicked(option)
        } else {
            mBottomSheetListener?.onOptionClick(option)
        }
        dismiss()
    }

    /**
     * The host is the listener only if it implements BottomSheetListener; otherwise it stays null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mBottomSheetListener = context as? BottomSheetListener
    }

    override fun onDetach() {
        super.onDetach()
        mBottomSheetListener = null
    }

    interface BottomSheetListener {
        fun onOptionClick(option: Int)
    }

    companion object {
        const val OPEN_GALLERY = 0
        const val REMOVE_PROFILE_IMAGE = 1
    }
}
