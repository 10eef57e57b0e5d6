package com.evdarex.attribution

/**
 * Marks hidden API meant for wrapper SDKs, not part of the documented public surface.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class InternalAppstackApi
