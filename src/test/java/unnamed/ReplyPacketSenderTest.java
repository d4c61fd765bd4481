package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyPacketSenderTest {
    static Object rank(RankedEntry limit, RankedEntry entry) {
        return new ReplyPacketSender(limit, null, 0).invoke(entry, null);
    }

    static MutablePrefs prefs(String... names) {
        MutablePrefs prefs = new MutablePrefs();
        for (String name : names) prefs.entries.put(new PrefKey(name), 1);
        return prefs;
    }

    static Object remove(List<String> names, MutablePrefs prefs) {
        return new ReplyPacketSender(names, null, 2).invoke(prefs, null);
    }

    @Test
    public void rankAcceptsOnlyMarkedEntriesWithinTheLimit() {
        RankedEntry limit = new RankedEntry(5);
        assertEquals(true, rank(limit, new MarkedEntry(5)));
        assertEquals(false, rank(limit, new MarkedEntry(6)));
        assertEquals(false, rank(limit, new RankedEntry(1)));
    }

    @Test
    public void removeDropsNamedKeysOrAllOfThem() {
        MutablePrefs named = prefs("a", "b", "c");
        assertEquals(UnitValue.INSTANCE, remove(Arrays.asList("a", "c", "x"), named));
        assertEquals(Arrays.asList(new PrefKey("b")), Arrays.asList(named.entries.keySet().toArray()));

        MutablePrefs all = prefs("a", "b");
        remove(null, all);
        assertEquals(0, all.entries.size());
    }

    @Test
    public void removeRefusesFrozenPrefs() {
        MutablePrefs frozen = prefs("a");
        frozen.frozen = true;
        assertThrows(IllegalStateException.class, () -> remove(null, frozen));
        assertEquals(1, frozen.entries.size());
    }
}
