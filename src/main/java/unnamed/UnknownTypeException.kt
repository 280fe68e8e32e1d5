/*
 * Unchecked exception that AuthProviderFactory throws for an unsupported DatabaseType.
 */
package unnamed

class UnknownTypeException : RuntimeException()
