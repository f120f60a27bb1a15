package amf

/**
 * Value handling comes from AmfLongString, and this class only sets the type.
 */
class AmfXmlDocument(value: String = "") : AmfLongString(value) {
    override fun type(): AmfType {
        return AmfType.XML_DOCUMENT
    }

    override fun toString(): String {
        return "AmfXmlDocument value: $value"
    }
}
