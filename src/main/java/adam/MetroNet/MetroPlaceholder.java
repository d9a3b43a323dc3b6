/*
 * Declares an empty public class with no fields or methods.
 */
package adam.MetroNet;

public class MetroPlaceholder {

}
