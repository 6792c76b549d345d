/*
 * Receives the answer to an activity that the proxy started for a result.
 */
package org.galvivo.foundation.apphost;

import android.content.Intent;

public interface ActivityResultListener extends ActivityListener
{
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
