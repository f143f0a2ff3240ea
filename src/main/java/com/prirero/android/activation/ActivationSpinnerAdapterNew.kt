/*
 * Spinner adapter over a fixed list of activation values. Both the closed spinner and its
 * drop-down rows use the platform's simple spinner layouts, reuse a recycled view when one is
 * given, and show each value's label as their text.
 */
package com.prirero.android.activation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.prirero.android.models.ActivationInfo

/**
 * Spinner adapter of an activation form field: shows each value's label and gives back the value,
 * whose identifier is what the form sends.
 */
class ActivationSpinnerAdapterNew(context: Context, private val values: List<ActivationInfo.Value>) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount(): Int = values.size

    /**
     * A position out of range gives null, and bind then shows no label.
     */
    override fun getItem(position: Int): ActivationInfo.Value? = values.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            bind(convertView ?: inflater.inflate(android.R.layout.simple_spinner_item, parent, false), position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            bind(convertView ?: inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false), position)

    private fun bind(view: View, position: Int): View {
        (view as TextView).text = getItem(position)?.label
        return view
    }
}
