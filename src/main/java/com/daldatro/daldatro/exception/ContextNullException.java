/*
 * An unchecked exception with no members beyond those it inherits from RuntimeException.
 */
package com.daldatro.daldatro.exception;

public class ContextNullException extends RuntimeException {

}
