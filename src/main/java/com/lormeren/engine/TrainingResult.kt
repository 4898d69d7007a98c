/*
 * Training outcome: a pattern with an optional warning, or a failure message.
 */
package com.lormeren.engine

sealed class TrainingResult {
    data class Success(val pattern: WhistlePattern, val warning: String?) : TrainingResult()
    data class Failure(val message: String) : TrainingResult()
}
