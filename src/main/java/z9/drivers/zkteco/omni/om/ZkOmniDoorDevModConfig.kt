package z9.drivers.zkteco.omni.om

import z9.om.cred.bio.BioTechnology
import z9.om.dev.DevModConfig
import z9.om.dev.DevModConfigType
import z9.om.dev.types.Door

/**
 * The Omni door's model settings, stored serialized with the door: which biometric a "bio only"
 * door mode means.
 */
class ZkOmniDoorDevModConfig(@Suppress("UNUSED_PARAMETER") door: Door) : DevModConfig(DevModConfigType.DOOR_ZK_OMNI) {

    companion object {
        private const val serialVersionUID = 1L
    }

    var bioOnlyTechnology: BioTechnology? = null
}
