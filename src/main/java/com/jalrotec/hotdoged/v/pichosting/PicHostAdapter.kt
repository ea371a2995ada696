/*
 * Loads the host list from the default SharedPreferences when the adapter is built and feeds it to
 * a ListView. The row buttons delete, move up or move down change the list in place and call
 * notifyDataSetChanged, while the edit button passes the row's host to the setHost callback.
 * Nothing is saved until saveSettings writes the list back under the same key.
 */
package com.jalrotec.hotdoged.v.pichosting

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.jalrotec.hotdoged.R

class PicHostAdapter (val context : Context, val setHost: (pichost : PicHost) -> Unit) : BaseAdapter() {
    val hosts : MutableList<PicHost> = createEmptyPicHostList()
    private val lInflater : LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    init {
        // getString falls back to PICHOSTS_DEFAULT only when the key is absent.
        hosts.addAll(prefs.getString(PICHOSTS_KEY, PICHOSTS_DEFAULT))
    }

    fun saveSettings () : String {
        val rc = hosts.getData()
        prefs.edit().putString(PICHOSTS_KEY, rc).commit()
        return rc
    }

    override fun getCount(): Int {
        return hosts.size
    }

    override fun getItem(i: Int): Any? {
        return hosts[i]
    }

    override fun getItemId(i: Int): Long {
        // Equal hosts get equal ids, because the id comes from the data-class hashCode.
        return hosts[i].hashCode().toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: lInflater.inflate(R.layout.pichost_item, parent, false)
        // The tag is reset on every bind, so a recycled view acts on the host it shows now.
        view.tag = hosts[position]
        view.findViewById<TextView>(R.id.textViewHostUrl).text = hosts[position].url
        val buttonDelete = view.findViewById<ImageButton>(R.id.imageButtonDelete)
        // Delete is disabled while only one host remains, so these buttons cannot empty the list.
        buttonDelete.isEnabled = count > 1
        buttonDelete.setOnClickListener {
            println("delete pressed on ${view.tag}")
            hosts.remove(view.tag as PicHost)
            notifyDataSetChanged()
            buttonDelete.isEnabled = count > 1
        }

        val buttonUp = view.findViewById<Button>(R.id.buttonUp)
        // Up is enabled only from the second row and down only before the last row, which keeps
        // both swaps inside the list.
        buttonUp.isEnabled = position > 0
        buttonUp.setOnClickListener {
            val temp = hosts[position - 1]
            hosts[position - 1] = hosts[position]
            hosts[position] = temp
            notifyDataSetChanged()
        }

        val buttonDown = view.findViewById<Button>(R.id.buttonDown)
        buttonDown.isEnabled = position < count - 1
        buttonDown.setOnClickListener {
            val temp = hosts[position + 1]
                hosts[position + 1] = hosts[position]
                hosts[position] = temp
                notifyDataSetChanged()
        }

        view.findViewById<ImageButton>(R.id.imageButtonEdit).setOnClickListener {
            setHost(view.tag as PicHost)
        }
        return view
    }

    fun add (picHost : PicHost) {
        hosts.add(picHost)
        notifyDataSetChanged()
    }

    fun set (oldHost : PicHost, picHost : PicHost) {
        // indexOf finds the first entry equal to oldHost by url and type.
        hosts.set(hosts.indexOf(oldHost), picHost)
        notifyDataSetChanged()
    }


}
