package qjh.liveauctionx

import androidx.appcompat.app.AppCompatActivity

/**
 * Base screen for activities that show the Up arrow in their action bar without handling it
 * themselves: Up goes back, as on the other screens that show it.
 */
open class MyAppCompatActivity : AppCompatActivity() {

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
