/*
 * Holds the message reported when the activity ID is empty.
 */
package tv.ixtavik.commentlib;

public class MDExceptionConstant {
    public static String ACTIVITY_ID_ILLEGAL = "频道ID不合法";
}
