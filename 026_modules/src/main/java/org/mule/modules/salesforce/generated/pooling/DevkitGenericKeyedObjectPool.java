package org.mule.modules.salesforce.generated.pooling;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.mule.config.PoolingProfile;

/**
 * Keyed pool of connectors, sized by the config's pooling profile (the pool defaults without one).
 */
public class DevkitGenericKeyedObjectPool extends GenericKeyedObjectPool {

    public DevkitGenericKeyedObjectPool(KeyedPoolableObjectFactory factory, PoolingProfile poolingProfile) {
        super(factory);
        if (poolingProfile != null) {
            setMaxActive(poolingProfile.getMaxActive());
            setMaxIdle(poolingProfile.getMaxIdle());
            setMaxWait(poolingProfile.getMaxWait());
            setWhenExhaustedAction((byte) poolingProfile.getExhaustedAction());
            setMinEvictableIdleTimeMillis(poolingProfile.getMinEvictionMillis());
            setTimeBetweenEvictionRunsMillis(poolingProfile.getEvictionCheckIntervalMillis());
        }
    }
}
