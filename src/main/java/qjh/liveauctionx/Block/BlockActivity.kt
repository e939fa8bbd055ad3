/*
 * Lists every stored block in a recycler view under a titled action bar with up navigation.
 * onCreate configures the list, then on the main dispatcher reads all rows ordered by time stamp,
 * copies each into the adapter's dataSet with a per-item insert notification, and shows the empty
 * layout when the table has none. Up navigation is routed to onBackPressed.
 */
package qjh.liveauctionx.Block

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_block.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import qjh.liveauctionx.R

class BlockActivity: AppCompatActivity() {


    /**
     * Created with the activity and filled later by the coroutine in onCreate.
     */
    val adapter = BlockAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_block)



        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowTitleEnabled(true)
        this.supportActionBar?.title = "Blocks"



        block_recycler_view.layoutManager = LinearLayoutManager(this)
        block_recycler_view.itemAnimator = DefaultItemAnimator()
        block_recycler_view.overScrollMode = View.OVER_SCROLL_ALWAYS


        val database = BlockRoomDatabase.getDatabase(applicationContext)
        val blockDao = database.blockDao()

        // The DAO calls are not suspending, so the query runs on the main thread, which the
        // database builder permits; Dispatchers.Main posts this block, so it runs after the
        // adapter is attached below.
        GlobalScope.launch(Dispatchers.Main) {
            blockDao.getAllBlocks()?.let { allBlocks ->
                allBlocks.forEachIndexed { index, storedBlock ->
                    val block = Blocks(
                        uid = storedBlock.uid,
                        name = storedBlock.name,
                        time_stamp = storedBlock.time_stamp,
                        username = storedBlock.username,
                        url = storedBlock.url
                    )
                    adapter.dataSet.add(block)
                    // dataSet starts empty, so index equals the new item's position: the third row
                    // (index 2) is inserted at position 2.
                    adapter.notifyItemInserted(index)
                }

                // A null result skips this whole block, so the empty layout is shown only for an
                // empty, non-null list.
                if (allBlocks.isEmpty()) {
                    findViewById<LinearLayout>(R.id.empty_block_layout).visibility = View.VISIBLE
                }
            }
        }

        block_recycler_view.adapter = adapter


    }




    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


}
