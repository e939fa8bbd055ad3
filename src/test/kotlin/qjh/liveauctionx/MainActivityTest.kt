package qjh.liveauctionx

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun signedOutStartOpensLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val started: Intent = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
    }
}
