/*
 * Wraps one whole light pattern as a list of GuitarLight states.
 */
package com.evtania.confusion.entity;

import java.util.ArrayList;

/**
 * Posted on EventBus with each light pattern of the EQ.
 */
public class EqMessage {
    public ArrayList<GuitarLight> lights;
}
