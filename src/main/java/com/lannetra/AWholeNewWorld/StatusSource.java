package com.lannetra.AWholeNewWorld;

/**
 * A source of cache status changes (see StatusListener).
 */
public interface StatusSource
{
}
