package com.welmeria.app.model;

/**
 * The private group created between two users.
 */
public class ResponseCrearGroupTwoUsers extends Group {
}
