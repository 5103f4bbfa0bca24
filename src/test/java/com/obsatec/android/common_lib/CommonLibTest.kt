/*
 * Fixes the behaviour of the common_lib helpers through their outputs. It covers JSON path lookups
 * and loose conversions, JSON merge, insert, findAndSet and sort order, and list extensions. It
 * also covers Bundle accessors on missing keys, hex and digest helpers, bitmap rotation sizes and
 * EventCollapser's keep-the-newest delay. Native graphics mode gives real bitmap pixels.
 */
package com.obsatec.android.common_lib

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import com.calvotor.common_lib.utils.EventCollapser
import com.calvotor.common_lib.utils.ImageUtils
import com.calvotor.common_lib.utils.SecurityUtils
import com.calvotor.common_lib.utils.extensions.*
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommonLibTest {
    /**
     * Builds an Any? array so a path can mix keys, indices and null.
     */
    private fun p(vararg a: Any?): Array<Any?> = arrayOf(*a)

    @Test
    fun jsonPathsAndConversions() {
        val j = Json.create("""{"a":{"b":[10,{"c":"x"}]},"n":null}""")
        assertEquals("x", j.string("a", "b", 1, "c"))
        assertEquals("x", j.string(listOf("a", "b", 1, "c")))
        assertEquals("x", j.string(arrayOf("a", "b", 1, "c"), "zz"))
        // An index past the end, a missing key, a null step, a key used on an array and a Long
        // used as an index each give null rather than an exception.
        listOf(p("a", "b", 5), p("a", "z"), p("a", null), p("a", "b", "c"), p("a", "b", 0L))
            .forEach { assertNull(j.rawData(it)) }
        assertSame(j, j.rawData())
        assertTrue(j.exists("n"))
        // Doubles print without an exponent (1.0E10 gives "10000000000") and Longs print plainly.
        // Booleans, Floats and null give "".
        assertEquals(listOf("10000000000", "0.00000015", "12", "", "", ""),
            listOf(1.0E10, 1.5E-7, 12L, true, 1.5f, null).map { it.asString })
        assertEquals(listOf(false, true, false, true, false),
            listOf("FALSE", "no", "0", 2L, 1.0).map { it.asBool })
        // Longs keep their low 32 bits (2^32+1 gives 1). Doubles round half up (2.5 gives 3, -2.5
        // gives -2), 1e12 clamps to Int.MAX_VALUE and NaN gives 0. Only a plain digit string
        // parses, so "12.0" and " 12" give 0.
        assertEquals(listOf(1, 3, -2, Int.MAX_VALUE, 0, 0, 0, 12),
            listOf(4294967297L, 2.5, -2.5, 1e12, Double.NaN, "12.0", " 12", "12").map { it.asInt })
        // "0x" and "#" read hex, a leading 0 reads octal ("010" gives 8), a decimal string gives 0
        // and Double 2.5 rounds to 3.
        assertEquals(listOf(16L, 16L, 8L, 0L, 3L), listOf("0x10", "#10", "010", "12.5", 2.5).map { it.asLong })
        // Grouping commas are accepted and a leading number is kept ("12abc" gives 12.0).
        assertEquals(listOf(1234.5, 12.0, 0.5), listOf("1,234.5", "12abc", 0.5f).map { it.asDouble })
        // An unparsable string gives Date(0), and a numeric string counts as milliseconds.
        assertEquals(listOf(Date(0), Date(1000)), listOf("abc", "1000").map { it.asDate })
    }

    @Test
    fun jsonEdits() {
        val a = Json.create("""{"o":{"x":1,"y":2},"r":[1,2],"n":null,"k":1}""")
        // With false, merge only adds missing keys, recursing into objects, and keeps existing
        // values, even the null at "n".
        a.merge(Json.create("""{"o":{"y":3,"z":4},"r":[9],"n":5,"k":2,"w":7}"""), false)
        assertEquals("""{"o":{"x":1,"y":2,"z":4},"r":[1,2],"n":null,"k":1,"w":7}""", a.toString())
        // The default merge overwrites: nested y becomes 3 and arrays are replaced whole. Keys
        // absent from the other object ("z", "n", "w") stay.
        a.merge(Json.create("""{"o":{"y":3},"r":[9],"k":2}"""))
        assertEquals("""{"o":{"x":1,"y":3,"z":4},"r":[9],"n":null,"k":2,"w":7}""", a.toString())

        val arr = JSONArray("""["a","b","c"]""")
        // insert places the items after index i and returns a new array, leaving arr as it was: at
        // 0 they follow "a", and at 2 they are appended.
        assertEquals("""["a","x","y","b","c"]""", arr.insert(0, listOf("x", "y")).toString())
        assertEquals("""["a","b","c","x"]""", arr.insert(2, listOf("x")).toString())
        // -1 and 3 (the length) are out of range, so the contents come back unchanged.
        listOf(-1, 3).forEach { assertEquals(arr.toString(), arr.insert(it, listOf("x")).toString()) }

        val f = Json.create("""{"a":{"b":1},"s":"t","l":[{}]}""")
        // findAndSet creates the last key inside the container the path reaches and returns that
        // container.
        assertSame(f.json("a"), f.findAndSet(p("a", "c"), 2))
        // A path wrapped in one more array still reaches s.t.k, replacing the string at "s" with
        // new objects.
        f.findAndSet(p(p("s", "t", "k")), 3)
        // A null step is passed over, so m is set in l[0].
        f.findAndSet(p("l", 0, null, "m"), 4)
        // An index on an object gives null, and with create false a missing "q" gives null and
        // adds nothing.
        assertNull(f.findAndSet(p("a", 1), 5))
        assertNull(f.findAndSet(p("q", "r"), 5, false))
        assertEquals("""{"a":{"b":1,"c":2},"s":{"t":{"k":3}},"l":[{"m":4}]}""", f.toString())
        assertNull(f.findAndSet(p("l", 5, "m"), 6))

        val s = JSONArray("""[{"sortIndex":2,"i":0},{"i":1},{"sortIndex":-1,"i":2},{"renderOrder":-1,"i":3},{"i":4}]""")
        // Items sort by sortIndex, else renderOrder, else 0, keeping input order on ties: keys -1,
        // -1, 0, 0, 2 give i = 2, 3, 1, 4, 0.
        assertEquals(listOf(2, 3, 1, 4, 0), s.asList.sorted.map { it.int("i") })
    }

    @Test
    fun collections() {
        val al = arrayListOf(3, 1, 2)
        // On an ArrayList, sorted(comparator) sorts in place and returns the same list.
        assertSame(al, al.sorted(compareBy { it }))
        assertEquals(listOf(1, 2, 3), al)
        val l = listOf(3, 1, 2)
        // On a read-only list it returns a new list and leaves l as it was.
        assertEquals(listOf(1, 2, 3), l.sorted(compareBy { it }))
        assertEquals(listOf(3, 1, 2), l)
        // The first index of the maximum wins, so the 5s at 1 and 2 give 1. An empty list gives
        // null.
        assertEquals(1, listOf(3, 5, 5, 1).indexOfMax { it })
        assertEquals(0, listOf(-4).indexOfMax { it })
        assertNull(emptyList<Int>().indexOfMax { it })
        val n = listOf(null, "a", "b")
        assertEquals("b", n.firstOrNullOrFirst { it == "b" })
        // With no match it returns the first non-null element, and null when there is none.
        assertEquals("a", n.firstOrNullOrFirst { false })
        assertNull(listOf<String?>(null).firstOrNullOrFirst { false })
        assertEquals(20, listOf(1, 2, 3).firstInstance { if (it > 1) it * 10 else null })
        assertTrue(n.exists { it == "b" })
        // null elements are passed over, so a predicate matching only null is false, and a null
        // list is false.
        assertFalse(n.exists { it == null })
        assertFalse((null as List<Int>?).exists { true })
    }

    @Test
    fun bundleAbsentKeys() {
        val b = Bundle()
        b.put("i", 5)
        // put with a null value writes nothing: "i" keeps 5 and "s" is never created.
        b.put("i", null as Int?)
        b.put("s", null as String?)
        b.putString("u", null)
        b.putString("j", """{"a":1}""")
        assertEquals(5, b.intOrNull("i"))
        assertFalse(b.has("s"))
        assertNull(b.intOrNull("z"))
        assertNull(b.boolOrNull("z"))
        assertFalse(b.bool("z"))
        assertEquals("", b.string("z"))
        assertNull(b.stringOrNull("z"))
        // A null string gives a null Uri, a JSON string is not a map, a missing key gives an empty
        // JSON object and a null string gives no JSON.
        assertNull(b.uriOrNull("u"))
        assertNull(b.mapOrNull("j"))
        assertNull((null as Bundle?).intOrNull("i"))
        assertEquals(0, b.json("z").length())
        assertEquals(1, b.json("j").int("a"))
        assertNull(b.jsonOrNull("u"))
    }

    @Test
    fun bytesAndHiddenDigests() {
        // Each byte becomes two lowercase hex digits, zero-padded.
        assertEquals("ff", (-1).toByte().hex)
        assertEquals("0aff00", byteArrayOf(10, -1, 0).hex)
        // Here getDigest gives null for every DigestType, so hash returns "", and getChipher gives
        // null for RSA.
        SecurityUtils.DigestType.values().forEach {
            assertNull(it.getDigest())
            assertEquals("", byteArrayOf(1).hash(it))
        }
        assertNull(SecurityUtils.CipherType.RSA_ECB_PKCS1_PADDING.getChipher())
    }

    @Test
    fun rotateBitmapSizes() {
        val src = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        src.setPixel(0, 0, Color.RED)
        // Angle 0 returns the same instance.
        assertSame(src, ImageUtils.rotateBitmap(src, 0))
        // ±90 and -270 turn the 4x2 bitmap into 2x4, 180 keeps 4x2, so width plus height is always
        // 6.
        for ((angle, w) in listOf(90 to 2, -90 to 2, -270 to 2, 180 to 4)) {
            val r = ImageUtils.rotateBitmap(src, angle)
            assertEquals(angle.toString(), listOf(w, 6 - w), listOf(r.width, r.height))
        }
        // After -90, the red top-left pixel lands at (1, 0), the top-right of the 2x4 result.
        assertEquals(Color.RED, ImageUtils.rotateBitmap(src, -90).getPixel(1, 0))
    }

    @Test
    fun eventCollapserKeepsNewest() {
        // postCollapsed keeps only the newest pending action and runs it 1000 ms later.
        val c = EventCollapser(1000)
        val ran = mutableListOf<Int>()
        val looper = shadowOf(Looper.getMainLooper())
        fun idle(sleep: Long) = Thread.sleep(sleep).also { looper.idleFor(Duration.ofMillis(1100)) }
        c.postCollapsed { ran += 1 }
        c.postCollapsed { ran += 2 }
        // idle(0) advances 1100 ms of looper time, yet nothing runs. The delay is measured in real
        // time, which idle(1100) supplies by sleeping first.
        idle(0)
        assertEquals(listOf<Int>(), ran)
        idle(1100)
        assertEquals(listOf(2), ran)
        // A post made after the last run starts a fresh wait and runs on its own.
        c.postCollapsed { ran += 3 }
        idle(0)
        assertEquals(listOf(2), ran)
        idle(1100)
        assertEquals(listOf(2, 3), ran)
    }
}
