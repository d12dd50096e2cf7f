package com.welmeria.app.model;

/**
 * Reply to "let this user see me"; no field of it is read.
 */
public class ResponseVisibility {
}
