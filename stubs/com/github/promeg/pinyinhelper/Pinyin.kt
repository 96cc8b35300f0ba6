// Stand-in for TinyPinyin (com.github.promeg:tinypinyin, com.github.promeg.pinyinhelper.Pinyin), which no
// registry here serves. Own code written from the app's callers: only Pinyin.toPinyin(char). It hands on to
// pinyin4j (com.belerweb:pinyin4j): a Han character gives its first reading in capitals without tone
// ("ü" as "V", as TinyPinyin writes it); any other character gives itself.
package com.github.promeg.pinyinhelper

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

object Pinyin {
    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.UPPERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    @JvmStatic
    fun toPinyin(c: Char): String = PinyinHelper.toHanyuPinyinStringArray(c, format)?.firstOrNull() ?: c.toString()
}
