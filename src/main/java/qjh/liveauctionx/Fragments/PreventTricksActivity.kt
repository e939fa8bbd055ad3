package qjh.liveauctionx.Fragments

import android.os.Bundle
import qjh.liveauctionx.MyAppCompatActivity
import qjh.liveauctionx.R

/**
 * An information screen with advice on avoiding scams and tricks in live auctions and chats.
 */
class PreventTricksActivity : MyAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prevent_tricks)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.prevent_tricks_title)
    }
}
