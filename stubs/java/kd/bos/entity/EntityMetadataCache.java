// Stand-in for the host platform (kd.bos): entity types by entity or form id.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String id) {
        return Metadata.entityType(id);
    }
}
