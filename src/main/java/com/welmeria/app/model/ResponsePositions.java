package com.welmeria.app.model;

/**
 * Reply to a positions upload; no field of it is read.
 */
public class ResponsePositions {
}
