/*
 * Receives the user's answer to a permission request, one grant result per permission.
 */
package org.galvivo.foundation.apphost;

public interface PermissionsResultListener extends ActivityListener
{
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
