// Stand-in for korlibs.math.geom.Anchor (korma, not served here): a relative point (0..1, 0..1) of a box.
package korlibs.math.geom

data class Anchor(val sx: Double, val sy: Double) {
    companion object {
        val CENTER: Anchor = Anchor(0.5, 0.5)
    }
}
