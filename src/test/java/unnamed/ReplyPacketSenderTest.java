/*
 * Exercises ReplyPacketSender.invoke in two set-ups: built with RankedEntry(5) and 0 it returns a
 * Boolean for an entry, and built with a name list and 2 it removes keys from a MutablePrefs and
 * returns UnitValue.INSTANCE.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyPacketSenderTest {
    static Object rank(RankedEntry entry) {
        return new ReplyPacketSender(new RankedEntry(5), null, 0).invoke(entry, null);
    }

    static Set<PrefKey> remove(List<String> names, MutablePrefs prefs) {
        // Seeds keys a and b first, so the returned key set shows which of them survive.
        for (String name : List.of("a", "b")) prefs.entries.put(new PrefKey(name), 1);
        assertEquals(UnitValue.INSTANCE, new ReplyPacketSender(names, null, 2).invoke(prefs, null));
        return prefs.entries.keySet();
    }

    @Test public void rankAcceptsOnlyMarkedEntriesWithinTheLimit() {
        assertEquals(true, rank(new MarkedEntry(5)));
        assertEquals(false, rank(new MarkedEntry(6)));
        assertEquals(false, rank(new RankedEntry(1)));
    }

    @Test public void removeDropsNamedKeysOrAllButNotWhenFrozen() {
        // Named a is removed, absent x is ignored, and a null list clears every key.
        assertEquals(Set.of(new PrefKey("b")), remove(List.of("a", "x"), new MutablePrefs()));
        assertEquals(Set.of(), remove(null, new MutablePrefs()));
        MutablePrefs frozen = new MutablePrefs();
        frozen.frozen = true;
        // Frozen prefs make invoke throw, and both seeded keys remain.
        assertThrows(IllegalStateException.class, () -> remove(null, frozen));
        assertEquals(2, frozen.entries.size());
    }
}
