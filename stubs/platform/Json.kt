// Stand-in for the app's platform server, which cannot be had: the small JSON writer and reader its
// replies and the app's JSON posts and websocket messages go through (org.json is Android's here).
package platform

object Json {
    /** Writes maps, lists, strings, numbers, booleans and null as JSON text. */
    fun write(v: Any?): String = StringBuilder().also { put(it, v) }.toString()

    private fun put(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { i, e -> if (i > 0) sb.append(','); putString(sb, e.key.toString()); sb.append(':'); put(sb, e.value) }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { i, e -> if (i > 0) sb.append(','); put(sb, e) }
                sb.append(']')
            }
            is Number, is Boolean -> sb.append(v.toString())
            else -> putString(sb, v.toString())
        }
    }

    private fun putString(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    /** Reads JSON text into maps, lists, strings, numbers (Long or Double), booleans and null. */
    fun parse(text: String): Any? {
        val r = Reader(text)
        val v = r.value()
        r.ws()
        require(r.i == text.length) { "trailing text at ${r.i}" }
        return v
    }

    /** The object at the top of [text], with every value as its text (null for null). */
    fun parseObject(text: String): Map<String, String?> =
        (parse(text) as? Map<*, *> ?: throw IllegalArgumentException("not a JSON object"))
            .entries.associate { it.key.toString() to it.value?.toString() }

    private class Reader(val s: String) {
        var i = 0
        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun value(): Any? {
            ws()
            require(i < s.length) { "unexpected end" }
            return when (s[i]) {
                '{' -> {
                    i++; val m = LinkedHashMap<String, Any?>(); ws()
                    if (s[i] == '}') { i++; return m }
                    while (true) {
                        ws(); val k = string(); ws(); expect(':'); m[k] = value(); ws()
                        if (s[i] == ',') i++ else { expect('}'); return m }
                    }
                    @Suppress("UNREACHABLE_CODE") m
                }
                '[' -> {
                    i++; val l = ArrayList<Any?>(); ws()
                    if (s[i] == ']') { i++; return l }
                    while (true) {
                        l.add(value()); ws()
                        if (s[i] == ',') i++ else { expect(']'); return l }
                    }
                    @Suppress("UNREACHABLE_CODE") l
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> {
                    val st = i
                    while (i < s.length && s[i] in "+-0123456789.eE") i++
                    val t = s.substring(st, i)
                    require(t.isNotEmpty()) { "unexpected '${s[st]}' at $st" }
                    t.toLongOrNull() ?: t.toDouble()
                }
            }
        }
        fun expect(c: Char) { require(i < s.length && s[i] == c) { "expected '$c' at $i" }; i++ }
        fun word(w: String, v: Any?): Any? { require(s.startsWith(w, i)) { "bad word at $i" }; i += w.length; return v }
        fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                require(i < s.length) { "unterminated string" }
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        when (val e = s[i++]) {
                            'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                            'n' -> sb.append('\n'); 'r' -> sb.append('\r'); 't' -> sb.append('\t')
                            'b' -> sb.append('\b'); 'f' -> sb.append('\u000c')
                            else -> sb.append(e)
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }
    }
}
