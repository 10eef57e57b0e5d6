/*
 * Declares an empty, module-internal interface with no members that implementers must provide.
 */
package com.evdarex.attribution

internal interface DisabledNetworkClient
