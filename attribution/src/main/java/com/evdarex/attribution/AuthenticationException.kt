package com.evdarex.attribution

/**
 * Thrown when the backend rejects the API key (HTTP 401 or 403); the SDK disables itself.
 */
class AuthenticationException(val statusCode: Int) :
    Exception("Authentication failed (HTTP $statusCode)")
