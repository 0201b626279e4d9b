/*
 * Abstract Runnable with no added members, used as the action type for dialog buttons.
 */
package com.solmemex.calltimer.model;

public abstract class RunnableAction implements Runnable {
}
