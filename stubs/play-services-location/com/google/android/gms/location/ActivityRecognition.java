// Stand-in for Google Play services location, whose clients need the Google Play services app:
// only the members the SDK calls, written for this project.
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
