package com.dalnetra.app

/**
 * The app's small JSON reader and writer (no Android dependencies).
 * Objects are insertion-ordered maps, arrays lists, numbers Doubles.
 */
object MiniJson {

    /**
     * Parses [text]; malformed text throws IllegalArgumentException. Text that ends while a
     * string, array or object is open is closed there (an open string keeps what it read), so a
     * cut-off model reply still parses. Blank text is no value: null.
     */
    fun parse(text: String): Any? {
        if (text.isBlank()) return null
        val p = Parser(text)
        val v = p.value()
        p.ws()
        if (!p.end()) p.fail()
        return v
    }

    /** The value as an object, or an empty map when it is not one. */
    @Suppress("UNCHECKED_CAST")
    fun obj(x: Any?): Map<String, Any?> = x as? Map<String, Any?> ?: emptyMap()

    /** The value as an array, or an empty list when it is not one. */
    fun arr(x: Any?): List<Any?> = x as? List<Any?> ?: emptyList()

    /** The value as a string, or null when it is not one. */
    fun str(x: Any?): String? = x as? String

    /** The value as a number, or 0.0 when it is not one. */
    fun num(x: Any?): Double = (x as? Number)?.toDouble() ?: 0.0

    /** JSON text of maps, lists, strings, numbers, booleans and null. */
    fun write(v: Any?): String = when (v) {
        null -> "null"
        is String -> quote(v)
        is Boolean -> v.toString()
        // Whole numbers, such as a Long time stamp, come out without a fraction.
        is Double, is Float -> (v as Number).toDouble().let { d ->
            if (d % 1.0 == 0.0 && Math.abs(d) < 1e15) d.toLong().toString() else d.toString()
        }
        is Number -> v.toLong().toString()
        is Map<*, *> ->
            v.entries.joinToString(",", "{", "}") { quote(it.key.toString()) + ":" + write(it.value) }
        is Iterable<*> -> v.joinToString(",", "[", "]") { write(it) }
        else -> quote(v.toString())
    }

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
        }
        append('"')
    }

    private class Parser(val s: String) {
        var i = 0

        fun end() = i >= s.length
        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun fail(): Nothing = throw IllegalArgumentException("Malformed JSON at $i")

        fun value(): Any? {
            ws()
            if (end()) fail()
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> num()
            }
        }

        fun word(w: String, v: Any?): Any? = if (s.startsWith(w, i)) v.also { i += w.length } else fail()

        fun num(): Double {
            val from = i
            while (i < s.length && s[i] in "+-.eE0123456789") i++
            if (i == from) fail()
            return s.substring(from, i).toDoubleOrNull() ?: fail()
        }

        fun str(): String {
            val sb = StringBuilder()
            i++ // opening quote
            while (i < s.length) {
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (end()) break
                        when (val e = s[i++]) {
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'u' -> {
                                if (i + 4 > s.length) { i = s.length; break }
                                sb.append(s.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: fail())
                                i += 4
                            }
                            '"', '\\', '/' -> sb.append(e)
                            else -> fail()
                        }
                    }
                    else -> sb.append(c)
                }
            }
            return sb.toString() // cut off inside the string
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            while (true) {
                ws()
                if (end()) return m
                if (s[i] == '}') { i++; return m }
                if (m.isNotEmpty()) { if (s[i] != ',') fail(); i++; ws(); if (end()) return m }
                if (s[i] != '"') fail()
                val k = str()
                ws()
                if (end()) return m
                if (s[i++] != ':') fail()
                ws()
                if (end()) return m
                m[k] = value()
            }
        }

        fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            while (true) {
                ws()
                if (end()) return l
                if (s[i] == ']') { i++; return l }
                if (l.isNotEmpty()) { if (s[i] != ',') fail(); i++; ws(); if (end()) return l }
                l.add(value())
            }
        }
    }
}
