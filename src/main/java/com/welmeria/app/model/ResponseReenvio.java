package com.welmeria.app.model;

/**
 * Reply to a resend or delete; no field of it is read.
 */
public class ResponseReenvio {
}
