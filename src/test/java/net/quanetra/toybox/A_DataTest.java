/*
 * Checks A_Data against the Robolectric application context: typed save and load pairs, defaults
 * for missing keys, and string lists. Each test expects defaults on its first loads, so it relies
 * on storage being empty at its start.
 */
package net.quanetra.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class A_DataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typedValuesRoundTripAndMissingKeysGiveDefaults() {
        // Two-argument loads default to 0, false, 0f and "", while three-argument loads return the
        // given default, null included.
        assertEquals(0, A_Data.loadIntData(context, "n"));
        assertEquals(7, A_Data.loadIntData(context, "n", 7));
        assertFalse(A_Data.loadBooleanData(context, "b"));
        assertTrue(A_Data.loadBooleanData(context, "b", true));
        assertEquals(0f, A_Data.loadFloatData(context, "f"), 0f);
        assertEquals("", A_Data.loadStringData(context, "s"));
        assertNull(A_Data.loadStringData(context, "s", null));

        A_Data.saveIntData(context, "n", 3);
        A_Data.saveBooleanData(context, "b", true);
        A_Data.saveFloatData(context, "f", 0.25f);
        A_Data.saveStringData(context, "s", "text");
        assertEquals(3, A_Data.loadIntData(context, "n", 7));
        assertTrue(A_Data.loadBooleanData(context, "b"));
        assertEquals(0.25f, A_Data.loadFloatData(context, "f"), 0f);
        assertEquals("text", A_Data.loadStringData(context, "s", null));

        // A null saved string later reads as the "" default, not as null.
        A_Data.saveStringData(context, "s", null);
        assertEquals("", A_Data.loadStringData(context, "s"));
    }

    @Test
    public void listsRoundTripAndAnUnsavedOrEmptyListIsNull() {
        // A never-saved list and a saved empty list both load as null. A shorter save fully
        // replaces a longer one, so "x" leaves nothing of a, b, c.
        assertNull(A_Data.load_arraylist(context, "list"));
        A_Data.save_arraylist(context, new ArrayList<>(Arrays.asList("a", "b", "c")), "list");
        assertEquals(Arrays.asList("a", "b", "c"), A_Data.load_arraylist(context, "list"));
        A_Data.save_arraylist(context, new ArrayList<>(Arrays.asList("x")), "list");
        assertEquals(Arrays.asList("x"), A_Data.load_arraylist(context, "list"));
        A_Data.save_arraylist(context, new ArrayList<>(), "list");
        assertNull(A_Data.load_arraylist(context, "list"));
    }
}
