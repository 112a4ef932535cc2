/*
 * Keeps one DoorState per door unid in a distributed cache under an "omni:doorState:" key. Reads
 * cast the cached value, and when it cannot be read as a DoorState they delete that entry and
 * report a miss. put always writes, while update writes only if the entry is still present and
 * shares this object's lock with remove.
 */
package z9.drivers.zkteco.omni

import java.io.InvalidClassException

import z9.drivers.redis.DistributedCache

class DoorStatesBackingStoreImpl_DistributedCache(
    private val distributedCache: DistributedCache,
) : DoorStatesBackingStore {

    private val keyPrefix = "omni:"

    /**
     * For doorUnid 42 the key is "omni:doorState:42".
     */
    private fun key(doorUnid: Int): String = keyPrefix + "doorState:" + doorUnid

    override fun get(doorUnid: Int): DoorState? {
        val key = key(doorUnid)
        return try {
            val result = distributedCache.get(key) as DoorState?
            if (logger.isDebugEnabled) {
                if (result == null)
                    logger.debug("get: " + key + ": miss")
                else
                    logger.debug("get: " + key + ": hit")
            }
            result
        } catch (e: InvalidClassException) {
            // An entry that cannot be read is deleted, so later reads miss instead of failing
            // again.
            logger.error("get: " + key + ": " + e)
            logger.warn("Removing invalid class from cache: " + key)
            distributedCache.remove(key)
            null
        } catch (e: ClassCastException) {
            logger.error("get: " + key + ": " + e)
            logger.warn("Removing invalid class from cache: " + key)
            distributedCache.remove(key)
            null
        }
    }

    override fun put(doorState: DoorState) {
        val key = key(doorState.doorUnid)
        // This write is unconditional, unlike update, so put recreates an entry after a remove.
        distributedCache.set(key, doorState)
        logger.info("put: " + key)
    }

    // Synchronized with remove, so no remove runs between the existence check and the set.
    @Synchronized
    override fun update(doorState: DoorState) {
        val key = key(doorState.doorUnid)
        // Only write back if the entry still exists; a concurrent remove wins.
        if (distributedCache.get(key) == null) {
            logger.info("update: " + key + ": removed meanwhile, not written back")
            return
        }
        distributedCache.set(key, doorState)
        if (logger.isDebugEnabled) logger.debug("update: " + key)
    }

    override fun contains(doorUnid: Int): Boolean {
        // Goes through get, so an unreadable entry is also removed here and counted as absent.
        return get(doorUnid) != null
    }

    @Synchronized
    override fun remove(doorUnid: Int) {
        val key = key(doorUnid)
        distributedCache.remove(key)
    }
}
