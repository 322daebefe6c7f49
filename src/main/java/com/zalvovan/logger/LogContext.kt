/*
 * Keeps a kit's context properties in its own copy of initialData. The kit name and version are
 * stored under the labels keys unless initialData already holds values for them. make returns a
 * copy of the properties and toString renders them as JSON.
 */
package com.zalvovan.logger

import org.json.JSONObject

class LogContext(
    private val kitName:String,
    private val kitVersion:String,
    private val initialData:HashMap<String,Any>?
):LogContextInterface{

    /**
     * The copy keeps later writes from reaching the caller's map.
     */
    private val properties :HashMap<String,Any?> = if(initialData==null) hashMapOf() else HashMap(initialData)

    /**
     * Exposes the live map, so changes made through it show up in make and toString.
     */
    val p : HashMap<String,Any?> get() = properties

    /**
     * Existing values win. For example, initialData holding labels.kit = "A" with kitName "B"
     * keeps "A".
     */
    init{
        properties[LogConst.CONTEXT_KIT] =
            if(properties[LogConst.CONTEXT_KIT]==null) kitName  else properties[LogConst.CONTEXT_KIT]

        properties[LogConst.CONTEXT_KITVERSION] =
                if(properties[LogConst.CONTEXT_KITVERSION]==null) kitVersion else properties[LogConst.CONTEXT_KITVERSION]
    }

    /**
     * Passes an empty map and then writes both keys again, which gives the same result as the init
     * block.
     */
    constructor(kitName:String,kitVersion:String) :this(kitName,kitVersion, HashMap<String,Any>()){
        properties[LogConst.CONTEXT_KIT]=kitName
        properties[LogConst.CONTEXT_KITVERSION]=kitVersion
    }

    fun make() : MutableMap<String,Any?>
    {
        return properties.toMutableMap()
    }

    /**
     * Returns the constructor argument, which can differ from the stored label when initialData
     * overrode it.
     */
    override fun kitName(): String {
        return kitName
    }

    override fun kitVersion(): String {
        return kitVersion
    }

    override fun toString(): String {
        val result=JSONObject(properties).toString()
        return result
    }
}
