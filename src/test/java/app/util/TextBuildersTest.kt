/*
 * Checks the TextBuilders helpers by their results alone. The first test covers string and number
 * builders, and the second covers helpers that write into a TextView or describe a RecyclerView.
 */
package app.util

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextBuildersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun helpersGiveTheResultsTheirCommentsState() {
        assertEquals(110f, TextBuilders.scaleAndOffset(15f, 10f, 2f, 100f), 0f)
        assertEquals(11, TextBuilders.scaleIntAndOffset(7, 3, 2, 1))
        assertEquals(4, TextBuilders.lengthPlus(null, 0))
        val sb = StringBuilder("x")
        assertEquals("xab", TextBuilders.appendTwo(sb, "a", "b"))
        // appendTwo changes the builder it is given as well as returning the text.
        assertEquals("xab", sb.toString())
        assertEquals("a1b2", TextBuilders.createBuilderWithFive(1, "a", 1, "b", 2).toString())
        assertEquals("p3-4", TextBuilders.buildStringWithTwoInts(0, "p", 3, "-", 4))
        assertNull(TextBuilders.createRemoteException("msg", Throwable("t")).message)
    }

    @Test
    fun textAndViewStateHelpersWriteWhatTheyAreGiven() {
        val view = TextView(app)
        TextBuilders.formatToView(arrayOf<Any?>("a"), 2, "%s-%s", "tag", view)
        // The format has two slots but the array holds one value, and the missing one prints as
        // null.
        assertEquals("a-null", view.text.toString())
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
        val state = TextBuilders.appendViewState(list, StringBuilder("state:"))
        // The description starts from the given builder's text plus a space, and reports a null
        // adapter for a list that has none set.
        assertTrue(state, state.startsWith("state: ") && state.contains(", adapter:null, layout:") && state.contains(", context:"))
    }
}
