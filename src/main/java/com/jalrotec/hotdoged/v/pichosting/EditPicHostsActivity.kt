/*
 * Shows the stored image-host list in a ListView through a PicHostAdapter and lets the user add or
 * change entries through StringEnterDialog. A row's edit button calls back into setHost, and the
 * add button opens addHost. Both dialogs pass their result to the adapter, which keeps the list in
 * memory. Changes are written to the preferences only when onPause calls saveSettings.
 */
package com.jalrotec.hotdoged.v.pichosting

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import com.jalrotec.hotdoged.HDColorManager
import com.jalrotec.hotdoged.R
import com.jalrotec.hotdoged.export.HotdogedException
import com.jalrotec.hotdoged.v.HDAppCompatActivity
import com.jalrotec.hotdoged.v.StringEnterDialog

private const val TAG: String = "EditPicHostsActivity"

class EditPicHostsActivity : HDAppCompatActivity() {

    /**
     * Null when HDColorManager throws HotdogedException, and then onCreate leaves the window
     * background unchanged.
     */
    private val colorManager : HDColorManager? by lazy {
        try {
            HDColorManager(this, "colors.xml")
        }
        catch (e : HotdogedException) {
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_pic_hosts)

        if (colorManager != null) {
            window.decorView.setBackgroundColor(colorManager!!.bgColor1)
        }

        findViewById<ListView>(R.id.listViewHosts).run {
            adapter = PicHostAdapter(this@EditPicHostsActivity) {
                setHost(it)
            }
        }

        findViewById<Button>(R.id.buttonAddNew).setOnClickListener {
            addHost()
        }
    }

    override fun onPause() {
        super.onPause()
        val adapter = findViewById<ListView>(R.id.listViewHosts).adapter
        // The type check skips saving if the list holds any other adapter, and commit writes
        // synchronously before the activity leaves the foreground.
        if (adapter is PicHostAdapter) { adapter.saveSettings() }
    }

    private fun setHost (picHost : PicHost) {
        val dlg = StringEnterDialog()
        dlg.data = picHost.url
        dlg.comment = "Enter URL of the RSH-based image hosting"
        dlg.setOnOkClickListener(object : StringEnterDialog.OnOkClickListener {
            // Replaces the first entry equal to the original host, matched on both url and type
            // because PicHost is a data class, with a new host of the default RSH type.
            override fun onOkPressed() {
                // '|' is the entry separator in the stored host list
                (findViewById<ListView>(R.id.listViewHosts).adapter as? PicHostAdapter)
                        ?.set(picHost, PicHost(dlg.data.filterNot{it == '|'}))
            }
        })
        dlg.show(supportFragmentManager, "set_host")
    }

    private fun addHost () {
        val dlg = StringEnterDialog()
        dlg.data = "http://"
        dlg.comment = "Enter URL of the RSH-based image hosting"
        dlg.setOnOkClickListener(object : StringEnterDialog.OnOkClickListener {
            override fun onOkPressed() {
                (findViewById<ListView>(R.id.listViewHosts).adapter as? PicHostAdapter)
                        ?.add(PicHost(dlg.data.filterNot{it == '|'}))
            }
        })
        dlg.show(supportFragmentManager, "add_host")
    }
}
