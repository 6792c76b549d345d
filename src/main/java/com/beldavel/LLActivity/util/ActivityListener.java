package com.beldavel.LLActivity.util;

/**
 * The same listener as LLInterfaces.ILLActivityListener, under the name some managers use.
 */
public interface ActivityListener extends LLInterfaces.ILLActivityListener
{
}
