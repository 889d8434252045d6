/*
 * Declares a class with no members and no state.
 */
package app.bear.reader.common.login;

public class LoginHelper {
}
