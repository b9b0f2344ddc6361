package br.com.pelnemex.trancentrar.core.validation

/**
 * Bounds used by input validation, kept in one place.
 */
object Limits {
    /**
     * Both age bounds are inclusive, since Validation checks them with ranges.
     */
    const val MINIMUM_AGE = 18
    const val MAXIMUM_AGE = 99

    /**
     * The default has to stay within MIN_DISTANCE_KM..MAX_DISTANCE_KM, or profiles that use it
     * fail validation.
     */
    const val DEFAULT_DISTANCE_KM = 50
    const val MIN_DISTANCE_KM = 1
    const val MAX_DISTANCE_KM = 200

    const val DISPLAY_NAME_MAX = 40
    const val PRONOUNS_MAX = 30
    const val BIO_MAX = 500

    const val MESSAGE_MAX = 1_000
    const val REPORT_DETAILS_MAX = 1_000

    /** Password length bounds, measured in characters. */
    const val PASSWORD_MIN = 10
    const val PASSWORD_MAX = 128

    /** Largest accepted photo upload, in bytes. */
    const val PHOTO_MAX_BYTES = 5 * 1024 * 1024

    /**
     * The email length is checked before the pattern is applied.
     */
    const val EMAIL_MAX = 254

    /** The most photographs one person may hold. */
    const val MAX_PHOTOS = 6

    /** The most profiles one page of discovery may hold. */
    const val DISCOVERY_PAGE_MAX = 50
}
