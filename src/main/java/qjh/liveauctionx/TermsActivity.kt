package qjh.liveauctionx

import android.os.Bundle

/**
 * Shows the terms and conditions text.
 */
class TermsActivity : MyAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.terms_title)
    }
}
