package com.welmeria.app.model;

/**
 * A directions reply; no field of it is read.
 */
public class ResponseDirections {
}
