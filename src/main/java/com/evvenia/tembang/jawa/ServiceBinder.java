/*
 * Binder for in-process binding that returns the object it was built with; a client casts it to
 * the interface it expects, as the harness does with AudioCacheHost.
 */
package com.evvenia.tembang.jawa;

import android.os.Binder;

/**
 * Local service binder
 *
 * Hands the bound service to its client.
 *
 */

public class ServiceBinder<T> extends Binder
{
    // the bound service
    private final T service;

    /**
     * Service binder constructor
     * @param service T The bound service
     */
    public ServiceBinder(T service)
    {
        this.service = service;
    }

    /**
     * Get the bound service
     * @return T
     */
    public T getService()
    {
        return service;
    }
}
