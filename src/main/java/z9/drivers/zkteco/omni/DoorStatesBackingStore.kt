package z9.drivers.zkteco.omni

/**
 * Where the driver keeps one [DoorState] per door. Implementations may hand out copies, so every
 * change to a door state is written back with [update].
 */
interface DoorStatesBackingStore {
    operator fun get(doorUnid: Int): DoorState?

    fun put(doorState: DoorState)

    fun update(doorState: DoorState)

    fun contains(doorUnid: Int): Boolean

    fun remove(doorUnid: Int)
}
