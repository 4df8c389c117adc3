package app.dialer

import java.security.SecureRandom
import java.util.Locale

object PasswordAlphabet {
    @JvmField
    val upperCase = "abcdefghijklmnopqrstuvwxyz".uppercase(Locale.ENGLISH)
    /**
     * Holds 80 characters: 26 lowercase, 26 uppercase, 10 digits and 18 symbols; the backslash
     * only escapes the dollar sign.
     */
    @JvmField
    val charset = buildString {
        append("abcdefghijklmnopqrstuvwxyz")
        append(upperCase)
        append("0123456789")
        append("!@#\$%&*(){}_+-=[]?")
    }
    // Characters of the charset in a random order, fixed for the life of the process.
    val shuffledLetters: String = charset.toCharArray()
        .toMutableList()
        .apply { shuffle() }
        .joinToString("")
    @JvmField
    val random = SecureRandom()

    val shuffled: String = shuffledLetters
}
