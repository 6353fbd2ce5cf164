package unnamed

/**
 * Parses the string as a [Int] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
fun String.toIntOrNull(): Int? = toIntOrNull(10)

/**
 * Parses the string as an [Int] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
fun String.toIntOrNull(radix: Int): Int? {
    checkRadix(radix)

    val length = this.length
    if (length == 0) return null

    var index = 0
    val negative: Int
    val limit: Int
    val firstChar = this[0]
    // Any leading character below '0' must be a sign. A lone "-" or "+" is rejected.
    if (firstChar < '0') {
        index++
        if (length == 1) return null
        if (firstChar == '-') {
            limit = Int.MIN_VALUE
            negative = 1
        } else if (firstChar == '+') {
            limit = -Int.MAX_VALUE
            negative = 0
        } else return null
    } else {
        limit = -Int.MAX_VALUE
        negative = 0
    }
    // The value is accumulated as a negative number so that MIN_VALUE fits.
    val limitForMaxRadix = limit / Character.MAX_RADIX
    var limitBeforeMul = limitForMaxRadix
    var result = 0
    while (index < length) {
        val digit = digitOf(this[index], radix)
        if (digit < 0) return null
        if (result < limitBeforeMul) {
            if (limitBeforeMul == limitForMaxRadix) {
                limitBeforeMul = limit / radix
                if (result < limitBeforeMul) {
                    return null
                }
            } else {
                return null
            }
        }

        result *= radix
        // This tests result - digit < limit without overflowing. For "2147483648", the last step
        // gives -2147483640 < -2147483647 + 8, so it returns null. "-2147483648" passes because
        // its limit is MIN_VALUE.
        if (result < limit + digit) return null
        result -= digit
        index++
    }
    // A '-' sign keeps the negative result. Otherwise it is negated, and the limit keeps that
    // within MAX_VALUE.
    return if (negative == 1) result else -result
}

/**
 * Parses the string as a [Long] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
fun String.toLongOrNull(): Long? = toLongOrNull(10)

/**
 * Parses the string as a [Long] number and returns the result
 * or `null` if the string is not a valid representation of a number.
 */
fun String.toLongOrNull(radix: Int): Long? {
    checkRadix(radix)

    val length = this.length
    if (length == 0) return null

    var index = 0
    val negative: Int
    val limit: Long
    val firstChar = this[0]
    if (firstChar < '0') {
        index++
        if (length == 1) return null
        if (firstChar == '-') {
            limit = Long.MIN_VALUE
            negative = 1
        } else if (firstChar == '+') {
            limit = -Long.MAX_VALUE
            negative = 0
        } else return null
    } else {
        limit = -Long.MAX_VALUE
        negative = 0
    }
    // The value is accumulated as a negative number so that MIN_VALUE fits.
    val limitForMaxRadix = limit / Character.MAX_RADIX
    var limitBeforeMul = limitForMaxRadix
    var result = 0L
    while (index < length) {
        val digit = digitOf(this[index], radix)
        if (digit < 0) return null
        if (result < limitBeforeMul) {
            if (limitBeforeMul == limitForMaxRadix) {
                limitBeforeMul = limit / radix
                if (result < limitBeforeMul) {
                    return null
                }
            } else {
                return null
            }
        }

        result *= radix
        // Overflow check written so the subtraction itself cannot overflow.
        if (result < limit + digit) return null
        result -= digit
        index++
    }
    return if (negative == 1) result else -result
}

/** Gives [radix] back when it is 2 to 36, and throws otherwise. */
fun checkRadix(radix: Int): Int {
    if (radix !in Character.MIN_RADIX..Character.MAX_RADIX) {
        throw IllegalArgumentException("radix $radix was not in valid range ${Character.MIN_RADIX}..${Character.MAX_RADIX}")
    }
    return radix
}

/** The value of [char] as a digit of [radix], or -1. */
fun digitOf(char: Char, radix: Int): Int = Character.digit(char.code, radix)
