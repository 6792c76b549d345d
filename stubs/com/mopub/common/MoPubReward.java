// Stand-in for the MoPub SDK's MoPubReward: the reward a completed rewarded video hands to its listener.
package com.mopub.common;

/**
 * Empty here; the real MoPubReward carries a label and an amount.
 */
public class MoPubReward
{
}
