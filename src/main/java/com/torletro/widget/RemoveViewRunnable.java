/*
 * Runs on the UI thread to detach the task's view from its parent group, completing a
 * RemoveViewTask.
 */
package com.torletro.widget;

final class RemoveViewRunnable implements Runnable {
    
    final RemoveViewTask task;
    RemoveViewRunnable(RemoveViewTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        task.group.removeView(task.view);
    }
}
