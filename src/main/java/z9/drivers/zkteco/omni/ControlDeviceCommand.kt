package z9.drivers.zkteco.omni

import java.io.Serializable

/** `C:<id>:CONTROL DEVICE <param>`, e.g. 01010105 (unlock door 1 for 5 s) or 03000000 (reboot). */
data class ControlDeviceCommand(var commandId: Int, val param: String) : Serializable {

    fun toCommandString(): String = "C:$commandId:CONTROL DEVICE $param"

    companion object {
        private const val serialVersionUID = 1L
    }
}
