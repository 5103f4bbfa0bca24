package com.obsatec.android.core.exceptions

/** Thrown when the files asked for need more space than the download folder has free. */
class FreeSpaceException(message: String? = null) : Exception(message)
