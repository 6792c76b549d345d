/*
 * Handles a click for the enclosing video view by tagging its campaign with the clicked view's
 * kind, then routing it either as a "video_play_click" event or through a separate path.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.BaseClickListener;

final class MBridgeVideoView$12$1 extends BaseClickListener {
    /**
     * Enclosing listener, through which the video view and its campaign are reached.
     */
    final MBridgeVideoView$12 this$1;

    MBridgeVideoView$12$1(MBridgeVideoView$12 videoView_12) {
        this.this$1 = videoView_12;
    }

    @Override
    protected final void onViewClick(View view) {
        // Text views report click source 1, every other view reports 2
        if (view instanceof TextView) {
            this.this$1.this$0.campaignEx.setTriggerClickSource(1);
        } else {
            this.this$1.this$0.campaignEx.setTriggerClickSource(2);
        }
        // Reward template mode 902 takes its own click path
        if (this.this$1.this$0.campaignEx.getRewardTemplateMode() == null || this.this$1.this$0.campaignEx.getRewardTemplateMode().f() != 902) {
            // A null template mode also lands here, so it is handled like any mode other than 902.
            MBridgeVideoView.access$38000(this.this$1.this$0, "video_play_click");
        } else {
            MBridgeVideoView.access$37900(this.this$1.this$0);
        }
    }
}
