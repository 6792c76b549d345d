package org.galvivo.foundation.apphost;

/**
 * A listener that ProxyActivity keeps for one request code until its answer comes.
 */
public interface ActivityListener
{
}
