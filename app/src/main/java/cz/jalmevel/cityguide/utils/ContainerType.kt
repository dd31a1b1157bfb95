/*
 * Maps each short container code to its display attributes: a background colour, a text colour, a
 * tinted icon, and name and description strings. getTypeByStr turns a code string into a constant.
 * The getters then take colours from fixed hex values and load text and drawables through the
 * shared appContext. getIcon passes getTextColor as its tint, so the icon colour always follows
 * the label colour. Others and Oil share the code "o", so passing Others.value through
 * getTypeByStr returns Oil.
 */
package cz.jalmevel.cityguide.utils

import android.graphics.Color
import android.graphics.drawable.Drawable
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETDrawable

/**
 * Each value is the container code parsed by getTypeByStr. Oil and Others both use "o".
 */
enum class ContainerType(val value: String ) {
    GlassClear      ("sc"),
    GlassColor      ("sb"),
    Plastic         ("u"),
    Tetrapak        ("nk"),
    Paper           ("p"),
    Others          ("o"),
    PlasticTetrapak ("u1"),
    Metal           ("k"),
    Textil          ("t"),
    /**
     * Oil is declared after Others, but what decides the result for "o" is the order of branches
     * in getTypeByStr, not the order of declaration.
     */
    Oil             ("o"),
    Elektro         ("el"),
    Bio             ("b");


    /**
     * PlasticTetrapak shares Plastic's colour. Others gets white.
     */
    fun getColor(): Int {
        // Others is the only constant without a branch here, so it alone reaches else. A new
        // constant added without its own branch would also fall through to white instead of
        // failing to compile.
        return when(this){
            GlassClear -> Color.parseColor("#e8e8e8")
            GlassColor -> Color.parseColor("#009115")
            Plastic -> Color.parseColor("#ffc700")
            Tetrapak -> Color.parseColor("#fc8300")
            Paper -> Color.parseColor("#006fbe")
            PlasticTetrapak -> Color.parseColor("#ffc700")
            Metal -> Color.parseColor("#8b8b8b")
            Textil -> Color.parseColor("#760fcb")
            Oil -> Color.parseColor("#452313")
            Elektro -> Color.parseColor("#eb002a")
            Bio -> Color.parseColor("#8b4726")
            else -> Color.parseColor("#ffffff")
        }
    }

    /**
     * Dark text only for GlassClear and Plastic. Every other type, including PlasticTetrapak, uses
     * white text.
     */
    fun getTextColor(): Int {
        // Example: PlasticTetrapak gets Plastic's yellow background from getColor but lands in
        // else here, so its text is white while Plastic's is dark.
        return when(this){
            GlassClear -> Color.parseColor("#222222")
            Plastic -> Color.parseColor("#222222")
            else -> Color.parseColor("#ffffff")
        }
    }

    /**
     * Icons are tinted with getTextColor. PlasticTetrapak reuses the Plastic icon, and Others has
     * no icon.
     */
    fun getIcon(): Drawable? {
        return when(this) {
            GlassClear -> getETDrawable(appContext, R.drawable.container_sc, getTextColor())
            GlassColor -> getETDrawable(appContext, R.drawable.container_sb, getTextColor())
            Plastic -> getETDrawable(appContext, R.drawable.container_u, getTextColor())
            Tetrapak -> getETDrawable(appContext, R.drawable.container_nk, getTextColor())
            Paper -> getETDrawable(appContext, R.drawable.container_p, getTextColor())
            // This uses the same drawable as Plastic, but the tint comes from this constant's
            // getTextColor, so on the same yellow the Plastic icon is dark and the PlasticTetrapak
            // icon is white.
            PlasticTetrapak -> getETDrawable(appContext, R.drawable.container_u, getTextColor())
            Metal -> getETDrawable(appContext, R.drawable.container_k, getTextColor())
            Textil -> getETDrawable(appContext, R.drawable.container_t, getTextColor())
            Oil -> getETDrawable(appContext, R.drawable.container_o, getTextColor())
            Elektro -> getETDrawable(appContext, R.drawable.container_el, getTextColor())
            Bio -> getETDrawable(appContext, R.drawable.container_b, getTextColor())
            else -> null
        }
    }

    fun getName(): String {
        return when(this){
            GlassClear -> appContext.getString(R.string.glass_clear_name)
            GlassColor -> appContext.getString(R.string.glass_color_name)
            Plastic -> appContext.getString(R.string.plastic_name)
            PlasticTetrapak -> appContext.getString(R.string.plastic_tetrapak_name)
            Tetrapak -> appContext.getString(R.string.tetrapak_name)
            Paper -> appContext.getString(R.string.paper_name)
            Metal -> appContext.getString(R.string.metal_name)
            Textil -> appContext.getString(R.string.textil_name)
            Oil -> appContext.getString(R.string.oil_name)
            Elektro -> appContext.getString(R.string.elektro_name)
            Bio -> appContext.getString(R.string.bio_name)
            else -> appContext.getString(R.string.other_name)
        }
    }

    /**
     * Others falls to else and gets other_name, so getName and getText return the same string for
     * it.
     */
    fun getText(): String {
        return when(this){
            GlassClear -> appContext.getString(R.string.glass_clear_text)
            GlassColor -> appContext.getString(R.string.glass_color_text)
            Plastic -> appContext.getString(R.string.plastic_text)
            Tetrapak -> appContext.getString(R.string.tetrapak_text)
            Paper -> appContext.getString(R.string.paper_text)
            PlasticTetrapak -> appContext.getString(R.string.plastic_tetrapak_text)
            Metal -> appContext.getString(R.string.metal_text)
            Textil -> appContext.getString(R.string.textil_text)
            Oil -> appContext.getString(R.string.oil_text)
            Elektro -> appContext.getString(R.string.elektro_text)
            Bio -> appContext.getString(R.string.bio_text)
            else -> appContext.getString(R.string.other_name)
        }
    }

    companion object {

        /**
         * Branches are checked in order, so "o" always yields Oil. Others comes only from codes
         * that match no branch.
         */
        fun getTypeByStr(value : String): ContainerType {
            // Matching uses String equality and is case-sensitive, so "SC" or " sc" yields Others,
            // not GlassClear.
            return when(value) {
                GlassClear.value -> GlassClear
                GlassColor.value -> GlassColor
                Plastic.value -> Plastic
                Tetrapak.value -> Tetrapak
                Paper.value -> Paper
                PlasticTetrapak.value -> PlasticTetrapak
                Metal.value -> Metal
                Textil.value -> Textil
                Oil.value -> Oil
                Elektro.value -> Elektro
                Bio.value -> Bio
                else -> Others
            }
        }
    }
}
