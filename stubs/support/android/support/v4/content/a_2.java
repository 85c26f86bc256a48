/*
 * Stand-in for the support library's ContextCompat under the short name that the app's code
 * imports: startForegroundService and checkSelfPermission come from the served ContextCompat.
 */
package android.support.v4.content;

public class a_2 extends ContextCompat {
}
