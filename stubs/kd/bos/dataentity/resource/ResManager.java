/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.dataentity.resource;

/** Plain resource lookup: the text given is the text returned. */
public class ResManager {

    /**
     * Returns the given text and ignores resourceId, project and args; the platform looks the text
     * up by resource for the current language.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
