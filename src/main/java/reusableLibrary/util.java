/*
 * Declares an empty class with no fields or methods.
 */
package reusableLibrary;

public class util {
}
