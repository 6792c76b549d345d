package com.beldavel.LLActivity.util;

import android.content.Intent;

/**
 * Empty handlers, so a manager overrides only the events it needs; results are left unhandled.
 */
public class ActivityListenerImpl implements ActivityListener
{
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // false means the result was not taken here. A subclass that takes one returns true.
        return false;
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void onDestroy()
    {
    }
}
