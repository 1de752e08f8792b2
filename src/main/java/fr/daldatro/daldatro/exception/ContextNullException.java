/*
 * Defines an unchecked exception with no state of its own, carrying only what RuntimeException
 * provides.
 */
package fr.daldatro.daldatro.exception;

public class ContextNullException extends RuntimeException {
}
