/*
 * Cleans free text and pulls one query parameter's raw value out of a URL by regex; the value is
 * not percent-decoded and may be empty.
 */
package utils

object StringSanitizer {
    /**
     * Drops control characters and surrounding blanks; nothing left gives null.
     */
    fun sanitize(value: String?): String? =
        value?.filterNot { it.isISOControl() }?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The value of [name] in a query string such as "a=1&b=2", or in a URL's query.
     */
    fun extractParameter(url: String, name: String): String? =
        Regex("(?:^|[?&])${Regex.escape(name)}=([^&#]*)").find(url)?.groupValues?.get(1)
}

fun String?.sanitize() = StringSanitizer.sanitize(this)
