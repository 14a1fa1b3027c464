/*
 * Stand-in for the platform's metadata cache: the form types read from metadata/<formid>.json.
 */
package kd.bos.entity;

import kd.bos.host.FormMetadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return FormMetadata.getType(entityName);
    }
}
