package com.jalrotec.hotdoged.v

import android.os.Bundle
import android.widget.TextView
import com.jalrotec.hotdoged.R

class AboutActivity : HDAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, false, false)
        setContentView(R.layout.activity_about)
        (findViewById(R.id.textViewAbout) as TextView).text = "HotdogEd v2.13.5\nCopyright (c) 2013-2017, Jane Doe."
    }
}
