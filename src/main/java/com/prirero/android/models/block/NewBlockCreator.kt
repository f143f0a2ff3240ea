package com.prirero.android.models.block

import android.view.LayoutInflater
import android.view.ViewGroup
import com.fasterxml.jackson.databind.JsonNode
import com.prirero.android.utils.ObjectMapperFactory
import java.lang.reflect.ParameterizedType

/**
 * A block creator typed by its content class C (read from the block's "content" with Jackson) and
 * its view holder VH (built on the inflated block view). Both classes are taken from the
 * subclass's type arguments.
 */
abstract class NewBlockCreator<C : Any, VH : BlockCreator.BlockViewHolder> : BlockCreator() {

    override lateinit var blockView: ViewGroup
    lateinit var blockContent: C
    lateinit var viewHolder: VH
    var blockDirectives: JsonNode? = null
    override var blockInputKey: String? = null

    override val blockInputValue: Any?
        get() = viewHolder.getInputValue()

    private fun typeArgument(index: Int): Class<*> =
        (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[index] as Class<*>

    @Suppress("UNCHECKED_CAST")
    fun bind(blockInfo: BlockInfo, parent: ViewGroup, layout: Int, directives: JsonNode?): NewBlockCreator<C, VH> {
        blockInputKey = blockInfo.inputKey
        blockContent = ObjectMapperFactory.getObjectMapper().convertValue(blockInfo.content, typeArgument(0)) as C
        blockView = LayoutInflater.from(parent.context).inflate(layout, parent, false) as ViewGroup
        blockDirectives = directives
        return this
    }

    @Suppress("UNCHECKED_CAST")
    override fun setupBlockView(): NewBlockCreator<C, VH> {
        viewHolder = typeArgument(1).getConstructor(ViewGroup::class.java).newInstance(blockView) as VH
        return this
    }

    override fun setupActions(): NewBlockCreator<C, VH> = this
}
