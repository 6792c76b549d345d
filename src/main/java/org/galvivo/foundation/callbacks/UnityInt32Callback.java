package org.galvivo.foundation.callbacks;

/**
 * Implemented on the Unity side; AppHost.invokeUnityCallback calls it on the Unity thread.
 */
public interface UnityInt32Callback
{
    /**
     * A Java int, the same 32 bits as a C# int.
     */
    void onComplete(int value);
}
