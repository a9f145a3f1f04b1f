// Stand-in of the host platform: entity types, table ids, and which plug-ins the application's
// metadata (app-metadata.properties, shipped with the main code) binds to each entity operation,
// form and list.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class EntityMetadataCache {
    private static final Properties METADATA = new Properties();

    static {
        try (Reader in = new InputStreamReader(EntityMetadataCache.class.getResourceAsStream("/app-metadata.properties"),
            StandardCharsets.UTF_8)) {
            METADATA.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }

    public static TableDefine loadMainTableDefine(String entity) {
        return new TableDefine(entity);
    }

    /** New instances of the classes the metadata lists under the key, in their order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> loadPlugIns(String key) {
        List<T> plugIns = new ArrayList<>();
        for (String name : METADATA.getProperty(key, "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    plugIns.add((T) Class.forName(name.trim()).newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return plugIns;
    }
}
