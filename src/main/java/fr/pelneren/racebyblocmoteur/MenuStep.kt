/*
 * Pages of the menu screen, switched by its buttons.
 */
package fr.pelneren.racebyblocmoteur

enum class MenuStep { HOME, CONFIG, TRACK_SELECT, SCORES }
