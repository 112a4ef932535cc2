package z9.drivers.zkteco.omni

/**
 * A DATA command: `C:<id>:DATA <operation> <table>\t<record>`, or, for QUERY (table position
 * holding `tablename=...,fielddesc=*,filter=*`, empty record), `C:<id>:DATA QUERY <query>`.
 */
class TableRecordCommand(
    val commandId: Int,
    val operation: String,
    val tableName: String,
    val record: String
) {
    fun toCommandString(): String =
        "C:$commandId:DATA $operation $tableName" + (if (record.isEmpty()) "" else "\t$record")

    override fun toString(): String = toCommandString()
}
