package com.selvavel.common.spring.concurrent;

import java.util.concurrent.SynchronousQueue;

/**
 * Work queue that holds nothing: a task is handed to a free thread, or the pool starts a new
 * thread, or the rejection policy applies.
 */
public class EmptyQueue extends SynchronousQueue<Runnable> {
}
