/*
 * A static holder for the activity ID and account key, both empty until set; destroy resets both
 * and also drops the activity manager singleton.
 */
package tv.ixtavik.commentlib;

public class MDConfig {

    /**
     * Read by MDActivityManager only when its singleton is constructed.
     */
    private static String activityId = "";
    private static String accountKey = "";

    public static String getActivityId() {
        return activityId;
    }

    public static void setActivityId(String activityId) {
        MDConfig.activityId = activityId;
    }

    public static void setAccountKey(String accountKey) {
        MDConfig.accountKey = accountKey;
    }

    public static String getAccountKey() {
        return accountKey;
    }

    public static void destroy() {
        activityId = "";
        accountKey = "";
        MDActivityManager.getInstance().destroy();
    }

}
