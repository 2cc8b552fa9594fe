/*
 * Shows one RTCWView as the whole content of the activity and passes the activity's pause and
 * resume on to that view, so rendering stops and restarts with it.
 */
package com.welveria.rtcw4a;

import android.app.Activity;
import android.os.Bundle;

public class RTCWActivity extends Activity {

    RTCWView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new RTCWView(this);
        setContentView(view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
    }
}
