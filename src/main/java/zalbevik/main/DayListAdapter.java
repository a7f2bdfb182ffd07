/*
 * Declares a class with no fields or methods, so it holds no state.
 */
package zalbevik.main;

public class DayListAdapter {

}
