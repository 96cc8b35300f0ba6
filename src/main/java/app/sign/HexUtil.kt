/*
 * Converts between byte arrays and uppercase hex text, where each byte is always two hex digits.
 */
package app.sign

/** Hex text to and from bytes. */
object HexUtil {
/**
 * 将byte转换为16进制字符串
 */
fun toHexString2(data: ByteArray): String {
    var hexString = ""
    for (datum in data) {
        // Masking with 0xFF turns negative bytes into 0 to 255, so -1 gives "ff" and 10 gives "a",
        // which is then padded to "0a".
        val hex = Integer.toHexString(datum.toInt() and 0xFF)
        hexString += if (hex.length == 1) "0$hex"
        else hex
    }
    return hexString.uppercase()
}

/**
 * 将16进制字符串转换为byte
 */
@Throws(IllegalArgumentException::class)
fun fromHexString(hexString: String): ByteArray {
    // Odd lengths are rejected before parsing, and an empty string gives an empty array.
    if (hexString.length % 2 != 0) {
        throw  IllegalArgumentException()
    }
    val chars = hexString.toCharArray()
    val bytes = ByteArray(hexString.length / 2)
    var index = 0
    var i = 0
    while (i < hexString.length) {
        bytes[index] = ("" + chars[i] + chars[i + 1]).toInt(16).toByte()
        i += 2
        index++
    }
    return bytes
}
}
