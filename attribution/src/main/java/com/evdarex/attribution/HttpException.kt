package com.evdarex.attribution

/**
 * Thrown for any other unsuccessful reply of the backend, carrying its HTTP status code.
 */
class HttpException(val statusCode: Int) : Exception("HTTP $statusCode")
