/*
 * Shows the conversation layout in an activity whose action bar has the chat title and an up arrow
 * that behaves like Back.
 */
package qjh.liveauctionx.LiveStreaming

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import qjh.liveauctionx.R

class ConversationFragmentActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation_fragment)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowTitleEnabled(true)
        this.supportActionBar?.setTitle(R.string.chat)
    }

    /**
     * Delegates the up arrow to the back behaviour, then returns true to mark the navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
