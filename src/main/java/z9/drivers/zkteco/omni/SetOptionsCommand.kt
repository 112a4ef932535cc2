package z9.drivers.zkteco.omni

import java.io.Serializable

/** `C:<id>:SET OPTIONS <key>=<value>,...`; the id is set when the command is sent. */
data class SetOptionsCommand(var commandId: Int, val param: String) : Serializable {

    fun toCommandString(): String = "C:$commandId:SET OPTIONS $param"

    companion object {
        private const val serialVersionUID = 1L
    }
}
