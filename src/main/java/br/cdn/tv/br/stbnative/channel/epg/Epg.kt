package br.cdn.tv.br.stbnative.channel.epg

/**
 * A channel's guide; currentProgram is the index of the programme the overlay shows.
 */
class Epg(val id: Int, val programsList: List<Program>, val channelId: Int) {
    var currentProgram = 0

    fun nextProgram() {
        currentProgram++
    }

    fun prevProgram() {
        if (currentProgram > 0) {
            currentProgram--
        }
    }
}
