/*
 * Stand-in for the platform's database access: rising ids from the in-memory store.
 */
package kd.bos.db;

import kd.bos.host.DataStore;

public class DB {
    public static long genGlobalLongId() {
        return DataStore.newId();
    }
}
