// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: gives back the text itself.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
