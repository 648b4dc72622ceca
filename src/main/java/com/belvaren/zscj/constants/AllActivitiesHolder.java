/*
 * Keeps a static list of activities so they can all be finished at once; callers register and
 * unregister them themselves.
 */
package com.belvaren.zscj.constants;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存所有存活的Activity，以便一次全部关闭
 */
public class AllActivitiesHolder {

    private static final List<Activity> sActivities = new ArrayList<>();

    public static void addAct(Activity act) {
        sActivities.add(act);
    }

    public static void removeAct(Activity act) {
        sActivities.remove(act);
    }

    /**
     * 关闭当前登记的所有Activity；之后才创建的Activity不受影响
     */
    public static void finishAllAct() {
        // Iterates over a copy, so a removeAct made during the loop does not change the list being
        // walked.
        for (Activity act : new ArrayList<>(sActivities)) {
            act.finish();
        }
    }
}
