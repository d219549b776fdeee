/*
 * Opens DiskCache in a temporary folder with an app version and a size limit. With a limit of 25
 * and three 10-character values, the newest entry "c" must survive alongside only one of "a" and
 * "b". Reopening with the same version finds a stored entry, while another version finds none.
 */
package helpers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DiskCacheTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun overTheLimitOlderEntriesGoAndTheNewOneStays() {
        val cache = DiskCache.open(folder.root, 1, 25)
        cache.put("a", "0123456789")
        cache.put("b", "0123456789")
        cache.put("c", "0123456789")

        assertEquals("0123456789", cache["c"]?.string())
        // Thirty characters exceed the limit of 25, so exactly one older entry is dropped; the
        // test does not fix which one.
        assertEquals(1, listOf("a", "b").count { cache[it] != null })
    }

    @Test
    fun anotherAppVersionStartsEmpty() {
        DiskCache.open(folder.root, 1, 1000).put("me", "{}")

        assertEquals("{}", DiskCache.open(folder.root, 1, 1000)["me"]?.string())
        assertNull(DiskCache.open(folder.root, 2, 1000)["me"])
    }
}
