/*
 * Three tolerance levels; every field tightens from LOOSE to STRICT, and each tempo range spans
 * roughly 1/x..x.
 */
package com.lormeren.engine

enum class Strictness(val pitchTol: Double, val transposeTol: Double, val tempoRange: ClosedFloatingPointRange<Double>, val rhythmTol: Double) {
    LOOSE(1.75, 8.0, 0.6..1.67, 0.50),
    NORMAL(1.25, 5.0, 0.7..1.43, 0.35),
    STRICT(0.8,  3.0, 0.8..1.25, 0.25);
}
