package com.beldavel.LLActivity.util;

import android.content.Intent;

public class LLInterfaces
{
    /**
     * Lifecycle events of LLActivity, handed to every handler added with LLActivity.AddHandler.
     */
    public interface ILLActivityListener
    {
        /**
         * Return true if the result was taken. LLActivity still calls every handler.
         */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        void onResume();

        void onPause();

        void onStop();

        void onDestroy();
    }
}
