package app.discovery;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Treats a name as taken when it is in the document names listed before renaming.
 */
public final class DocumentNameTakenPredicate extends f4.i_2 implements e4.l_2 {
    public final Set<String> names;

    public DocumentNameTakenPredicate(LinkedHashSet linkedHashSet) {
        super();
        this.names = linkedHashSet;
    }

    @Override
    public final Object a(Object obj) {
        String name = (String) obj;
        return this.names.contains(name);
    }
}
