/*
 * Stand-in for Google Play services' Task (which can't be had here): an already finished task
 * that hands its result, or its failure, to a completion listener at once.
 */
package com.google.android.gms.tasks

class Task<TResult>(
    private val value: TResult?,
    val exception: Exception? = null,
) {
    val isSuccessful: Boolean get() = exception == null

    @Suppress("UNCHECKED_CAST")
    val result: TResult get() = if (exception == null) value as TResult else throw exception

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
