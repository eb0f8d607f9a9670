/*
 * Provides one shared unmodifiable empty list, built once when the class is initialised.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public abstract class EmptyLists {
    public static final List emptyList;

    static {
        Collections.unmodifiableSet(new HashSet());
        // Wrapping a fresh empty ArrayList makes any attempt to add to emptyList throw
        // UnsupportedOperationException.
        emptyList = Collections.unmodifiableList(new ArrayList());
    }
}
