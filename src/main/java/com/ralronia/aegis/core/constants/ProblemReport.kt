/*
 * Holds a category and problem text pair, renders it as a JSON-like object string, and compares by
 * value, so two reports with the same two strings are equal and hash alike.
 */
package com.ralronia.aegis.core.constants

internal class ProblemReport {
    constructor(category: String, problem: String) {
        this.category = category
        this.problem = problem
    }

    val category: String
    val problem: String
    override fun toString(): String {
        return "{\"category\":\"" + category + "\"," +
                "\"problem\":\"" + problem + "\"}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProblemReport) return false
        if (category != other.category) return false
        return if (problem != other.problem) false else true
    }

    override fun hashCode(): Int {
        var result = category.hashCode()
        // Mixes both fields with the usual 31 multiplier, keeping equal reports on equal hash
        // codes.
        result = 31 * result + problem.hashCode()
        return result
    }
}
