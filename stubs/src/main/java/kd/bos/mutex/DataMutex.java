// Stand-in of the host platform: the data lock that marks bills as being edited or operated on.
package kd.bos.mutex;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DataMutex {
    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();

    private DataMutex() {
    }

    public static void lock(String entity, Object id) {
        LOCKED.add(entity + "/" + id);
    }

    public static void unlock(String entity, Object id) {
        LOCKED.remove(entity + "/" + id);
    }

    /** The ids among those given that the lock holds for the entity. */
    public static Set<String> getLocked(String entity, Collection<String> ids) {
        return ids.stream().filter(id -> LOCKED.contains(entity + "/" + id)).collect(Collectors.toSet());
    }
}
