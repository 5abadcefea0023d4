/*
 * Extends a_2 without adding members; SingletonProvider implements it and keeps one as its
 * factory.
 */
package app.di.scoped;

import f9.a_2;

public interface Provider2 extends a_2 {}
