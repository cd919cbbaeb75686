package fr.pelneren.racebyblocmoteur

// Résultat d'une voiture (ou du joueur) pour le leaderboard
data class ParticipantResult(
    val name: String,
    val time: Float,
    val isPlayer: Boolean = false
)
