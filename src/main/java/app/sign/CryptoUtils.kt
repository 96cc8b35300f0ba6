/*
 * Collects stateless helpers: Bouncy Castle digests chosen by name, SM4 block processing with
 * PKCS7-style padding, NO_WRAP Base64, input validators, random generators and lookup of the app's
 * signing certificate. No fields are kept; digest backs sha256, base64Encode backs the top-level
 * encodeBase64Utf8 helpers, and both base64Decode forms share one body.
 */
package app.sign

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.digests.MD5Digest
import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.crypto.engines.SM4Engine
import org.bouncycastle.crypto.params.KeyParameter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Random
import java.util.regex.Pattern

/**
 * 一些通用的加解密算法
 */
internal object CryptoUtils {
    /**
     * 生成随机字符串
     */
    fun randomString(
        len: Int,
        seed: Long = System.currentTimeMillis(),
        isNumber: Boolean = false
    ): String {
        // 随机生成字符
        val chars = (
                if (isNumber)
                    "0123456789"
                else
                    "abcdefghijklmnopqrstuvwxyz" +
                            "0123456789" +
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ")

        val b = StringBuilder()
        // Seeding java.util.Random makes the result depend only on seed and len, so equal pairs
        // give equal strings; the default seed is the current millisecond.
        val r = Random(seed)
        repeat(len) {
            b.append(chars[r.nextInt(chars.length)])
        }
        return b.toString()
    }
    /**
     * 获取当前应用的签名
     */
    fun getSignature(context: Context): ByteArray? {
        val packageName: String = context.packageName
        val packageManager: PackageManager = context.packageManager
        // Scans all installed packages with GET_SIGNATURES and returns the first signature of the
        // entry whose name equals this app's; null when no entry matches.
        val packageInfos: List<PackageInfo> = packageManager.getInstalledPackages(
            PackageManager.GET_SIGNATURES
        )
        for (info in packageInfos) {
            if (info.packageName == packageName) {
                return info.signatures[0].toByteArray()
            }
        }
        return null
    }

    /**
     * 按照传入的规格生成摘要信息
     */
    fun digest(
        value: ByteArray,
        algo: String,
    ): ByteArray {
        // Names match case-insensitively, so "sha256" works too; any other name throws before
        // hashing. The output is sized by digestSize: 32 bytes for SM3 and SHA-256, 20 for SHA-1,
        // 16 for MD5.
        val digest = when(algo.uppercase()) {
            "SM3"-> {
                // 使用sm3国密算法办法摘要
                SM3Digest()
            }
            "SHA256"-> {
                // 使用sha256算法办法摘要
                SHA256Digest()
            }
            "SHA1"-> {
                // 使用sha1算法办法摘要
                SHA1Digest()
            }
            "MD5"-> {
                // 使用md5算法办法摘要
                MD5Digest()
            }
            else->{
                throw Exception(" Unknow alg name for \"$algo\" ")
            }
        }
        digest.update(value, 0, value.size)
        val out = ByteArray(digest.digestSize)
        digest.doFinal(out, 0)
        return out
    }
    /**
     * 计算sha256
     */
    fun sha256(value: ByteArray): ByteArray {
        return digest(value, "SHA256")
    }
    /**
     * Runs SM4 over 16-byte blocks with key, each block processed on its own with no chaining.
     * Encryption always appends PKCS7-style padding; decryption removes a valid trailing pad and
     * otherwise returns the output as is.
     */
    @Throws(IOException::class)
    fun sm4Process(value: ByteArray, encrypt: Boolean, key: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        val input = ByteArrayInputStream(value)
        val engine = SM4Engine()
        // SM4算法分组长度为128比特=16个byte
        val b = ByteArray(engine.blockSize)
        val bLen = engine.blockSize
        // 按照PKCS7填充
        val tmpLen = engine.blockSize - value.size % engine.blockSize
        engine.init(encrypt, KeyParameter(key))
        var n = input.read(b)
        // Encryption always ends with a padded block: a whole block of pad values when the
        // length is a multiple of 16.
        var padded = !encrypt
        // While encrypting, padded starts false, so after the last full block one more pass with n
        // forced to 0 writes a block of pure padding; a short final chunk is padded in place and
        // ends the loop. Decryption stops at end of input.
        while (n != -1 || !padded) {
            if (n == -1) n = 0
            if (n < engine.blockSize && n < bLen) {
                padded = true
                for (i in n until bLen) {
                    b[i] = tmpLen.toByte()
                }
            }
            // The input is a copy because b also receives the processed block.
            engine.processBlock(b.copyOfRange(0, bLen), 0, b, 0)
            output.write(b, 0, bLen)
            n = input.read(b)
        }
        // 按照PKCS7取消填充
        val result = output.toByteArray()
        val resultLen = result.size

        // Encryption output keeps its padding; empty decrypted output has no pad byte to inspect.
        if (encrypt || resultLen == 0) {
            return result
        }
        // 获取最后一个填充字节的值
        val padding = result[resultLen - 1].toInt()
        // 检查填充字节的有效性
        if (padding < 1 || padding > 16) {
            // Reached when the last byte is outside 1..16, negative signed values included; the
            // output is kept whole.
            return result.copyOfRange(0, result.size)
        }
        // 检查所有填充字节是否都相同
        var isPaddingValid = true
        // Example: 20 plaintext bytes encrypt to 32; on decryption the last byte is 12, the final
        // 12 bytes all equal 12, and 20 bytes come back. Any mismatch keeps the full output.
        for (i in resultLen - 1 downTo resultLen - padding) {
            if (result[i].toInt() != padding) {
                isPaddingValid = false
                break
            }
        }
        // 移除填充字节
        if (isPaddingValid) {
            return result.copyOfRange(0, result.size - padding)
        }
        return result.copyOfRange(0, result.size)
    }
    /**
     * 判断传入字符串是否为数字类型
     */
    fun isDigitsOnly(string: String) = TextUtils.isDigitsOnly(string)
    /**
     * 密码有效性校验
     */
    fun isPasswordValid(string: String) = string.length >= 6
    /**
     * 手机号有效性校验
     */
    fun isPhoneNumber(string: String) = Pattern.compile(
        "^0?1[3|4|5|6|7|8|9][0-9]\\d{8}$"
    ).matcher(string).matches()
    /**
     * 姓名长度校验
     */
    fun isNameLengthValid(string: String) = string.length in 4..32
    /**
     * 去除最后指定字符
     */
    fun StringBuilder.trimTrailingSeparator(separator: String): String {
        val lastSeparator = this.lastIndexOf(separator)
        if (lastSeparator < 0) {
            return this.toString()
        }
        // Removes the single character at the last index where separator starts, e.g. "a/b/" with
        // "/" becomes "a/b"; with no match the text comes back unchanged.
        return this.replaceRange(lastSeparator..lastSeparator, "")
            .toString()
    }
    /**
     * 将字节数组转换为base64str
     */
    fun base64Encode(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
    /**
     * 将base64string转化为字节数组
     */
    fun String.base64Decode(): ByteArray {
        // Base64.decode throws IllegalArgumentException on malformed text; the message goes to
        // WriteLogTask on an IO coroutine and the caller gets an empty array instead of an
        // exception.
        return try {
            Base64.decode(this, Base64.NO_WRAP)
        } catch (e: Exception) {
            val msg = e.toString()
            GlobalScope.launch(Dispatchers.IO) {
                WriteLogTask(msg)
            }
            "".toByteArray(Charsets.UTF_8)
        }
    }
    /** Call form of [base64Decode] taking the text as an argument. */
    @JvmName("base64DecodeText")
    fun base64Decode(text: String): ByteArray = text.base64Decode()
    /** Whether text contains part. */
    fun containsText(text: String, part: String): Boolean = text.contains(part)
    /**
     * 生成传入范围之间的随机数字
     * @return 随机数字(long)
     */
    fun randomLong(lower: Long, upper: Long): Long {
        // Scales Math.random(), which lies in [0, 1), over upper - lower + 1 values and truncates:
        // lower 1 and upper 6 give [1, 7), so results run 1..6 inclusive.
        return (Math.random() * (upper + 1 - lower) + lower).toLong()
    }
    /**
     * 检查String是否已特定前缀开始
     * @return 是否已特定前缀开始(Boolean)
     */
    fun String.startsWithAll(vararg prefixes: String): Boolean {
        for (prefix in prefixes) {
            if (!this.startsWith(prefix)) {
                return false
            }
        }
        // Every prefix must match, and no prefixes give true: "abc".startsWithAll("a", "ab") is
        // true, while adding "b" makes it false.
        return true
    }
}

/**
 * XORs data with key repeated over its length: out[i] = data[i] xor key[i % key.size]. Null when
 * either array is empty.
 */
fun xorRepeated(data: ByteArray, key: ByteArray): ByteArray? {
    if (data.isEmpty() || key.isEmpty()) {
        return null
    }
    // A 2-byte key over 5 data bytes uses key indices 0, 1, 0, 1, 0.
    return ByteArray(data.size) { i -> (data[i].toInt() xor key[i % key.size].toInt()).toByte() }
}

/** Base64 (NO_WRAP) of the text's UTF-8 bytes, as the platform takes UserPwdHash. */
fun encodeBase64Utf8(text: String): String = CryptoUtils.base64Encode(text.toByteArray(Charsets.UTF_8))

/** Receiver form of [encodeBase64Utf8]. */
@JvmName("encodeBase64Utf8Of")
fun String.encodeBase64Utf8(): String = encodeBase64Utf8(this)
