package qjh.liveauctionx.Fragments

/**
 * Callback of the option sheets shown from the settings page. index is one of the sheet's
 * companion codes, for example BottomSheetEx.OPEN_GALLERY or BottomSheetBio.GOT_CHANGED_PROFILE_BIO.
 */
interface OnOptionClicked {
    fun onOptionClicked(index: Int)
}
