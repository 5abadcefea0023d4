/*
 * Supplies an AppServices instance through a single no-argument get method.
 */
package compat;

public interface Provider2 {
    AppServices get();
}
