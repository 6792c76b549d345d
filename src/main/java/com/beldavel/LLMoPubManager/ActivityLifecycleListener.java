/*
 * Forwards the host activity's pause, resume, stop and destroy events to the MoPub SDK, always
 * passing the activity from MoPubUtils.getMainActivity(). It consumes no activity results, so
 * onActivityResult reports false.
 */
package com.beldavel.LLMoPubManager;

import android.content.Intent;

import com.beldavel.LLActivity.util.ActivityListener;
import com.mopub.common.MoPub;

class ActivityLifecycleListener implements ActivityListener {

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
    @Override
    public void onPause() {
        MoPub.onPause(MoPubUtils.getMainActivity());
    }
    @Override
    public void onResume() {
        MoPub.onResume(MoPubUtils.getMainActivity());
    }
    @Override
    public void onStop() { MoPub.onStop(MoPubUtils.getMainActivity()); }
    @Override
    public void onDestroy() {
        MoPub.onDestroy(MoPubUtils.getMainActivity());
    }
}
