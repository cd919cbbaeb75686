/*
 * A mutable record of one game object's position, speed, target x, sprite and finish time.
 */
package fr.pelneren.racebyblocmoteur

data class GameObject(
    val type: ObjectType,
    var x: Float,
    var z: Float,
    var speed: Float = 0f,
    var targetX: Float = 0f,
    val spriteResId: Int? = null,
    var finishTime: Float? = null,
    var name: String = "Rival"
)
