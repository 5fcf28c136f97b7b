/*
 * Holds a job's steps in insertion order and exposes the completed fraction and the steps still
 * pending; equality compares id and steps.
 */
package com.zaltavik.models.job

class Job(val id: String) {

    private val steps = mutableListOf<JobStep>()

    val progress: Double
        get() {
            var completedCount = 0
            steps.forEach { if (it.completed) completedCount++ }
            // One of four steps completed gives 0.25; with no steps, 0.0/0 yields NaN.
            return completedCount.toDouble() / steps.size
        }

    fun addStep(step: JobStep) {
        steps.add(step)
    }

    fun getStepsToExecute(): List<JobStep> = steps.filter { !it.completed }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Job

        if (id != other.id) return false
        // List equality compares steps pairwise in order, so reordered steps make jobs unequal.
        if (steps != other.steps) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + steps.hashCode()
        return result
    }

}
