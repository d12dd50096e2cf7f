package com.welmeria.app.model;

/**
 * An entry of a pick list (ListDialog): an id, the name shown, and two free extras.
 */
public interface ObjetoFilter {

    String id();

    String nombre();

    String extra1();

    String extra2();
}
