package com.welmeria.app.util;

/**
 * A queue of tutorial overlays; GroupDetailNewActivity declares one and shows its tutorial through
 * CustomFancyShowcase, which steps through its own views.
 */
public class TutoViewQueue {
}
