/*
 * Reports a name as taken when it is in the set of MediaStore display names collected for the
 * target folder.
 */
package app.discovery;

import java.util.LinkedHashSet;
import java.util.Set;

public final class MediaNameTakenPredicate implements kotlin.jvm.functions.Function1 {
    public final Set<String> names;

    public MediaNameTakenPredicate(LinkedHashSet linkedHashSet) {
        super();
        this.names = linkedHashSet;
    }

    @Override
    public final Object invoke(Object obj) {
        String name = (String) obj;
        return this.names.contains(name);
    }
}
