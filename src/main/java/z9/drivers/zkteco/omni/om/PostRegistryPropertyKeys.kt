/*
 * Constant property key strings for device registry values: device name, serial number, firmware
 * version, machine time zone, daylight saving, date format, time anti-passback, multi-card and
 * first-card door opening, and multi-biometric data, photo and version support.
 */
package z9.drivers.zkteco.omni.om

object PostRegistryPropertyKeys {
    /**
     * Each value is the key's exact text; three keys (device name, serial number, time
     * anti-passback) begin with a tilde and the others don't.
     */
    const val DEVICE_NAME = "~DeviceName"
    const val SERIAL_NUMBER = "~SerialNumber"
    const val FIRMWARE_VERSION = "FirmVer"
    const val MACHINE_TZ = "MachineTZ"
    const val MACHINE_TZ_FUN_ON = "MachineTZFunOn"
    const val DAYLIGHT_SAVINGS_TIME_ON = "DaylightSavingTimeOn"
    const val DAYLIGHT_SAVINGS_MODE = "DLSTMode"
    const val DATE_FORMAT_FUNCTION_ON = "DateFmtFunOn"
    const val TIME_APB_FUN_ON = "~TimeAPBFunOn"
    const val DOOR1_IN_TIME_APB = "Door1InTimeAPB"
    const val MUL_CARD_USER_FUN_ON = "MulCardUserFunOn"
    const val DOOR1_MULTI_CARD_OPEN_DOOR = "Door1MultiCardOpenDoor"
    const val DOOR1_MULTI_CARD_INTER_TIME = "Door1MultiCardInterTime"
    const val MULTI_BIO_DATA_SUPPORT = "MultiBioDataSupport"
    const val MULTI_BIO_PHOTO_SUPPORT = "MultiBioPhotoSupport"
    const val MULTI_BIO_VERSION = "MultiBioVersion"
    const val DOOR1_FIRST_CARD_OPEN_DOOR = "Door1FirstCardOpenDoor"
}
