package br.cdn.tv.br.stbnative.update

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * The update description at /apks/update-stb.xml: the newest version code and the path of its APK
 * under BASE_URL.
 */
@Root(name = "update", strict = false)
class Update {
    @field:Element(name = "version", required = false)
    var version: String? = null

    @field:Element(name = "apk", required = false)
    var apk: String? = null
}
