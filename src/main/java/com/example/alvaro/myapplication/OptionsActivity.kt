/*
 * Shows a menu of three buttons, each starting another activity on top of this one. The two list
 * buttons open the same MifareListActivity and differ only in the boolean "write" extra they pass.
 */
package com.example.alvaro.myapplication

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button

class OptionsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, or the findViewById lookups below would find no buttons.
        setContentView(R.layout.activity_options)

        val btnRegisterFinger = findViewById<Button>(R.id.btnRegisterFinger)
        btnRegisterFinger.setOnClickListener {
            val intent = Intent(this@OptionsActivity, MainActivity::class.java)
            this@OptionsActivity.startActivity(intent)
        }

        val btnRegisterClassic = findViewById<Button>(R.id.btnRegisterClassic)
        btnRegisterClassic.setOnClickListener {
            val intent = Intent(this@OptionsActivity, MifareListActivity::class.java)
            // The same screen is opened with "write" false here.
            intent.putExtra("write", false)
            this@OptionsActivity.startActivity(intent)
        }

        val btnReaderClassic = findViewById<Button>(R.id.btnReaderClassic)
        btnReaderClassic.setOnClickListener {
            val intent = Intent(this@OptionsActivity, MifareListActivity::class.java)
            // Here "write" is passed as true.
            intent.putExtra("write", true)
            this@OptionsActivity.startActivity(intent)
        }
    }
}
