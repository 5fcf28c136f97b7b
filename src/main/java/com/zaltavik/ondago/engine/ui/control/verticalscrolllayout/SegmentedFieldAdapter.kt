/*
 * Feeds possible-value buttons to a RecyclerView grid, inflating one row layout per button and
 * binding each one with its button and the shared click listener. The adapter keeps and changes
 * the list passed to its constructor.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zaltavik.ondago.R

class SegmentedFieldAdapter(private val data: ArrayList<VSLSegmentedFieldViewHolder.PossibleValueButton>) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Must be set before the first bind, or lateinit throws on access.
     */
    private lateinit var clickListener: OnItemClickListener

    fun setOnItemClickListener(clickListener: OnItemClickListener) {
        this.clickListener = clickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.vsl_segmented_field_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val button = data[position]
        holder.bind(button, clickListener)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Clears and then copies, so the argument must not be this adapter's own list; every row is
     * rebound because changed positions are not tracked.
     */
    fun updateData(possibleButton: ArrayList<VSLSegmentedFieldViewHolder.PossibleValueButton>) {
        data.clear()
        data.addAll(possibleButton)
        notifyDataSetChanged()
    }
}
