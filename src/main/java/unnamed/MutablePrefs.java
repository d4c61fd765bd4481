package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

// Preference entries that can be changed until they are frozen.
public final class MutablePrefs {
    public final Map<PrefKey, Object> entries = new LinkedHashMap<>();
    public boolean frozen;

    public void checkNotFrozen() {
        if (frozen) throw new IllegalStateException("Preferences are frozen");
    }
}
