/*
 * Displays an agreement screen. getIntent stores the agreement type's name as an extra, and
 * onCreate reads it back to choose the title and content, using fuwu when the extra is absent.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.R

class AgreementContentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_content_base)

        ImmersionBar.with(this).init()

        // The name is turned back into an enum with valueOf, so an extra holding a name that is
        // not in AgreementType throws IllegalArgumentException instead of falling back.
        val type: AgreementType = intent.getStringExtra(TYPE_KEY)?.let {
            AgreementType.valueOf(it)
        } ?: AgreementType.fuwu

        when(type){
            AgreementType.fuwu ->{
                findViewById<TextView>(R.id.titleText).text= "服务协议"
                fuwu()
            }
            // Other agreement types show no content yet
            else->{

            }
        }

        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }

    }

    private fun fuwu(){
        // The userAgreement format string gets the installed app's label as its first argument and
        // a fixed company name as its second.
        findViewById<TextView>(R.id.agreementContent).text =getString(R.string.userAgreement,packageManager.getApplicationLabel(applicationInfo),"Example Company")
    }

    companion object{

        private const val TYPE_KEY="agreement_flag"

        fun getIntent(context: Context?, type: AgreementType): Intent{
            return Intent(context,AgreementContentActivity::class.java).apply {
                putExtra(TYPE_KEY, type.name)
            }
        }

    }
}
