package com.welmeria.app.model;

import com.welmeria.app.push.PushGroup;

/**
 * A group the user belongs to, as the side menu lists it and the app stores it. It carries what a
 * pushed group carries, under the same JSON names.
 */
public class GroupMenu extends PushGroup {
    private static final long serialVersionUID = 1L;
}
