package app.discovery;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Treats a name as taken when it is in the MediaStore names listed before publishing.
 */
public final class MediaNameTakenPredicate extends f4.i_2 implements e4.l_2 {
    public final Set<String> names;

    public MediaNameTakenPredicate(LinkedHashSet linkedHashSet) {
        super();
        this.names = linkedHashSet;
    }

    @Override
    public final Object a(Object obj) {
        String name = (String) obj;
        return this.names.contains(name);
    }
}
