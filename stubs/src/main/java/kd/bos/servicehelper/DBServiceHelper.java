/*
 * Stand-in for the platform's database service: rising ids from the in-memory store.
 */
package kd.bos.servicehelper;

import kd.bos.host.DataStore;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DataStore.newId();
    }
}
