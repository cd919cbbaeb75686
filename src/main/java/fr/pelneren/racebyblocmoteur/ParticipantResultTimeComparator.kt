package fr.pelneren.racebyblocmoteur

import kotlin.comparisons.compareValues

// Orders participant results by ascending race time.
class ParticipantResultTimeComparator : Comparator<ParticipantResult> {
    /**
     * Equal times compare as 0, so tie order is left to the sort.
     */
    override fun compare(first: ParticipantResult, second: ParticipantResult): Int {
        return compareValues(first.time, second.time)
    }
}
