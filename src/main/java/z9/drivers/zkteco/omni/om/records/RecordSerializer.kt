package z9.drivers.zkteco.omni.om.records

import java.lang.reflect.Field
import java.lang.reflect.Modifier

/** Wire name of a record field when it is not the property name with its first letter capitalized. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class WireName(val value: String)

/** The record's fields in declaration order (the JVM keeps the order of the primary constructor). */
internal fun recordFields(c: Class<*>): List<Field> =
    c.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.onEach { it.isAccessible = true }

internal fun wireName(f: Field): String =
    f.getAnnotation(WireName::class.java)?.value ?: f.name.replaceFirstChar { it.uppercaseChar() }

/**
 * Writes a record as `Field1=Value1\tField2=Value2...` in declaration order. A null is written as
 * an empty value, or left out when [omitNulls] is set.
 */
class RecordSerializer(val omitNulls: Boolean = false) {

    fun serialize(o: Any): String =
        recordFields(o.javaClass).mapNotNull { f ->
            val v = f.get(o)
            if (v == null && omitNulls) null else "${wireName(f)}=${v ?: ""}"
        }.joinToString("\t")
}
