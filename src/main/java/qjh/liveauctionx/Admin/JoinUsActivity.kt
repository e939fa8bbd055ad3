package qjh.liveauctionx.Admin

import android.os.Bundle
import android.widget.TextView
import qjh.liveauctionx.MyAppCompatActivity
import qjh.liveauctionx.R

/**
 * Shown instead of the host-only settings screens to a plain user: it explains how to join as a
 * host.
 */
class JoinUsActivity : MyAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_us)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.join_us_title)

        findViewById<TextView>(R.id.join_us_text).text =
            getString(R.string.join_us_text, getString(R.string.company_email))
    }
}
