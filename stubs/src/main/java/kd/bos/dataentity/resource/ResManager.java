/*
 * Stand-in for the platform's resource manager: gives back the text, formatted with the arguments
 * when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
