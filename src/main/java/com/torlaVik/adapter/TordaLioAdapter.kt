package com.torlaVik.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torlaVik.R
import com.torlaVik.activity.TordaLioPaireBluetoothActivity

/**
 * Lists found devices by address. The list is held as passed, so later changes to it need a notify
 * call to show up.
 */
class TordaLioAdapter(val userList: ArrayList<TordaLioPaireBluetoothActivity.TordaLioModel>) :
    RecyclerView.Adapter<TordaLioAdapter.ViewHolder>() {

    // Gets the number of items in the list
    override fun getItemCount(): Int {
        return userList.size
    }

    // Inflates the item views
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.item_tordalio, parent, false)
        return ViewHolder(v)
    }

    // Binds each item in the ArrayList to a view
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemsViewModel = userList[position]
        holder.bindItems(itemsViewModel)
    }

    // Holds the views of a single list item
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(data: TordaLioPaireBluetoothActivity.TordaLioModel) {
            val macAddressView = itemView.findViewById<TextView>(R.id.txtMacAddress)
            // The address is shown in parentheses, e.g. "(00:11:22:33:44:55)".
            macAddressView.text = "(" + data.address + ")"
        }
    }
}
