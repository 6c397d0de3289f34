package com.tordavex.app.health.domain

/**
 * The coarse category of an exercise session.
 */
enum class ExerciseCategory { STRENGTH, WALK, RUN, CYCLE, OTHER }
