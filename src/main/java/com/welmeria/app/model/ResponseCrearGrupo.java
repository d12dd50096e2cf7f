package com.welmeria.app.model;

/**
 * The group created or renamed.
 */
public class ResponseCrearGrupo extends Group {
}
