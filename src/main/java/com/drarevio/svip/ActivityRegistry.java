package com.drarevio.svip;

import android.content.Context;

final class ActivityRegistry {
    private ActivityRegistry() {
    }

    /**
     * The title of the activity at index in R.array.activity_000_classes, read from the string
     * "<ClassName>_activity_title". Without one, the application's label.
     */
    static String getTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            int resId = context.getResources().getIdentifier(classNames[activityIndex] + "_activity_title", "string",
                    context.getPackageName());
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
