/*
 * Kinds of track objects: opponent cars, crossing boars and dropped tools.
 */
package fr.pelneren.racebyblocmoteur

enum class ObjectType { AI_CAR, BOAR, TOOL_LOST }
