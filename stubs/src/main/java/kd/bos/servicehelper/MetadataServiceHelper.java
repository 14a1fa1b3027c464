/*
 * Stand-in for the platform's metadata service: the form types of the stand-in metadata.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.FormMetadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return FormMetadata.getType(entityName);
    }
}
