package amf

/**
 * The AMF0 type markers of the values this package builds.
 */
enum class AmfType(val code: Byte) {
    STRING(0x02),
    UNDEFINED(0x06),
    OBJECT_END(0x09),
    STRICT_ARRAY(0x0A),
    LONG_STRING(0x0C),
    UNSUPPORTED(0x0D),
    XML_DOCUMENT(0x0F)
}
